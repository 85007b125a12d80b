/*
 * Shows the welcome layout, then posts the choice of next screen to a Handler. The chosen screen
 * is started after DELAY ms, and this one finishes so that back does not return to it.
 */
package com.solleno.ihotku.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.solleno.ihotku.R;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.entity.UserInfo;

/**
 * 欢迎页: after a short pause opens the home screen for a saved user, else the login screen.
 */
public class WelcomeActivity extends BaseActivity {
	/**
	 * Pause in ms before the next screen opens.
	 */
	private static final int DELAY = 2000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				UserInfo user = app.getLoginUserInfo();
				// An empty user id, or isHand_exist being true, sends the user to LoginActivity.
				boolean loggedIn = !TextUtils.isEmpty(user.getUserID()) && !user.isHand_exist();
				startActivity(new Intent(WelcomeActivity.this, loggedIn ? IndexActivity.class : LoginActivity.class));
				finish();
			}
		}, DELAY);
	}
}
