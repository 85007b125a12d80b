/*
 * Lets the user change their password and then logs them out. onClick copies the three trimmed
 * fields into currentpwd, newpwd and repwd, which checkInput then reads, so they must be captured
 * first. If the input passes, a JSON request tagged with MODI_PWD goes out through UserAPI, and
 * the reply comes back through refresh. On success, refresh blanks the stored password entries and
 * calls exist(). exist() resets shared preferences and finishes the other open activities.
 */
package com.solleno.ihotku.activity.set;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.LoginActivity;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdatePwdActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code given to ModiPassWord and matched in refresh, so only the password-change reply
	 * is handled here.
	 */
	private final static int MODI_PWD = 100;
	private Button btn_next;
	private EditText et_current_pwd, et_new_pwd, et_repwd;
	/**
	 * Filled from the EditTexts in onClick just before checkInput runs; checkInput only reads
	 * these copies.
	 */
	private String currentpwd, newpwd, repwd;

	UserAPI api = new UserAPI();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_pwd);
		initView();
		initListener();
	}

	public void initListener() {
		button_left.setOnClickListener(this);
		btn_next.setOnClickListener(this);
	}

	public void initView() {
		super.initView();
		title_txt.setText(getResources().getString(R.string.set_updatepwd_title));

		btn_next = (Button) findViewById(R.id.btn_next);
		et_current_pwd = (EditText) findViewById(R.id.et_current_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_new_pwd);
		et_repwd = (EditText) findViewById(R.id.et_repwd);
	}

	/**
	 * Checks the fields in a fixed order and toasts only the first problem found; returns true
	 * only when all three are non-empty and the new password equals the repeat. Example: "abc",
	 * "x1", "x2" passes the empty checks but fails the equality test, so the set_repwd_error toast
	 * is shown and false is returned.
	 */
	public boolean checkInput() {
		boolean flag = false;
		if (TextUtils.isEmpty(currentpwd)) {
			Util.toastInfo(UpdatePwdActivity.this,
					getResources().getString(R.string.set_current_pwd_hint));
		} else if (TextUtils.isEmpty(newpwd)) {
			Util.toastInfo(UpdatePwdActivity.this,
					getResources().getString(R.string.set_new_pwd_hint));
		} else if (TextUtils.isEmpty(repwd)) {
			Util.toastInfo(UpdatePwdActivity.this,
					getResources().getString(R.string.set_repwd_hint));
		} else if (!newpwd.equals(repwd)) {
			Util.toastInfo(UpdatePwdActivity.this,
					getResources().getString(R.string.set_repwd_error));
		} else {
			flag = true;
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_Left:
			finish();
			break;

		case R.id.btn_next:

			// Trimming means a field holding only spaces counts as empty in checkInput.
			currentpwd = et_current_pwd.getText().toString().trim();
			newpwd = et_new_pwd.getText().toString().trim();
			repwd = et_repwd.getText().toString().trim();

			if (checkInput()) {
				 UserAPI api = new UserAPI();
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("UserID", app.getLoginUserInfo().getUserID());
				map.put("Password", MD5Util.MD5(currentpwd));
				// Built from repwd, which checkInput has already confirmed equals newpwd.
				map.put("NewPassword", MD5Util.MD5(repwd));
				String Data = JsonUtil.returnData(map);
				// The server reply is not returned here; it arrives later in refresh with MODI_PWD
				// as its first parameter.
				api.ModiPassWord(Data, this, MODI_PWD);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		// param[0] is read as the request code and param[1] as the raw response text.
		final int falg = (Integer) param[0];
		switch (falg) {
		case MODI_PWD:
			if (param.length > 0 && param[1] != null && param[1] instanceof String) {
				String data = param[1].toString();
				try {
					JSONObject obj = new JSONObject(data);
					String res = obj.optString("res");
					// Only the exact string "true" in "res" counts as success; a missing field
					// yields "" and shows the failure toast, and unparsable text falls into the
					// catch below.
					if ("true".equals(res)) {
						SharedPreferences spf = app.spf;
						SharedPreferences.Editor e = spf.edit();
						// The saved password values are blanked before logging out.
						e.putString("Password", "");
						e.putString("md5pwd", "");
						e.commit();
						Util.toastInfo(UpdatePwdActivity.this,
								getResources().getString(R.string.net_success));
						exist();
					} else {
						Util.toastInfo(UpdatePwdActivity.this,
								getResources().getString(R.string.net_fail));
					}
				} catch (Exception e) {
					Util.toastInfo(UpdatePwdActivity.this,
							getResources().getString(R.string.net_server_exception_hint));
				}
			}
			break;
		}
	}

	/**
	 * 退出登录
	 */
	public void exist() {
		// Without remember-password, all preferences are wiped except the user name; with it,
		// preferences are kept and only hand_exist is set.
		if (!app.getLoginUserInfo().isIs_remeberPwd()) {

			String tempUser = app.getLoginUserInfo().getUserName();//先备份好用户名

			// The user name is copied first because clear() removes it, and it is written back in
			// a separate commit afterwards.
			app.spf.edit().clear().commit();

			app.spf.edit().putString("UserName", tempUser).commit();

		} else {
			app.spf.edit().putBoolean("hand_exist", true).commit();
		}

		// Closes every fragment activity the application has registered.
		for (int i = 0; i < app.getAllFragmentActivity().size(); i++) {
			((FragmentActivity) app.getAllFragmentActivity().get(i)).finish();
		}
		for (int i = 0; i < app.getAllActivity().size(); i++) {
			Activity a = (Activity) app.getAllActivity().get(i);
			// Skips this activity and any LoginActivity (compared by simple name); this activity
			// finishes last, below.
			if (!this.getClass().getName().equals(a.getClass().getName())) {
				if (!a.getClass().getSimpleName()
						.equals(LoginActivity.class.getSimpleName())) {
					a.finish();
				}
			}
		}

		finish();
	}
}
