package com.belribex.taskkiller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 可拖动排序的列表：长按待办后拖动，松开时调用DropListener.drop(from, to)；
 * 向左拖出半个屏宽以上松开则调用DropListener.onDeleteClicked(position)。
 * 分组标题(没有txtid的行)不能拖动，也不能放到第一个标题之前。
 */
public class DragListView extends ListView {

	private DropListener dropListener;
	private View dragView; // 正在拖动的行
	private int dragPos = -1;
	private float downX;
	private float downY;

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (view.findViewById(R.id.txtid) == null) {
					return false;
				}
				dragView = view;
				dragPos = position;
				dragView.setAlpha(0.5f);
				return true;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		this.dropListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		if (dragView == null) {
			return super.onTouchEvent(ev);
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 拖动的行跟着手指走
			dragView.setTranslationX(x - downX);
			dragView.setTranslationY(y - downY);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 行视图由适配器一直保留着，放下前恢复原样
			dragView.setTranslationX(0);
			dragView.setTranslationY(0);
			dragView.setAlpha(1f);
			dragView = null;
			if (ev.getAction() == MotionEvent.ACTION_CANCEL || dropListener == null) {
				break;
			}
			if (downX - x > getWidth() / 2) {
				dropListener.onDeleteClicked(dragPos);
				break;
			}
			int to = pointToPosition(getWidth() / 2, (int) y);
			if (to == INVALID_POSITION) {
				to = y < 0 ? getFirstVisiblePosition() : getCount() - 1;
			}
			if (to < 1) {
				to = 1;
			}
			if (to != dragPos) {
				dropListener.drop(dragPos, to);
			}
			break;
		}
		return true;
	}
}
