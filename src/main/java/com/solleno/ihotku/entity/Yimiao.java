/*
 * Holds one vaccine entry: name, description, dose number and dates as text, with age, pass state
 * and flag as ints that stay 0 until set.
 */
package com.solleno.ihotku.entity;

import java.io.Serializable;

/**
 * Serializable record of one vaccine of the vaccine plan.
 */
public class Yimiao implements Serializable {
	/**
	 * Readers reject a stream written under another id, so changing it makes previously saved
	 * entries unreadable.
	 */
	private static final long serialVersionUID = 2169340727039651852L;
	private String VaccineLog;
	private String Name;
	private String Des;
	/**
	 * Age is an int while Num and DelayTime are text; a missing age reads as 0, which cannot be
	 * told apart from a real 0.
	 */
	private int Age;
	private String Num;
	private String Date;
	private String DelayTime;
	private int IsPass;
	private int Flag;

	public String getVaccineLog() {
		return VaccineLog;
	}

	public void setVaccineLog(String vaccineLog) {
		VaccineLog = vaccineLog;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getDes() {
		return Des;
	}

	public void setDes(String des) {
		Des = des;
	}

	public int getAge() {
		return Age;
	}

	public void setAge(int age) {
		Age = age;
	}

	public String getNum() {
		return Num;
	}

	public void setNum(String num) {
		Num = num;
	}

	public void setDate(String date) {
		Date = date;
	}

	public String getDelayTime() {
		return DelayTime;
	}

	public void setDelayTime(String delayTime) {
		DelayTime = delayTime;
	}

	public int getIsPass() {
		return IsPass;
	}

	public void setIsPass(int isPass) {
		IsPass = isPass;
	}

	public int getFlag() {
		return Flag;
	}

	public void setFlag(int flag) {
		Flag = flag;
	}
}
