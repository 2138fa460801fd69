package com.velleno.lorax.model.xmlconfig;

/**
 * One entry of the camera's P2P list (/Network/P2PV2).
 */
public class P2PV2 {

	public String id;
	public String uuid;
	public String SubKey;
}
