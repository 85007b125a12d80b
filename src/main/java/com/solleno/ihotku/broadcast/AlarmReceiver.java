/*
 * Handles alarm broadcasts by deciding whether a plan reminder is due, and if so passes its type
 * to the bound NotificationService. Types 0, 1 and 2 each check their own last-update time from
 * CApplication; any other type skips the check and notifies directly.
 */
package com.solleno.ihotku.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solleno.ihotku.application.CApplication;

import java.util.Date;

/**
 * 广播接收器
 * 
 */
public class AlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("onReceive", "onReceive");
		// A missing alerttype extra reads as 0, so it is checked against lastUpdateDrinkPlanTime.
		int alerttype = intent.getExtras().getInt("alerttype",0);
		CApplication application = (CApplication) context.getApplicationContext();
		long lastUpdatetime;
		Date curr = new Date();
		long now = curr.getTime();
		// 仅在计划更新过且已超过两分钟时提醒
		if(alerttype == 0){
			lastUpdatetime = application.lastUpdateDrinkPlanTime;
			// Example: the plan was updated at 10:00:00. An alarm at 10:01:30 is only 90 s later
			// and returns, while one at 10:02:30 goes on to notify.
			if(lastUpdatetime == 0 || lastUpdatetime+120*1000 > now){
				return;
			}	
		}else if(alerttype == 1){
			lastUpdatetime = application.lastUpdateHeightPlanTime;
			if(lastUpdatetime == 0 || lastUpdatetime+120*1000 > now){
				return;
			}				
		}else if(alerttype == 2){
			lastUpdatetime = application.lastUpdateYimiaoPlanTime;
			if(lastUpdatetime == 0 || lastUpdatetime+120*1000 > now){
				return;
			}				
			
		}
		
		NotificationService.notificationService.setNotification(alerttype);
	}

}
