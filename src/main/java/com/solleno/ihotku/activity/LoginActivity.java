/*
 * Handles sign-in: it checks the typed username and password, then sends a login request through
 * UserAPI along with a token built from the username. The asynchronous reply returns through
 * refresh, tagged with REQUEST_LOGIN. On success, the JSON user record is copied into a UserInfo,
 * written key by key to app.spf, and IndexActivity is started. The remember-password toggle
 * decides whether the password hash from the reply is kept. initData runs from onResume, so the
 * fields are refilled from the app's login user every time the screen comes back.
 */
package com.solleno.ihotku.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.entity.UserInfo;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.Util;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 用户登录
 */

public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code that onClick passes to api.login; refresh switches on it to route the reply to
	 * the login branch.
	 */
	private static final int REQUEST_LOGIN = 100;
	UserAPI api = new UserAPI();
	private Button btn_login;
	private Button btn_register;
	private TextView tv_remeber_password;
	private TextView tv_forget_password;
	private EditText et_username;
	private EditText et_password;
	/**
	 * username and password hold the trimmed field text captured on each login click. checkInput
	 * reads these fields, not the views, so they must be set before it is called.
	 */
	private String username;
	private String password;
	/**
	 * Starts true and flips on each tap of tv_remeber_password. refresh reads it when the reply
	 * arrives, so a tap after sending still changes what is stored.
	 */
	boolean remeberPwdFlag = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginnew);
		initView();
		initListener();
	}

	@Override
	public void initListener() {
		btn_login.setOnClickListener(this);
		tv_remeber_password.setOnClickListener(this);
		tv_forget_password.setOnClickListener(this);
		btn_register.setOnClickListener(this);
	}

	/**
	 * The password field is filled with the stored hash, not plain text, and only when the stored
	 * user had remember-password set. onClick later recognises that exact value and sends it
	 * without hashing it again.
	 */
	public void initData() {
		if (et_username != null) {
			UserInfo u = app.getLoginUserInfo();
			et_username.setText(u.getUserName());
			if (u.isIs_remeberPwd()) {
				et_password.setText(u.getMd5Pwd());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	public void initView() {
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_register = (Button) findViewById(R.id.btn_register);
		tv_remeber_password = (TextView) findViewById(R.id.tv_remeber_password);
		tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);

	}

	/**
	 * Returns true only if both values are non-empty. The username is checked first, so when both
	 * are empty only the username hint is shown.
	 */
	public boolean checkInput() {
		boolean flag = false;
		if (TextUtils.isEmpty(username)) {
			Util.toastInfo(LoginActivity.this,
					getResources().getString(R.string.username_hint));
		} else if (TextUtils.isEmpty(password)) {
			Util.toastInfo(LoginActivity.this,
					getResources().getString(R.string.password_hint));
		} else {
			flag = true;
		}
		return flag;
	}

	public void refresh(Object... param) {
		super.refresh(param);
		// param[0] must be the Integer request code. param[1] is the raw reply and is only handled
		// when it is a String.
		int falg = (Integer) (param[0]);
		switch (falg) {
		case REQUEST_LOGIN:// 登录
			if (param.length > 0 && param[1] != null) {
				if (param[1] instanceof String) {
					String data = param[1].toString();
					try {
						JSONObject mainObj = new JSONObject(data);
						String res = mainObj.optString("res");
						// optString gives "" for a missing key, so a reply with no "res" field
						// counts as a successful login. Any non-empty "res" shows the generic
						// login-failure hint.
						if (TextUtils.isEmpty(res)) {
							UserInfo user = new UserInfo();
							user.setUserID(mainObj.optString("UserID"));
							user.setUserName(mainObj.optString("UserName"));
							user.setNickName(mainObj.optString("NickName"));
							user.setAddress(mainObj.optString("Address"));
							user.setFINDPASS(mainObj.optString("FINDPASS"));
							user.setEmail(mainObj.optString("Email"));
							user.setImg(mainObj.optString("Img"));
							user.setImgByte(mainObj.optString("ImgByte"));
							user.setGender(mainObj.optString("Gender"));
							user.setAge(mainObj.optString("Age"));
							// The reply keys "weight" and "BabyHeight" feed the weight and height
							// fields.
							user.setWeight(mainObj.optString("weight"));
							user.setHeight(mainObj.optString("BabyHeight"));
							user.setAddressDetail(mainObj.optString("AddressDetail"));
							user.setFlag(mainObj.optString("Flag"));
							user.setType(mainObj.optString("Type"));
							user.setHardID(mainObj.optString("HardID"));
							user.setHardName(mainObj.optString("HardName"));
							user.setMobileID(mainObj.optString("MobileID"));
							user.setADDTime(mainObj.optString("ADDTime"));
							user.setPlayType(mainObj.optString("PlayType"));
							user.setBirthday(mainObj.optString("Birthday"));
							user.setIs_remeberPwd(remeberPwdFlag);
							// The plain password is always stored empty. When remembering, only
							// the "Password" value from the reply is kept, in the Md5Pwd field;
							// otherwise both are blanked.
							if (remeberPwdFlag) {
								user.setPassword("");
								user.setMd5Pwd(mainObj.optString("Password"));
							} else {
								user.setPassword("");
								user.setMd5Pwd("");
							}
							user.setHand_exist(false);

							// Some preference keys differ from the reply keys, for example
							// "md5pwd", "Weight" and "Height". The boolean flags go in as
							// remeberPwdFlag and hand_exist.
							SharedPreferences.Editor e = app.spf.edit();
							e.putString("UserID", user.getUserID());
							e.putString("UserName", user.getUserName());
							e.putString("NickName", user.getNickName());
							e.putString("Address", user.getAddress());
							e.putString("Password", user.getPassword());
							e.putString("md5pwd", user.getMd5Pwd());
							e.putString("FINDPASS", user.getFINDPASS());
							e.putString("Email", user.getEmail());
							e.putString("Img", user.getImg());
							e.putString("ImgByte", user.getImgByte());
							e.putString("Gender", user.getGender());
							e.putString("Age", user.getAge());
							e.putString("Weight", user.getWeight());
							e.putString("Height", user.getHeight());
							e.putString("AddressDetail", user.getAddressDetail());
							e.putString("Flag", user.getFlag());
							e.putString("Type", user.getType());
							e.putString("HardID", user.getHardID());
							e.putString("HardName", user.getHardName());
							e.putString("MobileID", user.getMobileID());
							e.putString("ADDTime", user.getADDTime());
							e.putString("PlayType", user.getPlayType());
							e.putBoolean("remeberPwdFlag", remeberPwdFlag);
							e.putBoolean("hand_exist", false);
							e.putString("Birthday", user.getBirthday());
							// commit writes synchronously, so the stored values are already saved
							// when IndexActivity is started on the next lines.
							e.commit();
							
							Intent indexIntent = new Intent(LoginActivity.this,
									IndexActivity.class);
							startActivity(indexIntent);
						} else {

							Util.toastInfo(LoginActivity.this,
									getResources().getString(R.string.net_login_hint));
						}
					} catch (Exception e) {

						// A malformed reply, or any exception from the parsing and storing above,
						// ends here with the server-exception hint and no navigation.
						Util.toastInfo(LoginActivity.this,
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
		case R.id.btn_login:
			// 登录
			username = et_username.getText().toString().trim();
			password = et_password.getText().toString().trim();
			boolean flag = checkInput();
			if (flag) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("UserName", username);
				// If the typed text equals the stored hash (the value initData prefilled), it is
				// sent as-is. Any other text, for example a freshly typed password, is MD5-hashed
				// first, so the server always receives a hash.
				map.put("Password", password.equals(app.getLoginUserInfo().getMd5Pwd()) ? password : MD5Util.MD5(password));
				// The token is the MD5 of the username concatenated with Contst.md5Key. It is
				// recomputed on every click from the current username.
				String token=MD5Util.MD5(username+Contst.md5Key);
				api.login(JsonUtil.returnData(map),token, this,REQUEST_LOGIN);
			}
			break;
		// Each tap inverts the flag and swaps the left icon: remember_yes when the flag becomes
		// false, yes when it becomes true. setBounds is needed because setCompoundDrawables draws
		// using the drawable's own bounds.
		case R.id.tv_remeber_password:
			// 是否记住密码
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
		case R.id.tv_forget_password:
			//忘记密码
			Intent pwdIntent = new Intent(LoginActivity.this,
					FindPwdActivity.class);
			startActivity(pwdIntent);
			break;
		case R.id.btn_register:
			// 注册
			Intent intent = new Intent(LoginActivity.this,
					RegisterOneActivity.class);
			startActivity(intent);
			break;
		}
	}

}
