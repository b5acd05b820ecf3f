package com.belribex.taskkiller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 手势密码：3x3的九个点，手指划过的点的序号(0-8)连成密码；
 * 保存的密码在默认SharedPreferences的"password"里
 */
public class LocusPassWordView extends View {

	public interface OnCompleteListener {
		void onComplete(String password);
	}

	private OnCompleteListener onCompleteListener;
	private List<Integer> selected = new ArrayList<Integer>(); // 划过的点
	private float moveX = -1;
	private float moveY = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LocusPassWordView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.onCompleteListener = listener;
	}

	public boolean verifyPassword(String password) {
		return getPassword().equals(password);
	}

	public boolean isPasswordEmpty() {
		return getPassword().length() == 0;
	}

	/** 清除画出的轨迹 */
	public void clearPassword() {
		selected.clear();
		moveX = -1;
		invalidate();
	}

	private String getPassword() {
		return PreferenceManager.getDefaultSharedPreferences(getContext())
				.getString("password", "");
	}

	// 九宫格在正中的正方形里，每格一个点
	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float pointX(int i) {
		return (getWidth() - cellSize() * 3) / 2 + cellSize() * (i % 3 + 0.5f);
	}

	private float pointY(int i) {
		return (getHeight() - cellSize() * 3) / 2 + cellSize() * (i / 3 + 0.5f);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			selected.clear();
			// 按下处的点也算，接着按移动处理
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < 9; i++) {
				float dx = x - pointX(i);
				float dy = y - pointY(i);
				if (!selected.contains(i)
						&& dx * dx + dy * dy < cellSize() * cellSize() / 9) {
					selected.add(i);
				}
			}
			moveX = x;
			moveY = y;
			break;
		case MotionEvent.ACTION_UP:
			moveX = -1;
			if (!selected.isEmpty() && onCompleteListener != null) {
				StringBuilder password = new StringBuilder();
				for (int i : selected) {
					password.append(i);
				}
				onCompleteListener.onComplete(password.toString());
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float r = cellSize() / 4;
		paint.setStrokeWidth(r / 4);
		for (int i = 0; i < 9; i++) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(selected.contains(i) ? Color.rgb(0x33, 0x99, 0xcc) : Color.GRAY);
			canvas.drawCircle(pointX(i), pointY(i), r, paint);
			if (selected.contains(i)) {
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(pointX(i), pointY(i), r / 3, paint);
			}
		}
		paint.setColor(Color.rgb(0x33, 0x99, 0xcc));
		for (int k = 1; k < selected.size(); k++) {
			int a = selected.get(k - 1);
			int b = selected.get(k);
			canvas.drawLine(pointX(a), pointY(a), pointX(b), pointY(b), paint);
		}
		if (!selected.isEmpty() && moveX >= 0) {
			int last = selected.get(selected.size() - 1);
			canvas.drawLine(pointX(last), pointY(last), moveX, moveY, paint);
		}
	}
}
