package com.velleno.lorax.model.xmlconfig;

import java.io.Serializable;

/**
 * The camera's alarm sound settings (/System/AudioAlarmConfig).
 */
public class ALARM_AUDIO implements Serializable {

	/**
	 * alarm, dog or custom.
	 */
	public String Type;
	/**
	 * How long the sound plays, in seconds.
	 */
	public String Delay;
}
