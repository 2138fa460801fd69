package com.velleno.lorax.model.xmlconfig;

/**
 * The camera's motion detection settings (/Pictures/1/Motion).
 */
public class MOVE {

	public boolean enable;
	/**
	 * "true" when motion alarms are pushed.
	 */
	public String push;
}
