package com.echosoft.gcd10000.core.device;

import android.util.Log;

/**
 * Plain stand-in for the camera SDK's decoder and player: it logs each frame it is handed (tag
 * P2PNewDevProtocol) and decodes or plays nothing.
 */
public class P2PNewDevProtocol {

	private static final String TAG = "P2PNewDevProtocol";
	private static P2PNewDevProtocol instance;

	public static synchronized P2PNewDevProtocol getInstance() {
		if (instance == null) {
			instance = new P2PNewDevProtocol();
		}
		return instance;
	}

	/**
	 * A video frame.
	 */
	public void a(byte[] buf, int length, int type, int isIFrame, int w, int h, int frameRate, int hStream, int time) {
		Log.i(TAG, "video length=" + length + " handle=" + hStream);
	}

	/**
	 * An audio frame.
	 */
	public void a(byte[] buf, int length, int hStream) {
		Log.i(TAG, "audio length=" + length + " handle=" + hStream);
	}

	/**
	 * A talk (voice) packet.
	 */
	public void b(byte[] buf, int length, int h) {
		Log.i(TAG, "talk length=" + length + " handle=" + h);
	}
}
