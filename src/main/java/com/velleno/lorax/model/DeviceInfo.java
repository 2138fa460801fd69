package com.velleno.lorax.model;

/**
 * A camera of the account's device list.
 */
public class DeviceInfo {

	private String did;
	private String nickName;
	/**
	 * 1 when the device is online.
	 */
	private int status;
	private int channelSize;

	/**
	 * Whether the device's details can be used; true for a new device.
	 */
	public boolean bIsValid = true;
	/**
	 * Set when the push subscription has to be made again.
	 */
	public boolean needReSub = false;
	public String subKey = "";

	public DeviceInfo(String did, String nickName, int status, int channelSize) {
		this.did = did;
		this.nickName = nickName;
		this.status = status;
		this.channelSize = channelSize;
	}

	public String getDid() {
		return did;
	}

	public String getNickName() {
		return nickName;
	}

	public int getStatus() {
		return status;
	}

	public int getChannelSize() {
		return channelSize;
	}
}
