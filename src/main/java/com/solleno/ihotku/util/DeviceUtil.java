/*
 * Returns the device identifier reported by the system telephony service for the given Context.
 */
package com.solleno.ihotku.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtil {
	public static String getDeviceId(Context c) {

		TelephonyManager tm = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
}
