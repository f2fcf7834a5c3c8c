/*
 * Holds the URL list and start page, builds a full-screen dialog from a caller's layout in
 * inflate, and shows it in showPopup. The inner adapter reads the outer list and dialog fields
 * directly rather than keeping copies.
 */
package com.jallebex.patient.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.List;

/**
 * 全屏翻页查看一组图片：先 setList、setPageCurrent，再 inflate、showPopup。
 * 每页是一张按地址下载的图片，点击图片关闭。
 */
public class OnViewImagePageList {

	private List<String> list;
	private int pageCurrent;
	private Dialog dialog;

	public void setList(List<String> list) {
		this.list = list;
	}

	public void setPageCurrent(int pageCurrent) {
		this.pageCurrent = pageCurrent;
	}

	/**
	 * 用 layout 生成弹出窗口的内容，翻页控件是 layout 里的 ViewPager。
	 */
	public void inflate(View v, int layout) {
		Context context = v.getContext();
		View content = LayoutInflater.from(context).inflate(layout, null);
		ViewPager pager = findPager(content);
		content.setBackgroundColor(Color.BLACK);
		dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(content);
		pager.setAdapter(new ImagePagerAdapter(context));
		// setCurrentItem runs after setAdapter because a pager with no adapter has no pages to
		// select. ViewPager clamps a position past the end to the last page.
		pager.setCurrentItem(pageCurrent);
	}

	public void showPopup() {
		if (dialog != null) {
			dialog.show();
		}
	}

	/**
	 * Depth-first search of the inflated tree. It checks the view itself before its children, in
	 * child order, and returns the first ViewPager found, or null if there is none.
	 */
	private static ViewPager findPager(View view) {
		if (view instanceof ViewPager) {
			return (ViewPager) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ViewPager pager = findPager(group.getChildAt(i));
				if (pager != null) {
					return pager;
				}
			}
		}
		return null;
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private final Context context;

		ImagePagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Every page shares the one outer dialog, so tapping any image closes the
					// whole viewer.
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			container.addView(imageView);
			ImageDownloader downloader = new ImageDownloader(new TaskCallBack<Bitmap>() {
				@Override
				public void callback(Bitmap bitmap) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
			downloader.setMaxShowingHeight(context.getResources().getDisplayMetrics().heightPixels);
			// A new download starts each time the pager creates a page, so a page that was
			// destroyed and is later recreated is fetched again.
			downloader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, list.get(position));
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view the pager received from instantiateItem, which it passes back here
			// as object.
			container.removeView((View) object);
		}
	}
}
