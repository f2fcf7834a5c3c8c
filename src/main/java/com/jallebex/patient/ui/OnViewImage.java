/*
 * Each click builds a new full-screen dialog holding a black, fit-centre ImageView and shows a
 * copy of the clicked view's current picture at once. If the view's tag is a String, a download
 * starts, and its result replaces that picture.
 */
package com.jallebex.patient.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;

/**
 * 点击图片查看大图：全屏显示被点击 View 的图片，
 * View 的 tag 是图片地址时再下载原图显示。
 */
public class OnViewImage implements View.OnClickListener {

	/** 点击大图时是否关闭 */
	private boolean outSideHide;

	private Dialog dialog;

	public void setOutSideHide(boolean outSideHide) {
		this.outSideHide = outSideHide;
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	@Override
	public void onClick(View v) {
		Context context = v.getContext();
		final ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundColor(Color.BLACK);

		// 先显示已有的小图
		Drawable drawable = (v instanceof ImageView) ? ((ImageView) v).getDrawable() : null;
		if (drawable == null) {
			drawable = v.getBackground();
		}
		if (drawable != null && drawable.getConstantState() != null) {
			// newDrawable makes a separate Drawable from the shared state, so the copy shown in
			// the dialog keeps its own bounds and callback, apart from the original in the clicked
			// view.
			imageView.setImageDrawable(drawable.getConstantState().newDrawable());
		}

		final Dialog d = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		d.setContentView(imageView);
		if (outSideHide) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					d.dismiss();
				}
			});
		}
		// The field always points at the most recent dialog, and isShowing reports only on that
		// one.
		dialog = d;
		d.show();

		Object tag = v.getTag();
		if (tag instanceof String) {
			ImageDownloader downloader = new ImageDownloader(new TaskCallBack<Bitmap>() {
				@Override
				public void callback(Bitmap bitmap) {
					// The download may finish after the dialog was dismissed; a null result keeps
					// the small image on screen.
					if (bitmap != null && d.isShowing()) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			// Caps the decoded bitmap at the screen height to limit memory use for very tall
			// images.
			downloader.setMaxShowingHeight(context.getResources().getDisplayMetrics().heightPixels);
			downloader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, (String) tag);
		}
	}
}
