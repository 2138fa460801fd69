package com.echosoft.gcd10000.core.a;

import android.util.Log;

/**
 * Stand-in for the camera SDK's logger.
 */
public class a {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
