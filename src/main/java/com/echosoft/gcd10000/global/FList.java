package com.echosoft.gcd10000.global;

import com.velleno.lorax.model.ChannelInfo;
import com.velleno.lorax.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's device list, shared by every screen.
 */
public class FList {

	private static FList instance;

	private final List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
	/**
	 * The channels shown on the live page.
	 */
	public final List<ChannelInfo> liveViewList = new ArrayList<ChannelInfo>();
	/**
	 * Set when a screen asks the device page to manage its devices.
	 */
	public boolean isDeviceManagement = false;

	public static synchronized FList getInstance() {
		if (instance == null) {
			instance = new FList();
		}
		return instance;
	}

	public List<DeviceInfo> list() {
		return deviceList;
	}

	public int size() {
		return deviceList.size();
	}

	public DeviceInfo get(int index) {
		return deviceList.get(index);
	}

	/**
	 * The device with this did, or null when the list has none.
	 */
	public DeviceInfo getDeviceInfoById(String did) {
		for (DeviceInfo info : deviceList) {
			if (info.getDid().equals(did)) {
				return info;
			}
		}
		return null;
	}

	public void clearLiveViews() {
		liveViewList.clear();
	}

	public void setDeviceManagement(boolean isDeviceManagement) {
		this.isDeviceManagement = isDeviceManagement;
	}
}
