/*
 * Shows a long toast saying the network connection was lost whenever a connectivity broadcast
 * finds no usable connection. A connection counts only if Wi-Fi or mobile reports CONNECTED and
 * the active network is also present and connected.
 */
package com.solleno.ihotku.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.widget.Toast;

/**
 * 网络状况广播
 * 
 * 
 */
public class NetListenerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean netConnect = false;
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo returns null on devices without that radio.
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && State.CONNECTED == wifi.getState()) {
			netConnect = true;
		}
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null && State.CONNECTED == mobile.getState()) {
			netConnect = true;
		}
		NetworkInfo netinfo = connMgr.getActiveNetworkInfo();
		// Example: with Wi-Fi CONNECTED but getActiveNetworkInfo returning null, the toast is
		// still shown.
		if(!netConnect || netinfo == null || !netinfo.isConnected()){
			Toast.makeText(context, "您的网络连接已中断", Toast.LENGTH_LONG).show();
		}	
	}

}
