/*
 * Collects the second page of sign-up details (nickname, gender, birthday, weight, height, city,
 * avatar and a paired device) and submits them with the account carried in the "userinfo" extra.
 * On start it checks that GPS is on, or opens the system location settings, then reverse-geocodes
 * each fix into the city field. Other screens report back through onActivityResult, which chains
 * the avatar steps from source choice to crop to preview and stores the paired device name as
 * tv_pair's tag. The next button validates, calls UserAPI.addUser, and refresh saves the new user
 * to shared preferences and opens RegisterThreeActivity.
 */
package com.solleno.ihotku.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import com.solleno.ihotku.application.Contst;
import com.solleno.ihotku.common.BaseActivity;
import com.solleno.ihotku.dialog.PhotoSelectDialog;
import com.solleno.ihotku.entity.DeviceInfo;
import com.solleno.ihotku.entity.UserInfo;
import com.solleno.ihotku.util.Base64Util;
import com.solleno.ihotku.util.DateConvertUtil;
import com.solleno.ihotku.util.DeviceUtil;
import com.solleno.ihotku.util.ImageUtil;
import com.solleno.ihotku.util.JsonUtil;
import com.solleno.ihotku.util.MD5Util;
import com.solleno.ihotku.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the single click listener for all nine clickable views wired in initListener; onClick
 * dispatches on the view id.
 */
public class RegisterTwoActivity extends BaseActivity implements View.OnClickListener {
    
    static final String TAG = "RegisterTwoActivity";
    private EditText et_username;
    private EditText et_city;
    private Button btn_return;
    private Button btn_next;
    private TextView tv_pair;
    private LinearLayout ll_avatar;
    private ImageView iv_avatar;
    private Button btn_male;
    private Button btn_female;
    private TextView tv_birthday;
    private TextView tv_weight;
    private TextView tv_height;
    /**
     * Both start empty and are filled only by a successful reverse geocode; city is later replaced
     * by the city field's text when next is pressed, while addressDetail is sent as last geocoded,
     * or empty if no address was ever found.
     */
    private String city = "";
    private String addressDetail = "";
    UserAPI api = new UserAPI();
    
    /**
     * Request flag passed to addUser and read back as param[0] in refresh to pick the reply
     * handler.
     */
    private static final int ADD_USER = 101;
    
    /**
     * Request codes for the avatar chain: both the album pick (6) and the camera shot (7) lead to
     * a crop request (8), whose result carries the final bitmap.
     */
    private static final int IMAGE_REQUEST_CODE = 6;// 图片选择
    
    private static final int CAMERA_REQUEST_CODE = 7;// 照相
    
    private static final int RESULT_REQUEST_CODE = 8;// 裁切结果
    /**
     * Request code for the device pairing screen; an OK result carries a DeviceInfo whose name
     * becomes the pairing tag.
     */
    private static final int TO_DEVICE = 9;
    /**
     * Request code for PhotoSelectDialog; that dialog's choice is read from the result code, not
     * from this value.
     */
    private int REQUEST_CODE = 99;
    /**
     * Target path for a copied image, and below it the camera's output file path; both are also
     * mirrored on app.
     */
    private String sheariamgepath = "";
    private String photographpath = "";
    
    /**
     * Form values read from the views when next is pressed; checkInput tests these fields, so they
     * must be refreshed before it runs.
     */
    private String nickname;
    // 性别标识，默认为 男
    private boolean is_boy = true;
    private String time;
    private String weight;
    private String height;
    
    /**
     * Account data from the first registration step, read in onCreate; its user name, password and
     * email go into the request, and its password is hashed again for the saved profile.
     */
    UserInfo userInfo = null;
    /**
     * Paired device name taken from tv_pair's view tag and sent as HardID.
     */
    String tag = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_two);
        // Views are bound before listeners are set, and openGPSSettings runs last because doWork
        // may write a hint into et_city.
        initView();
        initListener();
        userInfo = (UserInfo) getIntent().getSerializableExtra("userinfo");
        openGPSSettings();
    }
    
    @Override
    public void initListener() {
        // Must run after initView, since every line uses a view field that initView fills.
        btn_return.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        tv_pair.setOnClickListener(this);
        ll_avatar.setOnClickListener(this);
        btn_male.setOnClickListener(this);
        btn_female.setOnClickListener(this);
        tv_birthday.setOnClickListener(this);
        tv_weight.setOnClickListener(this);
        tv_height.setOnClickListener(this);
        
    }
    
    @Override
    public void initView() {
        et_username = (EditText) findViewById(R.id.et_username);
        et_city = (EditText) findViewById(R.id.et_city);
        btn_return = (Button) findViewById(R.id.btn_return);
        btn_next = (Button) findViewById(R.id.btn_next);
        tv_pair = (TextView) findViewById(R.id.tv_pair);
        ll_avatar = (LinearLayout) findViewById(R.id.ll_avatar);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        btn_male = (Button) findViewById(R.id.btn_male);
        btn_female = (Button) findViewById(R.id.btn_female);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        tv_weight = (TextView) findViewById(R.id.tv_weight);
        tv_height = (TextView) findViewById(R.id.tv_height);
    }
    
    // GPS定位
    LocationManager locationManager;
    
    // 打开系统的GPS设置界面
    private void openGPSSettings() {
        
        // Starts location work at once when the GPS provider is on; otherwise shows a toast and
        // opens the system location settings with request code 0, and onActivityResult rechecks
        // GPS on return before calling doWork.
        LocationManager alm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        
        if (alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            
            doWork();
            
            return;
        }
        
        Toast.makeText(this, "请开启GPS！", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, 0); // 此为设置完成后返回到获取界面
    }
    
    // 执行其它的任务逻辑
    private void doWork() {
        // 1. 获取位置管理器
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        // 2. 获取上次的位置，一般第一次运行，此值为null
        Location location = null;
        
        // 3. 按条件选出最合适的位置提供器
        Criteria criteria = new Criteria();
        // Asks for a fine-accuracy, low-power provider that needs no altitude, bearing or cost;
        // getBestProvider with true considers only enabled providers.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        
        String provider = locationManager.getBestProvider(criteria, true);
        // 查询上次获取到的地址信息
        location = locationManager.getLastKnownLocation(provider);
        
        // A missing last fix only changes the hint; the field is filled later when the listener
        // gets a fix, every 5000 ms or after 500 m of movement.
        if (location == null) {
            et_city.setHint("无法获取地理信息");
        }
        // 绑定监听，有4个参数
        // 参数1，设备：有GPS_PROVIDER和NETWORK_PROVIDER两种
        // 参数2，位置信息更新周期，单位毫秒
        // 参数3，位置变化最小距离：当位置距离变化超过此值时，将更新位置信息
        // 参数4，监听
        
        // 5秒更新一次，或最小位移变化超过500米更新一次
        locationManager.requestLocationUpdates(provider, 5000, 500, locationListener);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the updates registered in doWork; locationManager stays null when doWork never
        // ran, as when GPS was left off.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }
    
    /**
     * 位置监听
     */
    private LocationListener locationListener = new LocationListener() {
        
        /**
         * 位置信息变化时触发
         */
        public void onLocationChanged(Location location) {
            // Logs each fix's time, longitude, latitude and altitude, then reverse-geocodes it
            // into the city field.
            Log.i(TAG, "时间：" + location.getTime());
            Log.i(TAG, "经度：" + location.getLongitude());
            Log.i(TAG, "纬度：" + location.getLatitude());
            Log.i(TAG, "海拔：" + location.getAltitude());
            
            updateTxtCityContent(location);// 用来更新位置的方法
        }
        
        /**
         * GPS状态变化时触发
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Only logs the provider status; status values other than these three are ignored.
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
        
        /**
         * GPS开启时触发
         */
        public void onProviderEnabled(String provider) {
            // When a provider is switched on, its last known fix, possibly null, is used to update
            // the city right away.
            Location location = locationManager.getLastKnownLocation(provider);
            
            updateTxtCityContent(location);// 用来更新位置的方法
        }
        
        public void onProviderDisabled(String provider) {
            // Passing null makes updateTxtCityContent return at once, so the last city text stays.
            updateTxtCityContent(null);
        }
        
    };
    
    /**
     * 翻译地址
     */
    void updateTxtCityContent(Location location) {
        // A null fix or a failed lookup leaves et_city, city and addressDetail unchanged. At most
        // one result is requested; its locality fills both the field and city, and its first
        // address line becomes addressDetail.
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
        if (addresses != null && addresses.size() > 0) {
            et_city.setText(addresses.get(0).getLocality());
            city = addresses.get(0).getLocality();
            addressDetail = addresses.get(0).getAddressLine(0);
        }
    }
    
    /**
     * Checks fields in a fixed order (nickname, birthday, weight, height, city, paired device) and
     * toasts the first one missing, returning false. It returns true only when all are set and the
     * logged-in user info on app has a non-empty peripheral device name; the local tag field is
     * not tested here.
     */
    public boolean checkInput() {
        boolean result = false;
        
        if (TextUtils.isEmpty(nickname)) {
            Util.toastInfo(this, getResources().getString(R.string.reg_nickname) + getResources().getString(R.string.not_write));
            return result;
        }
        
        if (TextUtils.isEmpty(time)) {
            Util.toastInfo(this, getResources().getString(R.string.reg_birthday) + getResources().getString(R.string.not_choice));
            return result;
        }
        
        if (TextUtils.isEmpty(weight)) {
            Util.toastInfo(this, getResources().getString(R.string.reg_weigth) + getResources().getString(R.string.not_choice));
            return result;
        }
        
        if (TextUtils.isEmpty(height)) {
            Util.toastInfo(this, getResources().getString(R.string.reg_height) + getResources().getString(R.string.not_choice));
            return result;
        }
        
        if (TextUtils.isEmpty(city)) {
            Util.toastInfo(this, getResources().getString(R.string.reg_city) + getResources().getString(R.string.not_write));
            return result;
        }
        
        // 扩展后的跟随设备存在
        String devcieName = app.loginUserInfo.getUserPeripheralDevice();
        if (devcieName != null && devcieName.length() > 0) {
            result = true;
            return result;
        } else {
            Util.toastInfo(this, getResources().getString(R.string.reg_pairbottle_info) + getResources().getString(R.string.not_choice));
            return result;
        }
        
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.tv_pair:
                //获取输入的昵称
                nickname = et_username.getText().toString().trim();
                
                // The nickname must be entered before pairing; it is saved under "NickName" in
                // shared preferences before the device screen opens with "from" set to "register".
                if (TextUtils.isEmpty(nickname)) {
                    Util.toastInfo(this, getResources().getString(R.string.reg_nickname) + getResources().getString(R.string.not_write));
                    break;
                }
                
                SharedPreferences spf = app.spf;
                Editor e = spf.edit();
                e.putString("NickName", nickname);
                // commit writes synchronously, so the value is stored before DeviceInfoActivity
                // starts.
                e.commit();
                
                /**
                 * 跳转到跟随设备选择页面
                 */
                Intent intent = new Intent(this, DeviceInfoActivity.class);
                intent.putExtra("from", "register");
                startActivityForResult(intent, TO_DEVICE);
                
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
                /**
                 * 跳转到头像选择页面
                 */
                Intent photointent = new Intent(this, PhotoSelectDialog.class);
                // The chooser returns its choice as a result code, handled at the end of
                // onActivityResult.
                startActivityForResult(photointent, REQUEST_CODE);
                break;
            case R.id.btn_male:
                // 当前为女孩，改为男孩
                if (!is_boy) {
                    // 点击中 状态
                    btn_male.setBackgroundResource(R.drawable.boy_choice);
                    btn_female.setBackgroundResource(R.drawable.girl);
                    is_boy = true;
                }
                break;
            case R.id.btn_female:
                // 当前为男孩，改为女孩
                if (is_boy) {
                    btn_male.setBackgroundResource(R.drawable.boy);
                    btn_female.setBackgroundResource(R.drawable.girl_choice);
                    is_boy = false;
                }
                break;
            case R.id.btn_next:
                // All form values are re-read here, so city becomes the field's current text, and
                // a manual edit wins over the geocoded value.
                nickname = et_username.getText().toString().trim();
                
                String gender = "";
                // Male is sent as Gender "2" and female as "1".
                if (is_boy) {
                    gender = "2";
                } else {
                    gender = "1";
                }
                
                time = tv_birthday.getText().toString().trim();
                weight = tv_weight.getText().toString().trim();
                height = tv_height.getText().toString().trim();
                
                city = et_city.getText().toString().trim();
                // The pairing tag comes from the view tag set in onActivityResult after a device
                // is chosen.
                tag = tv_pair.getTag().toString();
                
                if (checkInput()) {
                    //同步注册并登录
                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    // Password is the MD5 of the plain password from step one; the signature
                    // passed to addUser is the MD5 of the user name joined with Contst.md5Key.
                    dataMap.put("UserName", userInfo.getUserName());
                    dataMap.put("Password", MD5Util.MD5(userInfo.getPassword()));
                    dataMap.put("NickName", nickname);
                    dataMap.put("Address", city);
                    dataMap.put("AddressDetail", addressDetail);
                    dataMap.put("FINDPASS", "test");
                    dataMap.put("Email", userInfo.getEmail());
                    String imgByte = "";
                    // Without a cropped photo the Img field is the literal "img" and imgByte stays
                    // empty; with one, Img is a timestamped .jpg name and the bitmap is sent
                    // separately as Base64.
                    if (photo == null) {
                        dataMap.put("Img", "img");
                    } else {
                        dataMap.put("Img", DateConvertUtil.getCurrentMiTime() + ".jpg");
                        imgByte = Base64Util.getBitmapStrBase64(photo);
                    }
                    
                    // Strips the picker's unit: "12.5kg" becomes "12.5". Height keeps its suffix,
                    // so "80cm" is sent as shown.
                    weight = weight.replace("kg", "");
                    
                    dataMap.put("Gender", gender);
                    // Age is whatever DateConvertUtil.getMonth derives from the birthday string;
                    // the birthday itself is sent in its displayed year-month-day form.
                    dataMap.put("Age", DateConvertUtil.getMonth(time) + "");
                    dataMap.put("Birthday", time);
                    dataMap.put("weight", weight);
                    dataMap.put("BabyHeight", height);
                    dataMap.put("Flag", "1");
                    dataMap.put("Type", "1");
                    dataMap.put("HardID", tag);
                    dataMap.put("HardName", "-1");
                    dataMap.put("MobileID", DeviceUtil.getDeviceId(this));
                    dataMap.put("PlayType", "0");
                    String data = JsonUtil.returnData(dataMap);
                    UserAPI api = new UserAPI();
                    // The serialized map is posted with the ADD_USER flag, and the reply is
                    // handled in refresh under that flag.
                    api.addUser(imgByte, data, MD5Util.MD5(userInfo.getUserName() + Contst.md5Key), this, ADD_USER);
                    
                }
                
                break;
        
        }
        
    }
    
    @Override
    public void refresh(Object... param) {
        super.refresh(param);
        // param[0] is the request flag and param[1] the raw response text; only a String response
        // is parsed.
        int falg = (Integer) param[0];
        String data = "";
        switch (falg) {
            case ADD_USER:
                if (param.length > 0 && param[1] != null && param[1] instanceof String) {
                    data = param[1] + "";
                    try {
                        JSONObject mainObj = new JSONObject(data);
                        // An empty or absent "res" means success; a non-empty value is the
                        // server's message and is shown as a toast.
                        String res = mainObj.optString("res");
                        if (TextUtils.isEmpty(res)) {
                            UserInfo user = new UserInfo();
                            // optString returns an empty string for any missing key, so absent
                            // fields are stored as empty strings instead of raising an error.
                            user.setUserID(mainObj.optString("UserID"));
                            user.setUserName(mainObj.optString("UserName"));
                            user.setNickName(mainObj.optString("NickName"));
                            user.setAddress(mainObj.optString("Address"));
                            // The saved profile keeps no plain password: Password is blank and
                            // md5pwd is the hash of the password from step one.
                            user.setPassword("");
                            user.setMd5Pwd(MD5Util.MD5(userInfo.getPassword()));
                            user.setFINDPASS(mainObj.optString("FINDPASS"));
                            user.setEmail(mainObj.optString("Email"));
                            user.setImg(mainObj.optString("Img"));
                            user.setImgByte(mainObj.optString("ImgByte"));
                            user.setGender(mainObj.optString("Gender"));
                            user.setAge(mainObj.optString("Age"));
                            user.setWeight(mainObj.optString("weight"));
                            user.setHeight(mainObj.optString("BabyHeight"));
                            user.setAddressDetail(mainObj.optString("AddressDetail"));
                            user.setFlag(mainObj.optString("Flag"));
                            user.setType(mainObj.optString("Type"));
                            user.setHardID(mainObj.optString("HardID"));
                            user.setHardName(mainObj.optString("HardName"));
                            user.setMobileID(mainObj.optString("MobileID"));
                            user.setADDTime(mainObj.optString("ADDTime"));
                            user.setPlayType(mainObj.optString("PlayType"));
                            user.setIs_remeberPwd(true);
                            user.setBirthday((mainObj.optString("Birthday")));
                            
                            // Every profile field is written to shared preferences with the
                            // remember-password flag on, and commit finishes before the next
                            // screen starts.
                            SharedPreferences spf = app.spf;
                            Editor e = spf.edit();
                            e.putString("UserID", user.getUserID());
                            e.putString("UserName", user.getUserName());
                            e.putString("NickName", user.getNickName());
                            e.putString("Address", user.getAddress());
                            e.putString("Password", user.getPassword());
                            e.putString("md5pwd", user.getMd5Pwd());
                            e.putString("FINDPASS", user.getFINDPASS());
                            e.putString("Email", user.getEmail());
                            e.putString("Img", user.getImg());
                            e.putString("ImgByte", user.getImgByte());
                            e.putString("Gender", user.getGender());
                            e.putString("Age", user.getAge());
                            
                            e.putString("Weight", user.getWeight());
                            e.putString("Height", user.getHeight());
                            e.putString("AddressDetail", user.getAddressDetail());
                            e.putString("Flag", user.getFlag());
                            e.putString("Type", user.getType());
                            e.putString("HardID", user.getHardID());
                            e.putString("HardName", user.getHardName());
                            e.putString("MobileID", user.getMobileID());
                            e.putString("ADDTime", user.getADDTime());
                            e.putString("PlayType", user.getPlayType());
                            e.putBoolean("remeberPwdFlag", true);
                            e.putString("Birthday", user.getBirthday());
                            e.commit();
                            Intent indexIntent = new Intent(RegisterTwoActivity.this, RegisterThreeActivity.class);
                            startActivity(indexIntent);
                            
                        } else {
                            Util.toastInfo(RegisterTwoActivity.this, res + "");
                        }
                    } catch (Exception e) {
                        // Any exception from parsing lands here, including malformed JSON, and is
                        // shown with the generic server error text.
                        Util.toastInfo(RegisterTwoActivity.this, getResources().getString(R.string.net_server_exception_hint));
                        
                    }
                }
                break;
            default:
                break;
        }
    }
    
    public void showWeightDialog() {
        // Builds 59 half-kilogram steps: i=0 gives "1.0kg", i=1 "1.5kg", up to i=58 giving 1.0 +
        // 29.0 = "30.0kg".
        final String[] str = new String[59];
        for (int i = 0; i < 59; i++) {
            str[i] = (1.0 + 0.5 * i) + "kg";
        }
        
        new AlertDialog.Builder(this).setItems(str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index, so it maps straight back into str.
                tv_weight.setText(str[which]);
            }
        }).setNegativeButton(getResources().getString(R.string.dialog_cancel), null).show();
    }
    
    public void showHeightDialog() {
        // Lists 150 heights from 10cm to 159cm; the index is offset by 10, so i=10 fills str[0]
        // with "10cm" and i=159 fills str[149].
        final String[] str = new String[150];
        for (int i = 10; i < 160; i++) {
            str[i - 10] = i + "cm";
        }
        
        new AlertDialog.Builder(this).setItems(str, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                tv_height.setText(str[which]);
            }
        }).setNegativeButton(getResources().getString(R.string.dialog_cancel), null).show();
    }
    
    protected void showDateDialog() {
        // The picker opens on the current date.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so picking the third month on day 5 of year Y shows
                // "Y-3-5"; no zero padding is added.
                tv_birthday.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + "");
            }
        };
        DatePickerDialog datePickerDialog =
            new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }
    
    /**
     * Cropped avatar bitmap set in getImageToView; null means no avatar, which changes the Img
     * field sent at registration.
     */
    Bitmap photo = null;
    
    private void getPhotoFromAlum() {
        Intent intent = new Intent();
        // Opens a picker over external media images; the chosen URI returns under
        // IMAGE_REQUEST_CODE.
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(intent, ""),
            IMAGE_REQUEST_CODE);
    }
    
    private void getPhotoByCamere() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断存储卡是否可以用，可用进行存储
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // An output file is set only when external storage is mounted: the folder is created
            // if needed and the name is timestamped in milliseconds. Without storage the camera
            // gets no EXTRA_OUTPUT.
            File fileDir = new File(app.avatorpath);
            if (!fileDir.exists()) {
                fileDir.mkdirs();// 创建文件夹
            }
            photographpath = app.avatorpath + "qmimage" + new Date().getTime() + ".jpg";
            // Also kept on app so onActivityResult can recover the path if this field is empty on
            // return.
            app.photographpath = photographpath;
            // 指定调用相机拍照后照片的储存路径
            intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(photographpath)));
        }
        startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
    }
    
    /**
     * 调用系统裁剪，输出 320x320 的图片
     */
    public void startPhotoZoom(Uri uri) {
        // Uses the crop action with a 1:1 ratio and 320x320 output; with return-data the cropped
        // bitmap comes back in the result's "data" extra, which getImageToView reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        
        // return-data=true 时裁剪结果直接放在返回的 Intent 中
        intent.putExtra("return-data", true);
        
        startActivityForResult(intent, RESULT_REQUEST_CODE);
    }
    
    /**
     * 取出裁剪结果并显示为圆形头像
     */
    private void getImageToView(Intent data) {
        // Keeps the square cropped bitmap in photo for upload and shows a circular copy built by
        // ImageUtil at size 320.
        Bundle extras = data.getExtras();
        if (extras != null) {
            photo = extras.getParcelable("data");
            iv_avatar.setImageBitmap(ImageUtil.createCircleImage(photo, 320));
            
        }
    }
    
    /**
     * all image handle
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从定位设置返回
        if (requestCode == 0 && ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            doWork();
        }
        // 绑定设备返回
        if (requestCode == TO_DEVICE && resultCode == RESULT_OK) {
            // The chosen device's name becomes tv_pair's tag, where btn_next reads it as HardID.
            DeviceInfo deviceInfo = (DeviceInfo) data.getSerializableExtra("deviceinfo");
            tag = deviceInfo.getName();
            tv_pair.setTag(tag);
            
        }
        
        /**
         * If the user comes back but does not take a picture, do not process
         */
        if (resultCode != 0) {
            // 获得contentResolver解析者
            ContentResolver resolver = getContentResolver();
            // 判断存储卡状态
            String state = Environment.getExternalStorageState();
            // Result code 0 is RESULT_CANCELED, so a cancelled pick, shot or crop skips this
            // switch.
            switch (requestCode) {
                case IMAGE_REQUEST_CODE:// 相册选择
                    try {
                        // The picked image goes to the crop screen first; then its file path is
                        // looked up through the DATA column and passed, with a new timestamped
                        // target path and the avatar folder, to ImageUtil.getimage. Any failure
                        // here is only logged.
                        Uri originalUri = data.getData(); // 获得图片的uri
                        startPhotoZoom(originalUri);
                        // 将uri图片变为bitmap类型
                        MediaStore.Images.Media.getBitmap(resolver, originalUri);
                        String[] proj = {
                            MediaStore.Images.Media.DATA
                        };// 这个参数代表返回一个绝对路径列?
                        Cursor cursor = managedQuery(originalUri, proj, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        // Zero will find the position of the file path
                        String path = cursor.getString(column_index);
                        sheariamgepath =
                            app.avatorpath + "qmimage" + new Date().getTime() + ".jpg";
                        app.sheariamgepath = sheariamgepath;
                        ImageUtil.getimage(path, sheariamgepath, app.avatorpath);
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case CAMERA_REQUEST_CODE:// 拍照
                    if (state.equals(Environment.MEDIA_MOUNTED)) {
                        File fileDir = new File(app.avatorpath);
                        if (!fileDir.exists()) {
                            fileDir.mkdirs();
                        }
                        // If the field is empty on return, as after this activity is recreated
                        // while the camera runs, the copy saved on app is used.
                        if ("".equals(photographpath)) {
                            photographpath = app.photographpath;
                        }
                        
                        Uri phototUri = Uri.fromFile(new File(photographpath));
                        // The photo file is sent to crop, and its path passed to
                        // ImageUtil.getimage with a fresh target path, as in the album case.
                        startPhotoZoom(phototUri);
                        
                        sheariamgepath =
                            app.avatorpath + "qmimage" + new Date().getTime() + ".jpg";
                        
                        app.sheariamgepath = sheariamgepath;
                        ImageUtil.getimage(photographpath, sheariamgepath, app.avatorpath);
                    }
                    break;
                case RESULT_REQUEST_CODE:
                    // Crop output needs an intent carrying the bitmap, and storage must be mounted
                    // as in the other branches.
                    if (data != null && state.equals(Environment.MEDIA_MOUNTED)) {
                        getImageToView(data);
                    }
                    break;
                
            }
        }
        
        // PhotoSelectDialog reports the chosen source through the result code; camera and album
        // start the next step of the chain, and cancel does nothing.
        if (resultCode == PhotoSelectDialog.CAMERA_CODE) {
            getPhotoByCamere();
            
        } else if (resultCode == PhotoSelectDialog.ALBUM_CODE) {
            getPhotoFromAlum();
            
        } else if (resultCode == PhotoSelectDialog.CANCEL_CODE) {
            
        }
    }
    
}
