/*
 * Collects a user name and email, validates them, and sends a password-recovery request through
 * UserAPI.findPass. The request carries a JSON body from JsonUtil and an MD5 of the user name
 * joined with Contst.md5Key. The reply comes back through refresh, tagged FIND_PWD. If "res"
 * equals "True", a hint is shown, the saved password entries in app.spf are blanked, and the
 * screen closes. Any other reply, or data that fails to parse, shows an error toast and leaves the
 * form open.
 */
package com.solleno.ihotku.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solleno.ihotku.R;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class FindPwdActivity extends BaseActivity implements View.OnClickListener {
	private Button btn_return;
	private Button btn_next;
	/**
	 * Tag passed to findPass and expected back as the first refresh argument, which is how refresh
	 * recognises this reply.
	 */
	private static final int FIND_PWD = 100;
	private EditText et_username;
	private EditText et_email;

	/**
	 * Filled from the input fields in onClick just before checkInput reads them.
	 */
	private String username;
	private String email;

	UserAPI api = new UserAPI();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.find_pwd);
		initView();
		initListener();
	}

	@Override
	public void initListener() {
		button_left.setOnClickListener(this);
		btn_return.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}

	@Override
	public void initView() {
		super.initView();
		title_txt.setText(getResources().getString(R.string.reg_pwd_title));
		et_username = (EditText) findViewById(R.id.et_username);
		et_email = (EditText) findViewById(R.id.et_email);
		btn_return = (Button) this.findViewById(R.id.btn_return);
		btn_next = (Button) findViewById(R.id.btn_next);
	}

	/**
	 * 检查用户名和邮箱输入是否合法
	 */
	public boolean checkInput() {
		// Checks run in order and only the first failure shows a toast. For example, an empty user
		// name is the only error reported even when the email is also bad.
		boolean flag = false;
		if (TextUtils.isEmpty(username)) {
			Util.toastInfo(this, getResources()
					.getString(R.string.reg_account_hint));
		} else if (TextUtils.isEmpty(email)) {
			Util.toastInfo(this,
					getResources().getString(R.string.reg_pwd_email_hint));
		} else if (!Util.isEmail(email)) {
			Util.toastInfo(
					this,
					getResources().getString(R.string.reg_email)
							+ getResources().getString(R.string.format_error));
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		int falg = (Integer) param[0];
		switch (falg) {
		case FIND_PWD:
			// param[1] must be a non-null String holding the JSON reply; otherwise nothing
			// happens.
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String data=param[1].toString();
				try {
					String res=new JSONObject(data).optString("res");	
					// The comparison is exact and case-sensitive, so "true" counts as a failure.
					if("True".equals(res)){
						Util.toastInfo(this,getResources().getString(R.string.updatepwd_hint));
						// Both the plain password entry and the md5 entry are overwritten with
						// empty strings rather than removed.
						SharedPreferences.Editor e=app.spf.edit();
						e.putString("Password", "");
						e.putString("md5pwd", "");
						e.commit();
						finish();
					}else{
						Util.toastInfo(this, getResources().getString(R.string.net_fail));
					}
				} catch (Exception e) {
					// A JSON parse error ends up here and shows the server-exception hint.
					Util.toastInfo(this,getResources().getString(R.string.net_server_exception_hint));
				}			
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_return:
		case R.id.title_Left:
			finish();
			break;
		case R.id.btn_next:
			// Because of trimming, input made only of spaces counts as empty in checkInput.
			username = et_username.getText().toString().trim();
			email = et_email.getText().toString().trim();
			if (checkInput()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("UserName", username);
				map.put("Email", email);
				// The signature hashes the trimmed user name joined with Contst.md5Key. The email
				// is not part of it.
				api.findPass(JsonUtil.returnData(map),MD5Util.MD5(username + Contst.md5Key),this, FIND_PWD);
			}
			break;
		}
	}
}
