/*
 * Serializable holder for app update fields, set and read through plain getter and setter pairs
 * with no validation.
 */
package com.solleno.ihotku.entity;

import java.io.Serializable;

public class UpdateAppInfo implements Serializable {
	private static final long serialVersionUID = 2169340727039651850L;
	private String version;
	/**
	 * A primitive int, so an unset number reads as 0.
	 */
	private int VersionNum;
	private String URL;
	private String beizhu;
	/**
	 * Held as a String, so callers compare its text rather than test a boolean.
	 */
	private String IsUpdate;


	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersionNum() {
		return VersionNum;
	}

	public void setVersionNum(int versionNum) {
		VersionNum = versionNum;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String uRL) {
		URL = uRL;
	}

	public String getBeizhu() {
		return beizhu;
	}

	public void setBeizhu(String beizhu) {
		this.beizhu = beizhu;
	}

	public String getIsUpdate() {
		return IsUpdate;
	}

	public void setIsUpdate(String isUpdate) {
		IsUpdate = isUpdate;
	}
}
