/*
 * First registration step. It collects a username, a password typed twice, an email and agreement
 * to the terms, checks them locally, then asks the server through UserAPI.CheckUserName whether
 * the username is free. The reply arrives in refresh under CHECK_USERNAME. If the name is
 * "UnUsed", a UserInfo carrying the username, plain password, its MD5 hash and the email is passed
 * to RegisterTwoActivity as the "userinfo" extra. Otherwise a toast is shown. The terms page opens
 * in WebViewActivity, in Chinese or English depending on the locale.
 */
package com.solleno.ihotku.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.entity.UserInfo;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.Util;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 用户注册第一步
 */

public class RegisterOneActivity extends BaseActivity implements
		View.OnClickListener {

	private static final int CHECK_USERNAME = 100;
	private TextView tv_remeber_password;
	private Button btn_return;
	private Button btn_next;
	private TextView tv_to_register_pro;
	private EditText et_username;
	private EditText et_pwd;
	private EditText et_repwd;
	private EditText et_email;
	/**
	 * Despite its name, this flag records agreement to the registration terms. It starts true, and
	 * checkInput refuses to continue while it is false.
	 */
	boolean remeberPwdFlag = true;
	private String username;
	private String password;
	private String repassword;
	private String email;

	UserAPI api = new UserAPI();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_one);
		initView();
		initListener();
	}

	@Override
	public void initListener() {
		btn_return.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		tv_remeber_password.setOnClickListener(this);
		tv_to_register_pro.setOnClickListener(this);

	}

	public void initView() {
		et_username = (EditText) findViewById(R.id.et_username);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_repwd = (EditText) findViewById(R.id.et_repwd);
		et_email = (EditText) findViewById(R.id.et_email);
		btn_return = (Button) findViewById(R.id.btn_return);
		btn_next = (Button) findViewById(R.id.btn_next);
		tv_remeber_password = (TextView) findViewById(R.id.tv_remeber_password);
		tv_to_register_pro = (TextView) findViewById(R.id.tv_to_register_pro);
	}

	/**
	 * 校验输入
	 * 
	 * @return flag
	 */
	public boolean checkInput() {
		// Checks run in order, and only the first failure shows its toast. The username must be 6
		// to 11 characters; an 11-character name passes and a 5-character one fails. The password
		// must be non-empty. The confirmation must be 6 to 20 characters, which also bounds the
		// password because the two must then be equal. The email must be present and in valid
		// format, and the terms must be accepted.
		boolean flag = false;
		if (TextUtils.isEmpty(username)) {
			Util.toastInfo(RegisterOneActivity.this,
					getResources().getString(R.string.reg_account_hint));
		}else if(username.length()<6 || username.length()>11){
			Util.toastInfo(RegisterOneActivity.this,
					getResources().getString(R.string.reg_account_length));
		}  else if (TextUtils.isEmpty(password)) {
			Util.toastInfo(RegisterOneActivity.this,
					getResources().getString(R.string.reg_input_pwd_hint));
		} else if (TextUtils.isEmpty(repassword)) {
			Util.toastInfo(RegisterOneActivity.this,
					getResources().getString(R.string.reg_sure_pwd_hint));
		}else if(repassword.length()<6 || repassword.length()>20){
			Util.toastInfo(RegisterOneActivity.this,
					getResources().getString(R.string.pwd_format));
		} 
		 else if (!password.equals(repassword)) {
			Util.toastInfo(RegisterOneActivity.this,
					getResources().getString(R.string.reg_pwd_error));
		} else if (TextUtils.isEmpty(email)) {
			Util.toastInfo(RegisterOneActivity.this,
					getResources().getString(R.string.no_email_hint));
		} else if (!Util.isEmail(email)) {
			Util.toastInfo(RegisterOneActivity.this,
					getResources().getString(R.string.format_error));
		}else if(!remeberPwdFlag){
			Util.toastInfo(RegisterOneActivity.this, getResources().getString(R.string.reg_protocol));
		} else {
			flag = true;
		}
		return flag;
	}

	public void refresh(Object... param) {
		super.refresh(param);
		int falg = (Integer) (param[0]);
		switch (falg) {
		case CHECK_USERNAME:// 检验用户名是否可用
			if (param.length > 0 && param[1] != null) {
				if (param[1] instanceof String) {
					String data = param[1].toString();
					try {
						JSONObject mainObj = new JSONObject(data);
						String res = mainObj.optString("res");
						// Only the exact strings "IsUsed" and "UnUsed" are recognised. Any other
						// value, including an empty or missing "res", is shown as-is in a toast.
						if ("IsUsed".equals(res)) {
							Util.toastInfo(RegisterOneActivity.this,
									getResources().getString(R.string.check_username_hint));
						} else if ("UnUsed".equals(res)) {
							UserInfo userInfo = new UserInfo();
							// username and password are the values captured at the click that sent
							// this check.
							userInfo.setUserName(username);
							userInfo.setPassword(password);
							userInfo.setMd5Pwd(MD5Util.MD5(password));
							userInfo.setEmail(email);
							Intent intent = new Intent(
									RegisterOneActivity.this,
									RegisterTwoActivity.class);
							intent.putExtra("userinfo", userInfo);
							startActivity(intent);
						} else {
							Util.toastInfo(RegisterOneActivity.this, res + "");
						}
					} catch (Exception e) {
						Util.toastInfo(RegisterOneActivity.this,
								getResources().getString(R.string.net_server_exception_hint));
					}
				}
			}
			break;

		default:
			break;
		}
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_return:
			// 返回
			finish();
			break;
		case R.id.btn_next:

			// 下一步
			username = et_username.getText().toString().trim();
			password = et_pwd.getText().toString().trim();
			repassword = et_repwd.getText().toString().trim();
			email = et_email.getText().toString().trim();
			boolean flag = checkInput();
			if (flag) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("UserName", username);
				// Only the username is sent for the availability check. The passwords and email
				// stay in fields until the reply arrives.
				api.CheckUserName(JsonUtil.returnData(map), this, CHECK_USERNAME);
			}


			break;
		case R.id.tv_to_register_pro:
			// 注册协议
			Intent buyIntent = new Intent(RegisterOneActivity.this,
					WebViewActivity.class);
			buyIntent.putExtra("title", getResources().getString(R.string.register_pro_hint));
		   // isZh picks which agreement page the web view loads.
		   if(isZh()){
			buyIntent.putExtra("path", "http://api.appvendor.example/licensecn.html");}
		   
		   else{
				buyIntent.putExtra("path", "http://api.appvendor.example/licenseen.html");
			}
			startActivity(buyIntent);
			break;
		case R.id.tv_remeber_password:
			// 是否同意注册协议
			if (remeberPwdFlag) {
				remeberPwdFlag = false;
				Drawable drawable = getResources()
						.getDrawable(R.drawable.remember_yes);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_remeber_password.setCompoundDrawables(drawable, null, null,
						null); // 设置左图标
			} else {
				remeberPwdFlag = true;
				Drawable drawable = getResources().getDrawable(R.drawable.yes);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				tv_remeber_password.setCompoundDrawables(drawable, null, null,
						null); // 设置左图标
			}
			break;

		}
	}
	/**
	 * Returns true when the locale's language code ends with "zh". For example, "zh" gives true
	 * and "en" gives false.
	 */
	private boolean isZh() {
	    Locale locale = getResources().getConfiguration().locale;
	    String language = locale.getLanguage();
	    if (language.endsWith("zh"))
	        return true;

	    return false;
	}
}
