package com.solleno.ihotku.entity;

import java.io.Serializable;

/**
 * Serializable record of a bottle: one found by a scan, or the one bound to the user.
 */
public class DeviceInfo implements Serializable {
	/**
	 * Fixed so serialized copies stay readable across compatible changes to this class; changing
	 * it makes every earlier saved copy fail to deserialize.
	 */
	private static final long serialVersionUID = 2169340727039651855L;
	private String Address;
	private String Name;
	private String Type;
	private boolean Is_choice;

	public DeviceInfo() {
	}

	public DeviceInfo(String address, String name, String type, boolean is_choice) {
		Address = address;
		Name = name;
		Type = type;
		Is_choice = is_choice;
	}

	public String getAddress() {
		return Address;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public boolean isIs_choice() {
		return Is_choice;
	}

	public void setIs_choice(boolean is_choice) {
		Is_choice = is_choice;
	}
}
