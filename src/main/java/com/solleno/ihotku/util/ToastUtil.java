/*
 * Shows centred toasts and writes log lines only when Contst.isDebugLog is set.
 */
package com.solleno.ihotku.util;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.solleno.ihotku.application.Contst;

public class ToastUtil {
	/**
	 * Created on the first toastInfo call with that call's Context and reused afterwards, so a new
	 * short toast replaces the text of the old one.
	 */
	public static Toast toast;

	public static void toastInfo(Context context, String string) {
		if (toast == null) {
			toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
		}
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setText(string);
		toast.show();
	}

	public static void toastInfoLong(Context context, String string) {
		// A fresh long toast each call, so several can queue up.
		Toast toast = Toast.makeText(context, string, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void logE(String tag, String msg) {
		if (Contst.isDebugLog) {
			Log.e(tag, msg);
		}
	}

	public static void logI(String tag, String msg) {
		if (Contst.isDebugLog) {
			Log.i(tag, msg);
		}
	}

	public static void logD(String tag, String msg) {
		if (Contst.isDebugLog) {
			Log.d(tag, msg);
		}
	}
}
