/*
 * A ViewPager whose swiping can be turned off and whose gestures a CustomTouchEvent can claim at
 * touch-down.
 */
package com.lanmelor.movies.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可关闭滑动的 ViewPager
 */
public class MyViewPager extends ViewPager {
	private boolean canScroll = true;
	private CustomTouchEvent customTouchEvent;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanScroll(boolean canScroll) {
		this.canScroll = canScroll;
	}

	public void setCustomTouchEvent(CustomTouchEvent customTouchEvent) {
		this.customTouchEvent = customTouchEvent;
	}

	/**
	 * 预先准备的页面数
	 */
	public void setPrepareNumber(int number) {
		setOffscreenPageLimit(number);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 按下时由 customTouchEvent 决定是否把这次触摸留给页面
		if (ev.getAction() == MotionEvent.ACTION_DOWN && customTouchEvent != null && customTouchEvent.eventDown()) {
			return true;
		}
		// Unless the hook claims the gesture, a pager with scrolling off never intercepts, which
		// leaves all moves to the child pages.
		return canScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false without calling super means a pager with scrolling off never drags, even
		// for a gesture it intercepted.
		return canScroll && super.onTouchEvent(ev);
	}

	public interface CustomTouchEvent {
		boolean eventDown();
	}
}
