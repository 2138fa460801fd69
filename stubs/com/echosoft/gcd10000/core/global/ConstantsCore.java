package com.echosoft.gcd10000.core.global;

/**
 * Stand-in for the camera SDK's constants.
 */
public class ConstantsCore {

	/**
	 * The header a local recording file starts with; the raw H.264 frames follow it.
	 */
	public static final byte[] LOCAL_FILE_HEAD = {'E', 'C', 'H', 'O', 'R', 'E', 'C', '1'};
}
