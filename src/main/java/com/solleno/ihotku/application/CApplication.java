/*
 * Application subclass that prepares process-wide state once at startup and keeps it for every
 * screen. onCreate sets up the image loader and loads the saved device and plan timestamps from
 * the "userinfo" preferences. It then starts the Bluetooth manager, binds the BLE and notification
 * services and registers the GATT receiver. Next it picks the massage switches from the stored
 * play type and re-arms two monthly alarms. Login data is re-read from the same preferences on
 * every getLoginUserInfo call. cancelAlertTime and setAlertTime identify each alarm by its
 * PendingIntent request code.
 */
package com.solleno.ihotku.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;

import com.solleno.ihotku.bluetooth.BluetoothLeService;
import com.solleno.ihotku.broadcast.AlarmReceiver;
import com.solleno.ihotku.broadcast.NotificationService;
import com.solleno.ihotku.entity.UserInfo;
import com.solleno.ihotku.util.DateConvertUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/***
 * 应用程序
 */

public class CApplication extends Application {
	/**
	 * Assigned in onCreate and null before that, so static callers such as showAlert only work
	 * once the application has been created.
	 */
	public static CApplication instance;
	
	private static BluetoothCenterManager bluethoothCenterManager;
	public static Context context;
	
	public  NotificationManager notifyManager;
	public  static ActivityManager activityManager;
	public String photographpath = "";
	public String sheariamgepath="";
	public SharedPreferences spf = null;     //sharedpreferences;
	
	public boolean isActive = true;
	/**
	 * Filled by callers elsewhere; getActivityByName searches it, and showAlert uses its last
	 * element as the dialog host.
	 */
	public ArrayList<Activity> allActivity = new ArrayList<Activity>();
	public ArrayList<FragmentActivity> allFragmentActivity = new ArrayList<FragmentActivity>();
	
	public String avatorpath=Environment.getExternalStorageDirectory()+"/ihotku/avator/";//本地头像文件存储目录
	public boolean science_edit_swicth=true; //科学包编辑功能开关
	public boolean self_edit_swicth=true;//自助包编辑功能开关
	public String default_ml="50";//默认50ml
	
	public static boolean isSee=true;
	//科学按摩开关
	public boolean science_swicth;
	//自助按摩开关
	public boolean self_swicth;
	
	public static CApplication getInstance() {
		return instance;
	}
	/**
	 * Epoch-millisecond timestamps restored from preferences, 0 when never saved; onCreate
	 * overwrites the height one with the current time.
	 */
	public long lastUpdateDrinkPlanTime;
	public long lastUpdateHeightPlanTime;
	public long lastUpdateYimiaoPlanTime;
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initImageLoader(getApplicationContext());
		
		context = getApplicationContext();
		
		//得到通知管理
		notifyManager = (NotificationManager) context
	                    .getSystemService(NOTIFICATION_SERVICE);
		activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE); 
		
		spf = getSharedPreferences("userinfo", MODE_PRIVATE);
		loginUserInfo=new UserInfo();

		//设置设备编号
		loginUserInfo.setUserPeripheralDevice(spf.getString("userPeripheralDevice",""));
		
		//设置设备地址
		loginUserInfo.setUserPeripheralDeviceMacAddr(spf.getString("userPeripheralDeviceMacAddr",""));
		
		lastUpdateDrinkPlanTime=spf.getLong("lastUpdateDrinkPlanTime", 0);
		lastUpdateHeightPlanTime=spf.getLong("lastUpdateHeightPlanTime", 0);
		lastUpdateYimiaoPlanTime=spf.getLong("lastUpdateYimiaoPlanTime", 0);
		//初始化蓝牙服务。蓝牙服务去连接设备，接收设备反馈消息
		bluethoothCenterManager = BluetoothCenterManager.getInstance();
		bluethoothCenterManager.init(this);
		bluethoothCenterManager.setDeviceAddress(loginUserInfo.getUserPeripheralDeviceMacAddr());
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, bluethoothCenterManager.serviceConnection,
				BIND_AUTO_CREATE);
		Intent notificationService = new Intent(this,NotificationService.class);
		bindService(notificationService, NotificationService.serviceConnection,
				BIND_AUTO_CREATE);
		//注册一个广播接收器BroadcastReceiver是一个全局的监听器，会随时监听蓝牙BLE设备数据的返回
		registerReceiver(bluethoothCenterManager.gattUpdateReceiver, BluetoothCenterManager.makeGattUpdateIntentFilter());
		
		// getLoginUserInfo reloads every field from preferences, so this is the saved play type,
		// not the one in the freshly created object.
		String play_type_str=getLoginUserInfo().getPlayType();
		
		//根据用户当前的包设置按摩开关
		if ("1".equals(play_type_str)) {
			
			science_swicth=true;
			self_swicth=false;
			
		}else if ("2".equals(play_type_str)) {
			
			science_swicth=false;
			self_swicth=true;
		}else {
			
			science_swicth=false;
			self_swicth=false;
		}
		
		// Both monthly alarms are cancelled before being re-created, so an older schedule under
		// the same request code does not linger.
		cancelAlertTime(10000,1);
		cancelAlertTime(10001,1);
		// The pattern fixes the day to 01, so any day in month M formats as M-01; after cal.add,
		// nextMonthDate becomes the first of month M+1.
		SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-01");
		Calendar cal=Calendar.getInstance();
		cal.add(Calendar.MONTH, 1);
		String currtMonthDate=dateformat.format(new Date());
		String nextMonthDate=dateformat.format(cal.getTime());
		// Noon on the first of this month is still ahead only when the app starts on the 1st
		// before noon; otherwise only next month's alarm 10001 is armed.
		long currtMonthTime=DateConvertUtil.convertTampStap(currtMonthDate+" "+"12:00:00");
		if (currtMonthTime > new Date().getTime())
			setAlertTime(currtMonthTime,10000,1);
		setAlertTime(DateConvertUtil.convertTampStap(nextMonthDate+" "+"12:00:00"),10001,1);
		// Saved with commit, which writes synchronously, so the new value is on disk before
		// onCreate returns.
		lastUpdateHeightPlanTime=new Date().getTime();
		spf.edit().putLong("lastUpdateHeightPlanTime", lastUpdateHeightPlanTime).commit();
	}
	
	/**
	 * 获取蓝牙服务
	 */
	public BluetoothCenterManager getBluethoothCenterManager(){
	  return bluethoothCenterManager;	
	}
	
	public UserInfo loginUserInfo=new UserInfo();
	
	/**
	 * Rebuilds loginUserInfo from preferences on each call and overwrites values set through
	 * setLoginUserInfo; missing keys give "", remeberPwdFlag defaults to true and hand_exist to
	 * false.
	 */
	public UserInfo getLoginUserInfo() {
		if (loginUserInfo==null) {
			loginUserInfo=new UserInfo();
		}
		spf = getSharedPreferences("userinfo", MODE_PRIVATE);
		loginUserInfo.setUserID(spf.getString("UserID", ""));
		loginUserInfo.setUserName(spf.getString("UserName", ""));
		loginUserInfo.setNickName(spf.getString("NickName", ""));
		loginUserInfo.setAddress(spf.getString("Address", ""));
		loginUserInfo.setPassword(spf.getString("Password", ""));
		loginUserInfo.setFINDPASS(spf.getString("FINDPASS", ""));
		loginUserInfo.setEmail(spf.getString("Email", ""));
		loginUserInfo.setImg(spf.getString("Img", ""));
		loginUserInfo.setImgByte(spf.getString("ImgByte", ""));
		loginUserInfo.setGender(spf.getString("Gender", ""));
		loginUserInfo.setAge(spf.getString("Age", ""));
		loginUserInfo.setWeight(spf.getString("Weight", ""));
		loginUserInfo.setAddressDetail(spf.getString("AddressDetail", ""));
		loginUserInfo.setHeight(spf.getString("Height", ""));
		loginUserInfo.setFlag(spf.getString("Flag", ""));
		loginUserInfo.setType(spf.getString("Type", ""));
		loginUserInfo.setHardID(spf.getString("HardID", ""));
		loginUserInfo.setHardName(spf.getString("HardName", ""));
		loginUserInfo.setMobileID(spf.getString("MobileID", ""));
		loginUserInfo.setADDTime(spf.getString("ADDTime", ""));
		loginUserInfo.setPlayType(spf.getString("PlayType", ""));
		loginUserInfo.setMd5Pwd(spf.getString("md5pwd", ""));
		loginUserInfo.setIs_remeberPwd(spf.getBoolean("remeberPwdFlag", true));
		loginUserInfo.setHand_exist(spf.getBoolean("hand_exist", false));
		loginUserInfo.setBirthday(spf.getString("Birthday", ""));
		return loginUserInfo;
	}
	/**
	 * The object stored here is refilled from preferences by the next getLoginUserInfo call.
	 */
	public void setLoginUserInfo(UserInfo loginUserInfo) {
		this.loginUserInfo = loginUserInfo;
	}

	public NotificationManager getNotifyManager() {
		return notifyManager;
	}

	public void setNotifyManager(NotificationManager notifyManager) {
		this.notifyManager = notifyManager;
	}

	public ArrayList<Activity> getAllActivity() {
		return allActivity;
	}
	public void setAllActivity(ArrayList<Activity> allActivity) {
		this.allActivity = allActivity;
	}
	public ArrayList<FragmentActivity> getAllFragmentActivity() {
		return allFragmentActivity;
	}
	public void setAllFragmentActivity(
			ArrayList<FragmentActivity> allFragmentActivity) {
		this.allFragmentActivity = allFragmentActivity;
	}
	public boolean isActive() {
		return isActive;
	}
	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}
	public String temperature_style="1";
	public String getTemperature_style() {
		return temperature_style;
	}
	public void setTemperature_style(String temperature_style) {
		this.temperature_style = temperature_style;
	}
	/**
	 * Matches when name is any substring of the fully qualified class name and returns the first
	 * match in list order, or null; an empty name matches the first registered activity.
	 */
	public Activity getActivityByName(String name){
		for (Activity ac: allActivity) {
			if (ac.getClass().getName().indexOf(name)>=0) {
				return ac;
			}
		}
		return null;
	}
	public FragmentActivity getFragmentActivityByName(String name){
		for (FragmentActivity ac: allFragmentActivity) {
			if (ac.getClass().getName().indexOf(name)>=0) {
				return ac;
			}
		}
		return null;
	}
	/**
	 * LIFO ordering loads the most recently requested images first, and disc cache files are named
	 * by MD5 hash.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();

		ImageLoader.getInstance().init(config);
	}
	
	public static void showAlert(){
		// Requires at least one registered activity and attaches the dialog to the most recently
		// added one.
		Dialog d= new AlertDialog.Builder(instance.allActivity.get(instance.allActivity.size() - 1)).setMessage("heh3").setNegativeButton("ok", null).create();
		d.show();
	}
	/**
	 * tagid is used only for type 1; type 0 cancels request codes 0..size-1 using the "size"
	 * preference, and type 2 cancels 100..100+size-1 using "size_yimiao". Exceptions are
	 * swallowed.
	 */
	public void cancelAlertTime(int tagid,int type
			){
		try {
			Intent intent = new Intent(CApplication.this.getApplicationContext(), AlarmReceiver.class);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (type==0) {
				int size=spf.getInt("size", 0);
				for (int i=0;i<size;i++) {
					// Cancelling matches on the receiver intent and request code, not on extras,
					// so an intent without time or type still finds the alarm.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(CApplication.this.getApplicationContext(), i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(pendingIntent);
				}
			}else if (type==1) {
				PendingIntent pendingIntent = PendingIntent.getBroadcast(CApplication.this.getApplicationContext(), tagid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				am.cancel(pendingIntent);
			}else if (type==2) {
				int size=spf.getInt("size_yimiao", 0);
				for (int i=0;i<size;i++) {
					PendingIntent pendingIntent = PendingIntent.getBroadcast(CApplication.this.getApplicationContext(), i+100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(pendingIntent);
				}
			}
		} catch (Exception e) {
		}
		
	}
	/**
	 * flag is the request code. type selects the schedule: 0 repeats daily; 1 fires once for
	 * request code 10000 and otherwise repeats every 30 days; 2 fires once. Any other type builds
	 * the intent but arms nothing, and exceptions are swallowed.
	 */
	public void setAlertTime(long timIinMillis,int flag,int type){
		try {
			Intent intent = new Intent(CApplication.this.getApplicationContext(), AlarmReceiver.class);
			// The time and type are written twice under the same keys, once directly and once
			// through the Bundle.
			intent.putExtra("time", timIinMillis);
			intent.putExtra("alerttype", type);
			Bundle b = new Bundle();
			b.putLong("time", timIinMillis);
			b.putInt("alerttype", type);
			intent.putExtras(b);
			// Reusing a request code replaces the existing alarm and its extras because of
			// FLAG_UPDATE_CURRENT.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(CApplication.this.getApplicationContext(), flag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager   am = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (type==0) {
				// 24 * 3600 * 1000L = 86,400,000 ms, one day.
				am.setRepeating(AlarmManager.RTC_WAKEUP, timIinMillis,24 * 3600 * 1000L, pendingIntent);
			}else if (type==1) {
				if (flag == 10000) {
					am.set(AlarmManager.RTC_WAKEUP, timIinMillis,pendingIntent);
				}else {
					// 30 * 24 * 3600 = 2,592,000 still fits in an int, and the trailing L makes
					// the final multiply produce 2,592,000,000 ms as a long, which is beyond int
					// range.
					am.setRepeating(AlarmManager.RTC_WAKEUP, timIinMillis, 30 * 24 * 3600 * 1000L, pendingIntent);
				}
			}else if (type==2) {
				am.set(AlarmManager.RTC_WAKEUP, timIinMillis,pendingIntent);
			}
		} catch (Exception e) {
		}
		
	}
}
