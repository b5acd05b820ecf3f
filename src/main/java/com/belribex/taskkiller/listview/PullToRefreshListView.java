/*
 * Fires a refresh callback when a touch starts with the list scrolled to its top and is released
 * at least 60 dp lower. dispatchTouchEvent notes the start in startY, checks the distance on
 * release and still hands every event to ListView, so normal scrolling is kept; the refreshing
 * flag blocks further callbacks until onRefreshComplete is called.
 */
package com.belribex.taskkiller.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 下拉刷新的列表: 列表在顶部时向下拉一段再松手就刷新.
 * 不加头部视图, 行的位置就是adapter里的位置.
 */
public class PullToRefreshListView extends ListView {

	/** 刷新回调 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_DISTANCE_DP = 60; // 下拉多远才刷新

	private OnRefreshListener onRefreshListener;
	private boolean refreshing = false;
	private float startY = -1; // 在顶部按下时的位置, -1表示不是在顶部按下的

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/** 刷新完成, 可以再次下拉刷新 */
	public void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = isAtTop() ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// The threshold is in pixels: at density 2.0 the finger must move 120 px.
			float pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
			if (startY >= 0 && isAtTop() && event.getY() - startY >= pullDistance) {
				refresh();
			}
			startY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	private boolean isAtTop() {
		// The first row must be position 0 and not scrolled above the top padding; an empty list
		// counts as being at the top.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private void refresh() {
		if (!refreshing && onRefreshListener != null) {
			refreshing = true;
			onRefreshListener.onRefresh();
		}
	}
}
