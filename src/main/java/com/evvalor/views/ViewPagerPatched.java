package com.evvalor.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, so a control on a page can take the drag.
 */
public class ViewPagerPatched extends ViewPager {

	private boolean enabled = true;

	public ViewPagerPatched(Context context) {
		super(context);
	}

	public ViewPagerPatched(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While disabled the pager takes neither a drag from a page's control nor a swipe of its
		// own.
		return enabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return enabled && super.onTouchEvent(event);
	}

	/**
	 * Swiping stays off until enable() is called.
	 */
	public void disable() {  enabled = false;  }

	public void enable() {  enabled = true;  }
}
