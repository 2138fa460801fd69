package com.velleno.lorax.util.push;

/**
 * The push agent and token that the rest of the app reads.
 */
public class PushManagerV3 {

	private static PushManagerV3 instance;

	/**
	 * "DPS" or "FCM".
	 */
	public String gAG_Name = "";
	public String sub_token = "";

	public static synchronized PushManagerV3 getInstance() {
		if (instance == null) {
			instance = new PushManagerV3();
		}
		return instance;
	}
}
