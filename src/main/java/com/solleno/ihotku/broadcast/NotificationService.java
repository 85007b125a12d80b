/*
 * Delivers plan reminders either as an in-app alert screen or as a status bar notification,
 * depending on whether CApplication reports the app as active. Other code reaches the instance
 * through the static notificationService field. serviceConnection fills that field when the
 * service is bound and clears it on disconnect, so binding with serviceConnection must happen
 * before setNotification is called that way.
 */
package com.solleno.ihotku.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.solleno.ihotku.R;
import com.solleno.ihotku.activity.WelcomeActivity;
import com.solleno.ihotku.activity.nursingplan.AlertActivity;
import com.solleno.ihotku.application.CApplication;

public class NotificationService extends Service {

	private NotificationManager mManager;

	private final IBinder mBinder = new LocalBinder();
	
	// 保存本实例
	public static NotificationService notificationService;

	public class LocalBinder extends Binder {
		public NotificationService getService() {
			return NotificationService.this;
		}
	}

	public IBinder onBind(Intent intent) {
		 return mBinder;
	}

	public void onCreate() {
		super.onCreate();
	}

	public void setNotification(int flag) {
		String noticeStr;
		// Flag 0 selects the nursing hint text. Every other flag selects the height update text
		// and also sends the monthly notification broadcast.
		if(flag == 0){
			noticeStr = getApplicationContext().getResources().getString(R.string.dialog_nursing_hint);
		}else {
			noticeStr = getApplicationContext().getResources().getString(R.string.dialog_update_height_timed);
			sendBroadcast(new Intent("com.ihotku.action.receive_everymonth_notification"));
		}
		
		if(CApplication.getInstance().isActive()){
			Intent intent2 = new Intent();
			intent2.setClass(NotificationService.this, AlertActivity.class);
			intent2.putExtra("msg",noticeStr);
			// 调用非Activity类型的Activity组件，必须制定一个FLAG
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent2);
		} else {
			mManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
			// 要启动的Activity
			Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
			// The ticker text is always the nursing hint, even when noticeStr holds the height
			// message. noticeStr appears as the body under the themeName title.
			Notification notification = new Notification(R.drawable.icon,getApplicationContext().getResources().getString(R.string.dialog_nursing_hint), System.currentTimeMillis());
			// Tapping the notification opens WelcomeActivity, reusing an existing instance by
			// clearing the activities above it rather than stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			notification.setLatestEventInfo(getApplicationContext(), getApplicationContext().getResources().getString(R.string.themeName), noticeStr, pendingNotificationIntent);
			// The fixed id 0 makes each new reminder replace the previous one instead of adding
			// another.
			mManager.notify(0, notification);
		}
		
	}	

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * A single static connection object whose callbacks store or clear the bound instance in
	 * notificationService.
	 */
	public static final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			notificationService = ((LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			notificationService = null;
		}
	};
}
