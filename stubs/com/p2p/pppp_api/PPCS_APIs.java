package com.p2p.pppp_api;

/**
 * Plain stand-in for the P2P SDK: only its version call is used.
 */
public class PPCS_APIs {

	/**
	 * This stand-in's own version number.
	 */
	private static final int VERSION = 0x01000000;

	public static int PPCS_GetAPIVersion() {
		return VERSION;
	}
}
