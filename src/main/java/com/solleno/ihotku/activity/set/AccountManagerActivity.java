/*
 * Lets the logged-in user edit a profile (avatar, nickname, gender, birthday, weight, height,
 * city) and send it to the server. onCreate fills the widgets from the app's login user, then
 * checks GPS: if it is on, doWork starts location updates whose results are reverse-geocoded into
 * the city field; if not, the system location settings open, and onActivityResult with request
 * code 0 tries again. Tapping the avatar opens PhotoSelectDialog, whose result code chooses camera
 * or album; both paths go through the system crop screen, and the cropped bitmap is kept in photo.
 * Save validates the fields and calls UserAPI.updateUser tagged UPDATE_USER, and refresh handles
 * that tag by storing the returned user in shared preferences and closing.
 */
package com.solleno.ihotku.activity.set;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solleno.ihotku.R;
import com.solleno.ihotku.api.UserAPI;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.dialog.PhotoSelectDialog;
import com.solleno.ihotku.entity.UserInfo;
import com.solleno.ihotku.util.Base64Util;
import com.solleno.ihotku.util.DateConvertUtil;
import com.solleno.ihotku.util.ImageUtil;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AccountManagerActivity extends BaseActivity implements View.OnClickListener{

	static final String TAG = "AccountManagerActivity";
	private LinearLayout ll_avatar;
	private ImageView iv_avatar;
	private Button btn_male;
	private Button btn_female;
	
	private TextView tv_birthday;
	private TextView tv_weight;
	private TextView tv_height;
	
	private EditText et_username;
	private EditText et_city;

	private String height;
	
	/**
	 * Request code used to open PhotoSelectDialog; its reply is dispatched in onActivityResult by
	 * result code, not by this value.
	 */
	private int REQUEST_CODE = 99;
	
	private String sheariamgepath = "";
	/**
	 * Camera output path; it is also copied into app.photographpath so the camera result can still
	 * find it when this field is empty.
	 */
	private String photographpath = "";
	
	/**
	 * True maps to gender "2" and false to "1", both when loading in initData and when saving.
	 */
	private boolean is_boy = true;
	private String city = "";
	/**
	 * First address line from the geocoder, sent as AddressDetail; stays "" if no address was
	 * resolved.
	 */
	private String addressDetail = "";
	LocationManager locationManager;
	
	/**
	 * Tag passed to updateUser so that refresh can recognise the reply.
	 */
	private static final int UPDATE_USER = 100;
	
	/**
	 * Request codes for album pick, camera capture and crop, matched in onActivityResult.
	 */
	private static final int IMAGE_REQUEST_CODE = 6;
	private static final int CAMERA_REQUEST_CODE = 7;
	private static final int RESULT_REQUEST_CODE = 8;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_manager);
		// Views are bound before listeners and data use them, and the GPS check runs last because
		// doWork may set a hint on et_city.
		initView();
		initListener();
		initData();
		openGPSSettings();
	}
	
	@Override
	public void initListener() {
		button_left.setOnClickListener(this);
		button_right.setOnClickListener(this);
		ll_avatar.setOnClickListener(this);
		btn_male.setOnClickListener(this);
		btn_female.setOnClickListener(this);
		tv_birthday.setOnClickListener(this);
		tv_weight.setOnClickListener(this);
		tv_height.setOnClickListener(this);
	}

	@Override
	public void initView() {
		// Runs before the inherited title widgets below are configured.
		super.initView();
		
		title_txt.setText(getResources().getString(R.string.set_accountmanager_title));
		button_right.setVisibility(View.VISIBLE);
		button_right.setBackgroundColor(getResources().getColor(R.color.transparent));
		button_right.setText(getResources().getString(R.string.set_save));
		
		ll_avatar = (LinearLayout) findViewById(R.id.ll_avatar);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		btn_male = (Button) findViewById(R.id.btn_male);
		btn_female = (Button) findViewById(R.id.btn_female);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		tv_weight = (TextView) findViewById(R.id.tv_weight);
		tv_height = (TextView) findViewById(R.id.tv_height);
		
		
		et_username = (EditText) findViewById(R.id.et_username);
		et_city = (EditText) findViewById(R.id.et_city);
	}
	
	public void initData(){
		ImageLoader.getInstance().displayImage(app.loginUserInfo.getImg(),iv_avatar,options);
		et_username.setText(app.getLoginUserInfo().getNickName());
		// Gender "2" selects male; any other value, including empty, selects female.
		if("2".equals(app.getLoginUserInfo().getGender())) {
			is_boy = true;
			btn_male.setBackgroundResource(R.drawable.boy_choice);
			btn_female.setBackgroundResource(R.drawable.girl);
		}else {
			is_boy = false;
			btn_male.setBackgroundResource(R.drawable.boy);
			btn_female.setBackgroundResource(R.drawable.girl_choice);
		}
		// Keeps only the text before the first space, dropping a time part.
		tv_birthday.setText(app.getLoginUserInfo().getBirthday().split(" ")[0]);
		tv_weight.setText(app.getLoginUserInfo().getWeight()+"kg");
		et_city.setText(app.getLoginUserInfo().getAddress());
		// A stored address that contains the longitude label is not shown as a city and is
		// cleared.
		if(et_city.getText().toString().indexOf("经度") >= 0) et_city.setText("");
	}
	
	
	/**
	 * Every callback that has a location forwards it to updateTxtCityContent; onProviderEnabled
	 * may pass a null last-known fix, and onProviderDisabled passes null, both of which leave the
	 * city text unchanged.
	 */
	private LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
				case LocationProvider.AVAILABLE:
					Log.i(TAG, "当前GPS状态为可见状态");
					break;
				case LocationProvider.OUT_OF_SERVICE:
					Log.i(TAG, "当前GPS状态为服务区外状态");
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					Log.i(TAG, "当前GPS状态为暂停服务状态");
					break;
			}
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Location location = locationManager.getLastKnownLocation(provider);
			//更新经纬度信息
			updateTxtCityContent(location);
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			//如果定位关闭，更新位置内容
			updateTxtCityContent(null);
		}
		
		@Override
		public void onLocationChanged(Location location) {
			Log.i(TAG, "时间：" + location.getTime());
			Log.i(TAG, "经度：" + location.getLongitude());
			Log.i(TAG, "纬度：" + location.getLatitude());
			Log.i(TAG, "海拔：" + location.getAltitude());
			//如果位置发生变化，更新位置
			updateTxtCityContent(location);
		}
	}; 
	/**
	* 打开设置GPS界面
	*/
	private void openGPSSettings() {
		LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			doWork();
		}else{
			Toast.makeText(this, "请开启GPS！", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent,0);
		}
	}
	/**
	 * Picks the best enabled provider for fine accuracy at low power with no cost, and keeps
	 * locationManager in the field so onDestroy can remove the listener.
	 */
	private void doWork(){
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE); //精度
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW); //低耗电
		//返回最合适的符合条件的provider
		String provider = locationManager.getBestProvider(criteria, true);
		//获得位置
		Location location = locationManager.getLastKnownLocation(provider);
		// With no cached fix only a hint is shown; the city is filled later by the listener.
		if(location == null) et_city.setHint("无法获取地理信息");
		// Updates arrive at most every 5000 ms and only after 500 m of movement.
		locationManager.requestLocationUpdates(provider, 5000, 500, locationListener);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// locationManager is still null when GPS was never enabled, because only doWork assigns
		// it.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * Asks the Geocoder for at most one address; on an IOException addresses stays null and the
	 * field, city and addressDetail keep their old values.
	 */
	void updateTxtCityContent(Location location){
		if (location == null) {
			return;
		}
		Geocoder gc = new Geocoder(this);
		List<Address> addresses = null;
		try {
			addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(addresses != null && addresses.size() > 0){
			et_city.setText(addresses.get(0).getLocality());
			city=addresses.get(0).getLocality();
			addressDetail = addresses.get(0).getAddressLine(0);
		}
	}
	
	/**
	 * Builds 59 choices as 1 + i*0.5: i=0 gives "1.0kg", i=1 "1.5kg", i=58 "30.0kg". The chosen
	 * text keeps its "kg" suffix, which save strips.
	 */
	public void showWeightDialog() {
		final String[] str = new String[59];
		for (int i = 0; i < 59; i++) {
			str[i] = (1 + i * 0.5)+"kg";
		}
		new AlertDialog.Builder(this).setItems(str,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tv_weight.setText(str[which]);
			}
		}).setNegativeButton(getResources().getString(R.string.dialog_cancel), null).show();
	}
	
	/**
	 * Fills index i-10 with i for i from 10 to 159, giving 150 choices from "10cm" to "159cm"; the
	 * tapped index reads the same array.
	 */
	public void showHeightDialog() {
		final String[] str = new String[150];
		for (int i = 10; i < 160; i++) {
			str[i-10] = i+"cm";
		}
		
		new AlertDialog.Builder(this).setItems(str,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tv_height.setText(str[which]);
			}
		}).setNegativeButton(getResources().getString(R.string.dialog_cancel), null).show();
	}
	
	public boolean checkInput() {
		return true;
	}
	
	/**
	 * The picker opens on today's date; monthOfYear is zero-based, so index 0 and day 5 give
	 * "<year>-1-5", without zero padding.
	 */
	protected void showDateDialog() {
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view,int year, int monthOfYear, int dayOfMonth) {
				tv_birthday.setText(year + "-" + (monthOfYear + 1) + "-"	+ dayOfMonth);
			}
		};
		DatePickerDialog datePickerDialog = new DatePickerDialog(this,listener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),	calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	
	@Override
	public void refresh(Object... param) {
		super.refresh(param);
		// param[0] must be the Integer tag; for UPDATE_USER, param[1] is expected to be the
		// server's JSON reply as a String.
		int falg = (Integer) param[0];
		switch (falg) {
		case UPDATE_USER:
			if(param.length>0){
				if(param[1] != null && param[1] instanceof String){
					String data=param[1].toString();
					try {
						JSONObject mainObj=new JSONObject(data);
						String res=mainObj.optString("res");
						// Success means "res" is absent or empty, since optString returns "" for a
						// missing key; any non-empty res is shown as a failure.
						if(TextUtils.isEmpty(res)) {
							Util.toastInfo(this, getResources().getString(R.string.net_success));
							ImageLoader.getInstance().displayImage(mainObj.optString("Img"),iv_avatar,options);
							
							UserInfo user=new UserInfo();
							user.setUserID(mainObj.optString("UserID"));
							user.setUserName(mainObj.optString("UserName"));
							user.setNickName(mainObj.optString("NickName"));
							user.setAddress(mainObj.optString("Address"));
							user.setMd5Pwd(mainObj.optString("Password"));
							user.setFINDPASS(mainObj.optString("FINDPASS"));
							user.setEmail(mainObj.optString("Email"));
							user.setImg(mainObj.optString("Img"));
							user.setImgByte(mainObj.optString("ImgByte"));
							user.setGender(mainObj.optString("Gender"));
							user.setAge(mainObj.optString("Age"));
							// The reply's key is lowercase "weight" but it is stored below under
							// "Weight".
							user.setWeight(mainObj.optString("weight"));
							user.setFlag(mainObj.optString("Flag"));
							user.setType(mainObj.optString("Type"));
							user.setHardID(mainObj.optString("HardID"));
							user.setHardName(mainObj.optString("HardName"));
							user.setMobileID(mainObj.optString("MobileID"));
							user.setADDTime(mainObj.optString("ADDTime"));
							user.setPlayType(mainObj.optString("PlayType"));
							// As in initData, only the part before the first space is kept.
							user.setBirthday(mainObj.optString("Birthday").split(" ")[0]);
							user.setHand_exist(false);
							
							SharedPreferences spf = app.spf;
							SharedPreferences.Editor e = spf.edit();
							e.putString("UserID", user.getUserID());
							e.putString("UserName", user.getUserName());
							e.putString("NickName", user.getNickName());
							e.putString("Address", user.getAddress());
							e.putString("FINDPASS", user.getFINDPASS());
							e.putString("Email", user.getEmail());
							e.putString("Img", user.getImg());
							e.putString("ImgByte", user.getImgByte());
							e.putString("Gender", user.getGender());
							e.putString("Age", user.getAge());
							e.putString("Weight", user.getWeight());
							e.putString("Flag", user.getFlag());
							e.putString("Type", user.getType());
							e.putString("HardID", user.getHardID());
							e.putString("HardName", user.getHardName());
							e.putString("MobileID", user.getMobileID());
							e.putString("ADDTime", user.getADDTime());
							e.putString("PlayType", user.getPlayType());
							e.putBoolean("hand_exist", false);
							e.putString("Birthday", user.getBirthday());
							// commit writes the preferences synchronously before the screen
							// closes.
							e.commit();
							
							this.finish();
						} else {
							Util.toastInfo(this, getResources().getString(R.string.net_fail));
						}
					} catch (Exception e) {
						Util.toastInfo(this, getResources().getString(R.string.net_server_exception_hint));
					}
				}
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_male:
			// Only redraws when switching, so tapping the already selected button does nothing.
			if(!is_boy){
				btn_male.setBackgroundResource(R.drawable.boy_choice);
				btn_female.setBackgroundResource(R.drawable.girl);
				is_boy = true;
			}
		break;
			
		case R.id.btn_female:
			if(is_boy){
				btn_male.setBackgroundResource(R.drawable.boy);
				btn_female.setBackgroundResource(R.drawable.girl_choice);
				is_boy = false;
			}
		break;
					
		case R.id.tv_birthday:
			showDateDialog();
		break;
		
		case R.id.tv_weight:
			showWeightDialog();
		break;
				
		case R.id.tv_height:
			showHeightDialog();
		break;
		
		case R.id.ll_avatar:
			Intent photointent = new Intent(AccountManagerActivity.this, PhotoSelectDialog.class);
			// PhotoSelectDialog's reply is read from its result code (camera, album or cancel) in
			// onActivityResult.
			startActivityForResult(photointent, REQUEST_CODE);
		break;
		
		case R.id.title_Left:
			this.finish();
		break;
		
		case R.id.title_right:
			String NickName = et_username.getText().toString().trim();
			String gender;
			if(is_boy) gender = "2";
			else gender = "1";
			String time = tv_birthday.getText().toString().trim();
			String weight = tv_weight.getText().toString().trim();
			String height = tv_height.getText().toString().trim();
			String city = et_city.getText().toString().trim();
			
			// Checks run in order nickname, birthday, weight, height, city; the first empty one
			// shows a toast and stops the save.
			if(TextUtils.isEmpty(NickName)){
				Util.toastInfo(this,getResources().getString(R.string.reg_nickname)+getResources().getString(R.string.not_write));
				return;
			}
			
			if(TextUtils.isEmpty(time)){
				Util.toastInfo(this,getResources().getString(R.string.reg_birthday)+getResources().getString(R.string.not_choice));
				return;
			}
			
			if(TextUtils.isEmpty(weight)){
				Util.toastInfo(this,getResources().getString(R.string.reg_weigth)+getResources().getString(R.string.not_choice));
				return;
			}
			
			if(TextUtils.isEmpty(height)){
				Util.toastInfo(this,getResources().getString(R.string.reg_height)+getResources().getString(R.string.not_choice));
				return;
			}
			
			if(TextUtils.isEmpty(city)){
				Util.toastInfo(this,getResources().getString(R.string.reg_city)+getResources().getString(R.string.not_write));
				return;
			}
			
			// For example "12.5kg" becomes "12.5" before sending.
			weight = weight.replace("kg","");
			
			HashMap<String, String> paraMap = new HashMap<String, String>();
			// Credentials come from the login user, with the stored MD5 password, and are
			// serialized separately from the profile data.
			paraMap.put("UserName", app.getLoginUserInfo().getUserName());
			paraMap.put("Password", app.getLoginUserInfo().getMd5Pwd());
			String para = JsonUtil.returnData(paraMap);
			
			HashMap<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("NickName", NickName);
			dataMap.put("Address", city);
			dataMap.put("AddressDetail", addressDetail);
			dataMap.put("FINDPASS",  "-1");
			dataMap.put("Email",  "-1");
			// With no new photo the literal "img" is sent; otherwise a timestamp-based ".jpg"
			// name, with the image itself sent as Base64 below.
			if(photo==null)
				dataMap.put("Img", "img");
			else
				dataMap.put("Img", DateConvertUtil.getCurrentMiTime()+".jpg");
			dataMap.put("Gender",  gender);
			// Age is sent as the value DateConvertUtil.getMonth derives from the birthday text.
			dataMap.put("Age",  DateConvertUtil.getMonth(time)+"");
			dataMap.put("weight", weight);
			dataMap.put("BabyHeight", height);
			// Fields this screen does not edit are sent as "-1".
			dataMap.put("HardID",  "-1");
			dataMap.put("HardName",  "-1");
			dataMap.put("MobileID",  "标志");
			dataMap.put("PlayType",  "-1");
			dataMap.put("Birthday",  time);
			
			String data = JsonUtil.returnData(dataMap);
			UserAPI api = new UserAPI();
			// Stays "" when no cropped photo exists, so updateUser receives an empty image string.
			String imgbase64str ="";
			if(photo!=null)
				imgbase64str= Base64Util.getBitmapStrBase64(photo);
			api.updateUser(para, data, imgbase64str, AccountManagerActivity.this, UPDATE_USER);
			break;
		}
	}
	
	/**
	 * Opens a chooser for picking from external image storage; the pick returns under
	 * IMAGE_REQUEST_CODE.
	 */
	private void getPhotoFromAlum() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(Intent.createChooser(intent, ""), IMAGE_REQUEST_CODE);
	}
	
	private void getPhotoByCamere() {
		// 拍照获取图片
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		String status = Environment.getExternalStorageState();
		// Only with mounted external storage is an output file set; the avatar folder is created
		// if needed and the timestamped path is stored both here and on app.
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			File fileDir = new File(app.avatorpath);
			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			photographpath = app.avatorpath + "qmimage"+ new Date().getTime() + ".jpg";
			app.photographpath = photographpath;
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photographpath)));
		}
		startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
	}
	
	/**
	 * Requests a square crop scaled to 320x320, returned as a bitmap in the "data" extra, which
	 * getImageToView reads under RESULT_REQUEST_CODE.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		//下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪 
		intent.putExtra("crop", "true"); 
		//设置宽高比例 
		intent.putExtra("aspectX", 1); 
		intent.putExtra("aspectY", 1); 
		//设置裁剪图片宽高 
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		//是否返回bitmap信息回来
		intent.putExtra("return-data", true); 
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	
	/**
	 * Null until a crop returns; on save it decides the Img value and whether image data is
	 * uploaded.
	 */
	Bitmap photo = null;
	/**
	 * The square bitmap is kept for upload while the view shows a 320-pixel circular version.
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			photo = extras.getParcelable("data");
			iv_avatar.setImageBitmap(ImageUtil.createCircleImage(photo, 320));
		}
	}

	/**
	 * Works in three independent steps: a GPS retry for request code 0, then handling by request
	 * code unless cancelled, then PhotoSelectDialog's choice by result code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 从定位设置返回
		if (requestCode == 0 && ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			doWork();
		}
		
		if(resultCode != RESULT_CANCELED){
			String state = Environment.getExternalStorageState();
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				try {
					Uri originalUri = data.getData(); 
					// The crop screen starts first; the source path is then resolved and passed
					// with a new timestamped target path to ImageUtil.getimage.
					startPhotoZoom(originalUri);
					
					String[] proj = {MediaStore.Images.Media.DATA};
					// Resolves the picked content URI to a file path through the DATA column of
					// the first row.
					Cursor cursor = managedQuery(originalUri, proj, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String path = cursor.getString(column_index);
					sheariamgepath = app.avatorpath + "qmimage"+ new Date().getTime() + ".jpg";
					app.sheariamgepath = sheariamgepath;
					ImageUtil.getimage(path, sheariamgepath, app.avatorpath);
				} catch (Exception e) {
					// Any failure here, including missing data, is printed and otherwise ignored.
					e.printStackTrace();
				}
			break;
			case CAMERA_REQUEST_CODE:
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					File fileDir = new File(app.avatorpath);
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					// When this field is empty, as in a newly created instance of this activity,
					// the path kept on app is used.
					if ("".equals(photographpath)) {
						photographpath = app.photographpath;
					}
					File tempFile = new File(photographpath);
					startPhotoZoom(Uri.fromFile(tempFile));
					sheariamgepath = app.avatorpath + "qmimage"+ new Date().getTime() + ".jpg";
					app.sheariamgepath = sheariamgepath;
					ImageUtil.getimage(photographpath, sheariamgepath, app.avatorpath);
				}
			break;
			case RESULT_REQUEST_CODE:
				// Crop results without an Intent or without mounted storage are ignored.
				if (data != null && state.equals(Environment.MEDIA_MOUNTED)) {
					getImageToView(data);
				}
			break;
			}
		}
		if(resultCode == PhotoSelectDialog.CAMERA_CODE) {
			getPhotoByCamere();
		}else if(resultCode == PhotoSelectDialog.ALBUM_CODE) {
			getPhotoFromAlum();
		}else if(resultCode	== PhotoSelectDialog.CANCEL_CODE) {
			
		}
	}
}
