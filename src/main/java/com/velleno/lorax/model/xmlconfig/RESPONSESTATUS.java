package com.velleno.lorax.model.xmlconfig;

/**
 * The camera's answer to a PUT request; statusCode "0" means it was accepted.
 */
public class RESPONSESTATUS {

	public String requestURL = "";
	public String statusCode = "";
}
