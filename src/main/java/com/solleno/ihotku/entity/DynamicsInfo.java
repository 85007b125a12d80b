/*
 * Serializable holder of string fields plus one double, read and written only through plain getter
 * and setter pairs with no checks or conversion. Each field is independent, so callers fill
 * whichever they need.
 */
package com.solleno.ihotku.entity;

import java.io.Serializable;

public class DynamicsInfo implements Serializable {
	private static final long serialVersionUID = 3149428266987991226L;
	private String LogID;
	public String getLogID() {
		return LogID;
	}

	public void setLogID(String logID) {
		LogID = logID;
	}



	private String DrinkId;
	private String Flag;
	private String type;
	private String AddDate;
	private String beizhu;
	private String wendu;
	/**
	 * The only primitive field, so an unset value reads as 0.0 rather than null.
	 */
	private double rongliang;



	public String getShijian() {
		return shijian;
	}

	public void setShijian(String shijian) {
		this.shijian = shijian;
	}



	/**
	 * Declared below its accessors; field order in the source doesn't change how the getter and
	 * setter reach it.
	 */
	private String shijian;
	
	public double getRongliang() {
		return rongliang;
	}

	public void setRongliang(double rongliang) {
		this.rongliang = rongliang;
	}

	public String getWendu() {
		return wendu;
	}

	public void setWendu(String wendu) {
		this.wendu = wendu;
	}

	public String getBeizhu() {
		return beizhu;
	}

	public void setBeizhu(String beizhu) {
		this.beizhu = beizhu;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFlag() {
		return Flag;
	}

	public void setFlag(String flag) {
		Flag = flag;
	}

	public String getAddDate() {
		return AddDate;
	}

	public void setAddDate(String addDate) {
		AddDate = addDate;
	}

	public String getDrinkId() {
		return DrinkId;
	}

	public void setDrinkId(String drinkId) {
		DrinkId = drinkId;
	}
	
}
