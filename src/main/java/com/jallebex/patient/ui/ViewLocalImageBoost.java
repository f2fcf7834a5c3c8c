package com.jallebex.patient.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * 点击本地图片查看大图：全屏显示被点击 View 上的图片
 */
public class ViewLocalImageBoost implements View.OnClickListener {

	/** 点击大图时是否关闭 */
	private boolean outSideHide;

	public void setOutSideHide(boolean outSideHide) {
		this.outSideHide = outSideHide;
	}

	@Override
	public void onClick(View v) {
		Drawable drawable = (v instanceof ImageView) ? ((ImageView) v).getDrawable() : null;
		if (drawable == null) {
			drawable = v.getBackground();
		}
		if (drawable == null || drawable.getConstantState() == null) {
			return;
		}
		ImageView imageView = new ImageView(v.getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setImageDrawable(drawable.getConstantState().newDrawable());

		final Dialog dialog = new Dialog(v.getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(imageView);
		if (outSideHide) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}
}
