package com.velleno.lorax.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.velleno.lorax.R;

/**
 * A bar that fills while a recording runs, full at the 16 seconds after which it stops.
 */
public class RecordAudioView extends View {

	private static final long MAX_MILLIS = 16 * 1000;

	private final Paint paint = new Paint();
	private long startTime;
	private boolean recording = false;
	private float progress = 0;

	public RecordAudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(getResources().getColor(R.color.notice_red));
	}

	public void start() {
		startTime = SystemClock.uptimeMillis();
		progress = 0;
		recording = true;
		invalidate();
	}

	public void stop() {
		recording = false;
		invalidate();
	}

	public void resetProgress() {
		progress = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (recording) {
			progress = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) MAX_MILLIS);
			postInvalidateOnAnimation();
		}
		canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
	}
}
