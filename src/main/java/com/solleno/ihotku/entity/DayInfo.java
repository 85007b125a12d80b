/*
 * Serializable holder of eight String fields, each read and written only through its own getter
 * and setter pair, with no checks, conversion or defaults, so any field never set reads as null.
 */
package com.solleno.ihotku.entity;

import java.io.Serializable;

public class DayInfo implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class; UpdateAppInfo declares the same number.
	 */
	private static final long serialVersionUID = 2169340727039651850L;
	private String CountId;
	private String UserID;
	private String CountDate;
	private String PlayOrDrinkID;
	private String PlayOrDrinkValue;
	private String PlayOrDrinkTime;
	private String ADDTime;
	private String CountType;

	public String getCountId() {
		return CountId;
	}

	public void setCountId(String countId) {
		CountId = countId;
	}

	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public String getCountDate() {
		return CountDate;
	}

	public void setCountDate(String countDate) {
		CountDate = countDate;
	}

	public String getPlayOrDrinkID() {
		return PlayOrDrinkID;
	}

	public void setPlayOrDrinkID(String playOrDrinkID) {
		PlayOrDrinkID = playOrDrinkID;
	}

	public String getPlayOrDrinkValue() {
		return PlayOrDrinkValue;
	}

	public void setPlayOrDrinkValue(String playOrDrinkValue) {
		PlayOrDrinkValue = playOrDrinkValue;
	}

	public String getPlayOrDrinkTime() {
		return PlayOrDrinkTime;
	}

	public void setPlayOrDrinkTime(String playOrDrinkTime) {
		PlayOrDrinkTime = playOrDrinkTime;
	}

	public String getADDTime() {
		return ADDTime;
	}

	public void setADDTime(String aDDTime) {
		ADDTime = aDDTime;
	}

	public String getCountType() {
		return CountType;
	}

	public void setCountType(String countType) {
		CountType = countType;
	}
	
}
