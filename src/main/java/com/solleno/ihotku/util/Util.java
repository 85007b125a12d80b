/*
 * Small shared helpers for toasts, empty text, email checks and the app's version.
 */
package com.solleno.ihotku.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class Util {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static void toastInfo(Context context, String string) {
		ToastUtil.toastInfo(context, string);
	}

	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	public static boolean isEmail(String email) {
		// The null check comes first because the matcher would throw on null.
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * versionCode of this app, 0 when it can't be read.
	 */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
