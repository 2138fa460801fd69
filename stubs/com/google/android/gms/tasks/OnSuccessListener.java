package com.google.android.gms.tasks;

/**
 * Plain stand-in for the Tasks API's success listener.
 */
public interface OnSuccessListener<TResult> {

	void onSuccess(TResult result);
}
