/*
 * Holds one statistics row entirely as strings, set through setters and read back through the
 * getters. Being Serializable, a row can go through Java object streams such as
 * FileUtils.saveDataToCache.
 */
package com.solleno.ihotku.entity;

import java.io.Serializable;

/**
 * Serializable record of one day (week statistics) or one week (month statistics).
 */
public class MonthInfo implements Serializable {
	/**
	 * A stream written under a different id fails in readObject, so changing this makes earlier
	 * saved rows unreadable.
	 */
	private static final long serialVersionUID = 2169340727039651853L;
	private String CLWTD;
	private String UserID;
	private String Week;
	private String WeekNum;
	/**
	 * Dates stay as the text given; nothing here checks their format or that StartDate comes
	 * before EndDate.
	 */
	private String ThisDate;
	private String StartDate;
	private String EndDate;
	/**
	 * Totals are text, so a caller that sums or plots them must parse them, and a null or
	 * non-numeric value passes through unchanged.
	 */
	private String PlayTotal;
	private String FeedValue;
	private String AddTime;

	public void setCLWTD(String cLWTD) {
		CLWTD = cLWTD;
	}

	public void setUserID(String userID) {
		UserID = userID;
	}

	public String getWeek() {
		return Week;
	}

	public void setWeek(String week) {
		Week = week;
	}

	public void setWeekNum(String weekNum) {
		WeekNum = weekNum;
	}

	public void setThisDate(String thisDate) {
		ThisDate = thisDate;
	}

	public String getStartDate() {
		return StartDate;
	}

	public void setStartDate(String startDate) {
		StartDate = startDate;
	}

	public String getEndDate() {
		return EndDate;
	}

	public void setEndDate(String endDate) {
		EndDate = endDate;
	}

	public String getPlayTotal() {
		return PlayTotal;
	}

	public void setPlayTotal(String playTotal) {
		PlayTotal = playTotal;
	}

	public String getFeedValue() {
		return FeedValue;
	}

	public void setFeedValue(String feedValue) {
		FeedValue = feedValue;
	}

	public void setAddTime(String addTime) {
		AddTime = addTime;
	}
}
