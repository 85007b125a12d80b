/*
 * Base fragment that sets up the shared title bar views, a time format and the refer_time
 * preferences, and tracks whether the app is in the foreground. onResume marks CApplication
 * active. onStop clears that mark only when the process is no longer the foreground process, so
 * moving between the app's own screens keeps it active.
 */
package com.solleno.ihotku.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solleno.ihotku.R;
import com.solleno.ihotku.application.CApplication;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment基类
 * 
 * 
 */
public class BaseFragment extends Fragment implements FragmentCallback {

	/** 标题栏左按钮 */
	public Button button_left;
	/** 标题栏右按钮 */
	public Button button_right;
	/** 标题内容 */
	public TextView title_txt;
	/** 应用对象 */
	public CApplication app;
	/** 时间格式 */
	public SimpleDateFormat sdf_time;
	/** 记录数据的更新时间 */
	public SharedPreferences spf_time;

	/**
	 * Date pattern uses HH, a 24-hour clock.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (CApplication) CApplication.getInstance().getApplicationContext();
		sdf_time = new SimpleDateFormat("MM-dd HH:mm:ss");
		// Private to this app, and holds update times of data under the refer_time file.
		spf_time = getActivity().getSharedPreferences(
				"refer_time", Context.MODE_PRIVATE);
	}

	@Override
	public void initView(View view) {
		// Expects a layout containing the shared title bar ids; if an id is missing, that field is
		// left null.
		title_txt = (TextView) view.findViewById(R.id.tvTitle);
		button_left = (Button) view.findViewById(R.id.title_Left);
		button_right = (Button) view.findViewById(R.id.title_right);
	}

	@Override
	public void initListener() {
	}

	@Override
	public void refresh(Object... param) {
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!app.isActive) {
			app.setActive(true);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!isAppOnForeground()) {
			app.setActive(false);
		}
	}

	/**
	 * 
	 * 如果我们app.isActive()一直保持true，就没有办法区分用户照一张照片时就切换到了系统的相机程序，还是按了home键到了后台.
	 * 
	 * 通过ActivityManager的getRunningAppProcesses()方法可以得到一个ActivityManager.RunningAppProcessInfo的list，
	 * 里面的每项都对应了一个进程，而且还有importance等属性。所以我们判断一下自己的进程是不是
	 * importance值等于IMPORTANCE_FOREGROUND,把isAppOnForeground()的结果作为app.isActive()的值。
	 * 
	 * @return 本应用进程是否在前台
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		String packageName = app.getPackageName();
		// Relies on CApplication.activityManager being set before any fragment stops. A null
		// process list is treated as not in the foreground.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = CApplication.activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Context getContext() {
		// Returns the application object, which outlives the fragment's activity.
		return CApplication.getInstance();
	}

}
