package com.solleno.ihotku.application;

/**
 * The bottle's GATT services and characteristics, as characteristic.getUuid().toString() gives them.
 */
public class BLEAttributes {
	/**
	 * These are the 16-bit UUIDs in their full 128-bit form, written in lowercase to match
	 * UUID.toString(), since the lookups compare strings.
	 */
	public static final String FFE0 = "0000ffe0-0000-1000-8000-00805f9b34fb";
	/** 喂养计划 */
	public static final String FFE1 = "0000ffe1-0000-1000-8000-00805f9b34fb";
	/** 连接速度 */
	public static final String FFE3 = "0000ffe3-0000-1000-8000-00805f9b34fb";
	public static final String FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb";
	/** 动作数据 */
	public static final String FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb";
	/** 零点校准 */
	public static final String FFF3 = "0000fff3-0000-1000-8000-00805f9b34fb";
	/** 电量 */
	public static final String FFD3 = "0000ffd3-0000-1000-8000-00805f9b34fb";
	/** TI OAD (over-the-air download) */
	public static final String FFC0_OAD_SERVICE_UUID = "f000ffc0-0451-4000-b000-000000000000";
	/**
	 * The OAD UUIDs use their own 128-bit base rather than the Bluetooth base, so they have no
	 * 16-bit form.
	 */
	public static final String FFC1_OAD_IMAGE_NOTIFY_UUID = "f000ffc1-0451-4000-b000-000000000000";
	public static final String FFC2_OAD_IMAGE_BLOCK_REQUEST_UUID = "f000ffc2-0451-4000-b000-000000000000";
	/** Client Characteristic Configuration descriptor, turns notifications on */
	public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
