/*
 * Scroll view that acts as a single-column picker. While the finger moves, onScrollChanged maps
 * the scroll offset to the nearest row and recolours it. After release, scrollerTask polls until
 * the position stops changing, snaps to that row and notifies the listener. The view's height is
 * fixed at 2*offset+1 rows, and two lines mark the middle row.
 */
package com.jallebex.patient.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jallebex.patient.utils.ABTextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直滚动的一列文字，中间一行为选中项。
 * 列表前后各补 offset 个空行，所以 getPostion() 和 onSelected 的下标
 * 是列表下标加 offset；setSeletion 用列表下标（从 0 开始）。
 */
public class WheelView extends ScrollView {

	/**
	 * 用户滚动停下后回调，selectedIndex 为列表下标加 offset
	 */
	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);
	}

	private static final int OFF_SET_DEFAULT = 1;
	private static final int COLOR_SELECTED = 0xFF0288CE;
	private static final int COLOR_NORMAL = 0xFFBBBBBB;
	/**
	 * Milliseconds between checks for whether the scroll has stopped moving.
	 */
	private static final int STOP_CHECK_DELAY = 50;

	private LinearLayout views;
	/** 显示的行：前后各 offset 个空行 */
	private final List<String> items = new ArrayList<String>();
	private int offset = OFF_SET_DEFAULT;
	private int selectedIndex = OFF_SET_DEFAULT;
	/**
	 * Tallest row measured so far. It only grows, even across calls to setItems, and stays 0 until
	 * the first row is created.
	 */
	private int itemHeight;
	/**
	 * Set on touch down and cleared once scrolling settles. Scroll changes move the selection only
	 * while it is true, so programmatic scrolls leave the selection alone.
	 */
	private boolean userScrolling;
	private int lastScrollY;
	private OnWheelViewListener onWheelViewListener;
	private final Paint linePaint = new Paint();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
		// ScrollView, as a ViewGroup, skips onDraw by default; clearing this flag lets the
		// selection lines be drawn.
		setWillNotDraw(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
		linePaint.setColor(COLOR_SELECTED);
		linePaint.setStrokeWidth(ABTextUtil.dip2px(getContext(), 1));
	}

	/**
	 * 选中行上下各显示几行，要在 setItems 之前调用
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItems(List<String> list) {
		items.clear();
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		// Padding example: offset 1 with items A and B gives the rows "", A, B, "" at indices 0 to
		// 3.
		items.addAll(list);
		for (int i = 0; i < offset; i++) {
			items.add("");
		}
		views.removeAllViews();
		for (String item : items) {
			views.addView(createView(item));
		}
		// 各行同高（中文行比空行高），下标才能按 itemHeight 换算
		for (int i = 0; i < views.getChildCount(); i++) {
			views.getChildAt(i).getLayoutParams().height = itemHeight;
		}
		selectedIndex = offset;
		refreshItemView();
		requestLayout();
		// Posted so the scroll happens after the new rows have been laid out.
		post(scrollToSelected);
	}

	/**
	 * 选中第 position 项（从 0 开始）
	 */
	public void setSeletion(int position) {
		// position must lie within the real list, because getSeletedItem indexes items directly
		// with this sum.
		selectedIndex = position + offset;
		refreshItemView();
		post(scrollToSelected);
	}

	public String getSeletedItem() {
		return items.get(selectedIndex);
	}

	/**
	 * 选中项的下标加 offset
	 */
	public int getPostion() {
		return selectedIndex;
	}

	public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
		this.onWheelViewListener = onWheelViewListener;
	}

	private TextView createView(String item) {
		TextView tv = new TextView(getContext());
		tv.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tv.setSingleLine(true);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		tv.setGravity(Gravity.CENTER);
		int padding = ABTextUtil.dip2px(getContext(), 15);
		tv.setPadding(padding, padding, padding, padding);
		tv.setText(item);
		// Measuring with unspecified specs gives the row's natural height, including padding.
		tv.measure(0, 0);
		itemHeight = Math.max(itemHeight, tv.getMeasuredHeight());
		return tv;
	}

	private void refreshItemView() {
		for (int i = 0; i < views.getChildCount(); i++) {
			TextView tv = (TextView) views.getChildAt(i);
			tv.setTextColor(i == selectedIndex ? COLOR_SELECTED : COLOR_NORMAL);
		}
	}

	/** 滚到当前选中项 */
	private final Runnable scrollToSelected = new Runnable() {
		@Override
		public void run() {
			// Scrolling by (selectedIndex - offset) rows puts that row in the middle slot. With
			// offset 1 and selectedIndex 3, the view scrolls 2 rows and row 3 sits one row below
			// the top.
			scrollTo(0, (selectedIndex - offset) * itemHeight);
		}
	};

	/** 用户松手后等滚动停下，对齐到选中行并回调 */
	private final Runnable scrollerTask = new Runnable() {
		@Override
		public void run() {
			// Still moving, as during a fling: record the position and check again later.
			if (getScrollY() != lastScrollY) {
				lastScrollY = getScrollY();
				postDelayed(this, STOP_CHECK_DELAY);
				return;
			}
			userScrolling = false;
			scrollTo(0, (selectedIndex - offset) * itemHeight);
			if (onWheelViewListener != null) {
				onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// A new touch cancels any pending settle check, so the listener is not fired mid-drag.
			removeCallbacks(scrollerTask);
			userScrolling = true;
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			lastScrollY = getScrollY();
			postDelayed(scrollerTask, STOP_CHECK_DELAY);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (userScrolling && itemHeight > 0 && !items.isEmpty()) {
			// Example: with itemHeight 100, offset 1 and scroll 260, the rows round to 3, giving
			// index 4. The clamp then keeps the result between offset and the last real row,
			// items.size() - offset - 1.
			int index = Math.round((float) t / itemHeight) + offset;
			selectedIndex = Math.max(offset, Math.min(index, items.size() - offset - 1));
			refreshItemView();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (itemHeight > 0) {
			// Forces the height to exactly 2*offset+1 rows, for example 3 rows for offset 1, so
			// the middle row is the selection.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1),
					MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The canvas is already translated by the scroll, so adding getScrollY keeps the lines at
		// the middle row's edges on screen. Nothing is drawn until a row has been measured.
		if (itemHeight > 0) {
			// 选中行上下两条线，随滚动保持在原处
			float top = getScrollY() + itemHeight * offset;
			canvas.drawLine(0, top, getWidth(), top, linePaint);
			canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
		}
	}
}
