/*
 * Mirrors BaseActivity for screens that host fragments, registering in allFragmentActivity instead
 * of allActivity. It shares the active/inactive tracking, avatar options and request error toasts
 * through BaseActivity's static helpers, so changing those changes both kinds of screen.
 */
package com.solleno.ihotku.common;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.solleno.ihotku.R;
import com.solleno.ihotku.application.CApplication;

/**
 * FragmentActivity基类, the same as BaseActivity for screens that hold fragments.
 */
public class BaseFragmentActivity extends FragmentActivity implements IBaseActivity {

	public Button button_left;
	public Button button_right;
	public TextView title_txt;
	public CApplication app;
	public DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = CApplication.getInstance();
		// Removed again in onDestroy; this list is separate from allActivity.
		app.allFragmentActivity.add(this);
		options = BaseActivity.displayOptions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.allFragmentActivity.remove(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.setActive(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Same rule as BaseActivity: leaving the app makes it inactive, while switching between
		// its screens does not.
		if (!BaseActivity.isAppOnForeground(app)) {
			app.setActive(false);
		}
	}

	@Override
	public void initView() {
		// Uses the same title bar ids as BaseActivity, so both kinds of screen can share the title
		// bar layout.
		title_txt = (TextView) findViewById(R.id.tvTitle);
		button_left = (Button) findViewById(R.id.title_Left);
		button_right = (Button) findViewById(R.id.title_right);
	}

	@Override
	public void initListener() {
	}

	@Override
	public void refresh(Object... param) {
		BaseActivity.showRequestError(this, param);
	}
}
