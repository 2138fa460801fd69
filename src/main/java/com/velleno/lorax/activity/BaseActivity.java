package com.velleno.lorax.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Builds every screen in three steps: the content view, then its views, then their listeners.
 */
public abstract class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(savedInstanceState);
		setUpView();
		setUpListeners();
	}

	public abstract void setContentView(Bundle savedInstanceState);

	public abstract void setUpView();

	public abstract void setUpListeners();
}
