package com.echosoft.gcd10000.core.global;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain stand-in for the camera SDK's command channel. There is no camera here: a command is
 * only logged (tag DevicesManage). A camera's reply reaches the app as the broadcast
 * com.echosoft.gcd10000.GET_SET_CONFIG_BY_HTTP with extras http and deviceId, which nothing here
 * sends.
 */
public class DevicesManage {

	private static final String TAG = "DevicesManage";
	private static DevicesManage instance;

	public ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

	public static synchronized DevicesManage getInstance() {
		if (instance == null) {
			instance = new DevicesManage();
		}
		return instance;
	}

	public void cmd902(String did, String request, String body) {
		Log.i(TAG, "cmd902 " + did + ": " + request + body);
	}

	public void cmd902(String did, String header, byte[] data) {
		Log.i(TAG, "cmd902 " + did + ": " + header + "<" + data.length + " bytes>");
	}
}
