/*
 * ListView whose measured height is the total of all its rows.
 */
package com.jallebex.patient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 放在 ScrollView 里的 ListView：高度按全部行计算，不自己滚动
 */
public class ExpandableHeightListView extends ListView {

	public ExpandableHeightListView(Context context) {
		super(context);
	}

	public ExpandableHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 给足最大高度，ListView 会量出所有行的高度之和
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 fits in the 30 bits a MeasureSpec leaves for size, since the top
		// two bits hold the mode. A larger value would spill into the mode bits.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
