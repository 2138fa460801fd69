package com.dps.ppcs_api;

import java.util.UUID;

/**
 * Plain stand-in for the DPS push SDK: a token is a new random one, and nothing is registered.
 */
public class DPS_API {

	/**
	 * Writes a new token into buf, ended by a zero byte; 0 on success, -1 when buf is too small.
	 */
	public static int DPS_TokenAcquire(byte[] buf, int size) {
		byte[] token = UUID.randomUUID().toString().replace("-", "").getBytes();
		if (size <= token.length || buf.length < size) {
			return -1;
		}
		System.arraycopy(token, 0, buf, 0, token.length);
		buf[token.length] = 0;
		return 0;
	}

	public static int DPS_DeInitialize() {
		return 0;
	}
}
