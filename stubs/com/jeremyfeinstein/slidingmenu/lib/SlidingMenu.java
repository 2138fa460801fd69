package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Small replacement for the SlidingMenu library, which no registry serves: a plain layout that
 * holds the menu behind the window's content, shows or hides it, and calls the open and close
 * listeners. It does not slide by touch or animate.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_WINDOW = 0;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private final View shadow;
	private boolean menuShowing = false;
	private int behindOffset = 0;
	private OnOpenedListener openedListener;
	private OnClosedListener closedListener;

	public SlidingMenu(Activity activity) {
		super(activity);
		behind = new FrameLayout(activity);
		above = new FrameLayout(activity);
		shadow = new View(activity);
		behind.setVisibility(INVISIBLE);
		shadow.setVisibility(GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(shadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Moves the window's content above the menu and puts this layout in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		above.addView(content);
		decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	// setMode, setTouchModeAbove, setBehindScrollScale, setFadeEnabled and setFadeDegree change nothing
	// here: the menu is on the left only, and it neither drags, scrolls nor fades.
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setShadowWidthRes(int resId) {
		shadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
	}

	public void setBehindScrollScale(float scale) {
	}

	/**
	 * How much of the content stays in sight while the menu shows.
	 */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		behind.setPadding(0, 0, behindOffset, 0);
	}

	public void setFadeEnabled(boolean enabled) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		openedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		closedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		setMenuShowing(!menuShowing);
	}

	public void showContent() {
		setMenuShowing(false);
	}

	private void setMenuShowing(boolean show) {
		if (show == menuShowing) {
			return;
		}
		menuShowing = show;
		int menuWidth = show ? Math.max(getWidth() - behindOffset, 0) : 0;
		behind.setVisibility(show ? VISIBLE : INVISIBLE);
		above.setTranslationX(menuWidth);
		shadow.setVisibility(show ? VISIBLE : GONE);
		shadow.setTranslationX(menuWidth - shadow.getLayoutParams().width);
		if (show && openedListener != null) {
			openedListener.onOpened();
		} else if (!show && closedListener != null) {
			closedListener.onClosed();
		}
	}
}
