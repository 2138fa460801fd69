package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the Tasks API: a task that has already succeeded with its result.
 */
public class Task<TResult> {

	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	/**
	 * Hands the result to the listener on the main thread, unless the activity is gone by then.
	 */
	public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!activity.isDestroyed()) {
					listener.onSuccess(result);
				}
			}
		});
		return this;
	}
}
