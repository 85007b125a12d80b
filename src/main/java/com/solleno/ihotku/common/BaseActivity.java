/*
 * Base of the app's activities. Each screen stays in the application's activity list from onCreate
 * to onDestroy. It marks the app active on resume, and inactive on stop when the package's process
 * is not in the foreground. It also builds the avatar image options. Subclasses call initView
 * after setContentView to get the shared title bar views, and BaseFragmentActivity reuses the
 * static helpers.
 */
package com.solleno.ihotku.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.solleno.ihotku.R;
import com.solleno.ihotku.application.CApplication;
import com.solleno.ihotku.util.Util;

import java.util.List;

/**
 * Activity基类
 */
public class BaseActivity extends Activity implements IBaseActivity {

	/** 标题栏左按钮 */
	public Button button_left;
	/** 标题栏右按钮 */
	public Button button_right;
	/** 标题内容 */
	public TextView title_txt;
	/** 应用对象 */
	public CApplication app;
	/** 头像等网络图片的显示参数 */
	public DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = CApplication.getInstance();
		// Removed again in onDestroy, so the list holds every live screen of this class.
		app.allActivity.add(this);
		options = displayOptions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.allActivity.remove(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any resumed screen marks the app active.
		app.setActive(true);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// As in BaseFragment: only leaving the foreground, not another screen of ours, makes the
		// app inactive.
		if (!isAppOnForeground(app)) {
			app.setActive(false);
		}
	}

	@Override
	public void initView() {
		// Must run after setContentView. The fields are null if the layout has no title bar with
		// these ids.
		title_txt = (TextView) findViewById(R.id.tvTitle);
		button_left = (Button) findViewById(R.id.title_Left);
		button_right = (Button) findViewById(R.id.title_right);
	}

	@Override
	public void initListener() {
	}

	/**
	 * BaseAPI reports a failed request as refresh(10001) and a server code 1001 as refresh(1001).
	 */
	@Override
	public void refresh(Object... param) {
		showRequestError(this, param);
	}

	static DisplayImageOptions displayOptions() {
		// Missing and failing images both show the default avatar; loaded images are cached in
		// memory and on disk.
		return new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.tongyong_touxiang2)
				.showImageOnFail(R.drawable.tongyong_touxiang2).cacheInMemory(true).cacheOnDisc(true).build();
	}

	static void showRequestError(Context context, Object... param) {
		// Only a call with exactly one argument equal to one of these Integer codes shows a toast.
		// For example, refresh(10001, x) or refresh("10001") shows nothing.
		if (param.length == 1 && Integer.valueOf(10001).equals(param[0])) {
			Util.toastInfo(context, context.getString(R.string.net_fail));
		} else if (param.length == 1 && Integer.valueOf(1001).equals(param[0])) {
			Util.toastInfo(context, context.getString(R.string.cookie_invild));
		}
	}

	static boolean isAppOnForeground(CApplication app) {
		// Checks the importance of the package's process, not which activity is on top. A null
		// process list counts as background.
		List<ActivityManager.RunningAppProcessInfo> processes = CApplication.activityManager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Matching the process name to the package name picks only the app's main process.
			if (process.processName.equals(app.getPackageName())
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
