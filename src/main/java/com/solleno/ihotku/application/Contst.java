/*
 * Static settings shared across the app: the server endpoint and result field name, a key for MD5
 * signing, names of cached data files, a debug-log switch and intent extra keys for passing
 * images.
 */
package com.solleno.ihotku.application;

public final class Contst {
	public static String url="http://api.example/jsonapi.ashx";//接口地址
	public static String resultCode="stat";//结果码
	public static String md5Key="YOUR_MD5_KEY";//md5密钥
	public static String SCIENCE_FILE_NAME="science";//科学包预存文件
	public static String SELF_FILE_NAME="self";//自助科学包预存文件
	public static String YIMIAO_LIST_FILE_NAME="yimiao";//接种记录预存文件
	public static String YIMIAOED_FILE_NAME="yimiaoed";//接种已打预存文件
	
	public static boolean isDebugLog=true;//是否开启调试LOG
	public static class Extra {
		public static final String IMAGES = "IMAGES";
		public static final String IMAGE_POSITION = "IMAGE_POSITION";
	}
}
