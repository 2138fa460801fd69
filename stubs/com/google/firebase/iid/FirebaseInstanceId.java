package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * Plain stand-in for Firebase instance ids, which need a Firebase project and Google's servers:
 * the token is a random one, the same for the life of the process.
 */
public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private static final String TOKEN = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public Task<InstanceIdResult> getInstanceId() {
		return new Task<InstanceIdResult>(new InstanceIdResult(TOKEN));
	}
}
