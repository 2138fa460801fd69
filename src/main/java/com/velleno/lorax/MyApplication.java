package com.velleno.lorax;

import android.app.Application;

public class MyApplication extends Application {

	/**
	 * The running application, for code that has no context of its own.
	 */
	public static MyApplication app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
	}
}
