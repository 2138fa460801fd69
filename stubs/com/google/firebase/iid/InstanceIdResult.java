package com.google.firebase.iid;

/**
 * Plain stand-in for Firebase's instance id result.
 */
public class InstanceIdResult {

	private final String token;

	public InstanceIdResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
