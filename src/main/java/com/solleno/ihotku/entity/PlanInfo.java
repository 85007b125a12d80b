/*
 * Holds one feeding as strings plus an on/off boolean and a display state, and orders feedings by
 * their full Time text so a list of them can go straight to Collections.sort.
 */
package com.solleno.ihotku.entity;

import java.io.Serializable;

/**
 * Serializable record of one feeding of a nursing plan; plans sort by their time.
 */
public class PlanInfo implements Serializable, Comparable<PlanInfo> {
	private static final long serialVersionUID = 2169340727039651854L;
	/** "yyyy-MM-dd HH:mm:ss" */
	private String Time;
	/** "HH:mm:ss" */
	private String TimeHms;
	private String Ml;
	private String Type;
	/** "1" on, "0" off */
	private String Flag;
	private boolean Is_open;
	/** -1 done, 0 current, 1 upcoming */
	private int ImgType;

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}

	public String getTimeHms() {
		return TimeHms;
	}

	public void setTimeHms(String timeHms) {
		TimeHms = timeHms;
	}

	public String getMl() {
		return Ml;
	}

	public void setMl(String ml) {
		Ml = ml;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		Type = type;
	}

	public String getFlag() {
		return Flag;
	}

	public void setFlag(String flag) {
		Flag = flag;
	}

	public boolean isIs_open() {
		return Is_open;
	}

	public void setIs_open(boolean is_open) {
		Is_open = is_open;
	}

	public int getImgType() {
		return ImgType;
	}

	public void setImgType(int imgType) {
		ImgType = imgType;
	}

	@Override
	public int compareTo(PlanInfo another) {
		// String order matches time order only while both sides keep the fixed zero-padded
		// pattern: on one day "07:00:00" sorts before "12:00:00" because '0' < '1' at the first
		// hour digit. A null Time on either side throws NullPointerException.
		return Time.compareTo(another.Time);
	}
}
