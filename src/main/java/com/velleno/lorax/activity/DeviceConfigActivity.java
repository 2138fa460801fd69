package com.velleno.lorax.activity;

import android.app.Activity;

/**
 * Declared in the manifest and started by other screens; its own screen is not part of this code.
 */
public class DeviceConfigActivity extends Activity {
}
