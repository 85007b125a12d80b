/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (a share service; not served by any
 * registry). There is no service to set up: OnekeyShare hands the content to Android's own share.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
