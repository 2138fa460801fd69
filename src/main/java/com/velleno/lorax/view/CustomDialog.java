package com.velleno.lorax.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that shows the given layout.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int style, int layout) {
		super(context, style);
		setContentView(layout);
	}
}
