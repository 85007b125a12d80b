/*
 * Carries the user's profile, the baby's measurements, the bound device and login preferences,
 * with a getter and setter per field and no logic of its own. Age, Weight and Height stay text, so
 * a value such as "52cm" keeps its unit and nothing is parsed or checked. Being Serializable, the
 * whole record can go through FileUtils.saveDataToCache and come back from getDataFromCache.
 */
package com.solleno.ihotku.entity;

import java.io.Serializable;

/**
 * Serializable record of the logged-in user, as the server returns it and app.spf keeps it.
 */
public class UserInfo implements Serializable {
	/**
	 * Readers reject a stream written under another id, so changing it makes previously saved
	 * records unreadable.
	 */
	private static final long serialVersionUID = 2169340727039651851L;
	private String UserID;
	private String UserName;
	private String NickName;
	private String Address;
	/**
	 * Password and Md5Pwd are separate fields; nothing here keeps them in step, so setting one
	 * leaves the other as it was.
	 */
	private String Password;
	private String FINDPASS;
	private String Email;
	private String Img;
	/**
	 * Despite the name this is text: Base64Util.getBitmapStrBase64 produces this form, a JPEG
	 * encoded as Base64 without line breaks.
	 */
	private String ImgByte;
	private String Gender;
	private String Age;
	private String Weight;
	private String AddressDetail;
	private String Height;
	private String Flag;
	private String Type;
	/**
	 * HardID and HardName are plain strings with no check of format or of agreement with the
	 * peripheral fields below.
	 */
	private String HardID;
	private String HardName;
	private String MobileID;
	private String ADDTime;
	private String PlayType;
	private String Md5Pwd;
	/**
	 * Only these two fields are not strings; on a new instance both start as false.
	 */
	private boolean Is_remeberPwd;
	private boolean Hand_exist;
	/**
	 * Kept as the text given; Host sends it without zero padding on month and day, so unlike
	 * PlanInfo.Time it cannot be ordered by comparing strings.
	 */
	private String Birthday;
	private String UserPeripheralDevice;
	/**
	 * Any string is accepted; no address format is checked here.
	 */
	private String UserPeripheralDeviceMacAddr;

	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getNickName() {
		return NickName;
	}

	public void setNickName(String nickName) {
		NickName = nickName;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getFINDPASS() {
		return FINDPASS;
	}

	public void setFINDPASS(String fINDPASS) {
		FINDPASS = fINDPASS;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getImg() {
		return Img;
	}

	public void setImg(String img) {
		Img = img;
	}

	public String getImgByte() {
		return ImgByte;
	}

	public void setImgByte(String imgByte) {
		ImgByte = imgByte;
	}

	public String getGender() {
		return Gender;
	}

	public void setGender(String gender) {
		Gender = gender;
	}

	public String getAge() {
		return Age;
	}

	public void setAge(String age) {
		Age = age;
	}

	public String getWeight() {
		return Weight;
	}

	public void setWeight(String weight) {
		Weight = weight;
	}

	public String getAddressDetail() {
		return AddressDetail;
	}

	public void setAddressDetail(String addressDetail) {
		AddressDetail = addressDetail;
	}

	public String getHeight() {
		return Height;
	}

	public void setHeight(String height) {
		Height = height;
	}

	public String getFlag() {
		return Flag;
	}

	public void setFlag(String flag) {
		Flag = flag;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public String getHardID() {
		return HardID;
	}

	public void setHardID(String hardID) {
		HardID = hardID;
	}

	public String getHardName() {
		return HardName;
	}

	public void setHardName(String hardName) {
		HardName = hardName;
	}

	public String getMobileID() {
		return MobileID;
	}

	public void setMobileID(String mobileID) {
		MobileID = mobileID;
	}

	public String getADDTime() {
		return ADDTime;
	}

	public void setADDTime(String aDDTime) {
		ADDTime = aDDTime;
	}

	public String getPlayType() {
		return PlayType;
	}

	public void setPlayType(String playType) {
		PlayType = playType;
	}

	public String getMd5Pwd() {
		return Md5Pwd;
	}

	public void setMd5Pwd(String md5Pwd) {
		Md5Pwd = md5Pwd;
	}

	public boolean isIs_remeberPwd() {
		return Is_remeberPwd;
	}

	public void setIs_remeberPwd(boolean is_remeberPwd) {
		Is_remeberPwd = is_remeberPwd;
	}

	public boolean isHand_exist() {
		return Hand_exist;
	}

	public void setHand_exist(boolean hand_exist) {
		Hand_exist = hand_exist;
	}

	public String getBirthday() {
		return Birthday;
	}

	public void setBirthday(String birthday) {
		Birthday = birthday;
	}

	public String getUserPeripheralDevice() {
		return UserPeripheralDevice;
	}

	public void setUserPeripheralDevice(String userPeripheralDevice) {
		UserPeripheralDevice = userPeripheralDevice;
	}

	public String getUserPeripheralDeviceMacAddr() {
		return UserPeripheralDeviceMacAddr;
	}

	public void setUserPeripheralDeviceMacAddr(String userPeripheralDeviceMacAddr) {
		UserPeripheralDeviceMacAddr = userPeripheralDeviceMacAddr;
	}
}
