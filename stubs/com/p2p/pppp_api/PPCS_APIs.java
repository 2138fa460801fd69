package com.p2p.pppp_api;

/**
 * Plain stand-in for the P2P SDK: only its version call is used.
 */
public class PPCS_APIs {

	/**
	 * This stand-in's version, 1.0.0.0, packed one byte a part as the SDK packs its own.
	 */
	private static final int VERSION = 0x01000000;

	public static int PPCS_GetAPIVersion() {
		return VERSION;
	}
}
