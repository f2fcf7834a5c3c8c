/*
 * Pages a list of ImageModel entries in a ViewPager, one inflated page per image, each downloading
 * its picture into the image view's background while a progress bar shows. Pages are not reused:
 * destroyItem removes them, and instantiateItem builds a page anew each time, recording its one
 * URL in image_urls_cache. A tap on a page hands it to imageZoom, a single static OnViewImage
 * shared by every instance, which the static block sets to hide on an outside touch.
 */
package com.jallebex.patient.prescription.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jallebex.patient.R;
import com.jallebex.patient.prescription.model.ImageModel;
import com.jallebex.patient.tasks.AbstractTask;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.OnViewImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrescriptionImgAdapter extends PagerAdapter {

	private List<ImageModel> items;// 图片
	private ViewPager viewPager;
	private Resources resource;
	private LayoutInflater inflater;
	/**
	 * Maps a page position to a one-element list holding that page's image path.
	 */
	private Map<Integer, List<String>> image_urls_cache = new HashMap<Integer, List<String>>();
	private OnViewImage onpageClick = new OnViewImage();
	
	public static OnViewImage imageZoom=new OnViewImage();//当点击listview item 里面的图片时

	static{
		imageZoom.setOutSideHide(true);
	}

	public PrescriptionImgAdapter(List<ImageModel> items, ViewPager viewPager, LayoutInflater inflater, Resources resource) {

		this.items = items;
		this.viewPager = viewPager;
		this.inflater = inflater;
		this.resource = resource;
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages, so the pager shows nothing.
		return items == null ? 0 : items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so an identity test
		// matches a page to its view.
		return view == object;
	}

	/**
	 * A page out of the pager's reach is removed; instantiateItem makes it again when needed.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// 不复用
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		final ImageModel imageModel = items.get(position);
		View imageLayout = inflater.inflate(R.layout.prescription_common_blank, null);
		final ImageView bannerImage = (ImageView) imageLayout.findViewById(R.id.banner_image);
		bannerImage.setTag(R.id.tag_final_image, new Postion(position, 0));
		ProgressBar loading = (ProgressBar) imageLayout.findViewById(R.id.image_loading);
		showImage(bannerImage, imageModel.getImagePath(), loading);
		container.addView(imageLayout);
		//生成数据
		List<String> list = image_urls_cache.get(position);
		if (list == null) {
			list = new ArrayList<String>(items.size());
		}
		// Cleared first, so instantiating the same position again keeps one copy of the URL.
		list.clear();
		list.add(imageModel.getImagePath());
		image_urls_cache.put(position, list);
		
		// The first tap stores the URL tag, hands the click over to imageZoom and zooms at once.
		imageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setTag(imageModel.getImagePath());
				v.setOnClickListener(imageZoom);
				imageZoom.onClick(v);
			}
		});
		
		
		return imageLayout;
	}

	/**
	 * 显示图片
	 * 
	 * @param view
	 * @param key
	 * @param progressBar
	 */
	private void showImage(final ImageView view, String key, final ProgressBar progressBar) {
		progressBar.setVisibility(View.VISIBLE);
		ImageDownloader dloader = new ImageDownloader(new TaskCallBack<Bitmap>() {
			@Override
			public void callback(Bitmap bitmap) {
				// The bar hides whatever the outcome; on a null bitmap the image view keeps the
				// background it already had.
				progressBar.setVisibility(View.GONE);
				if (bitmap != null) {
					BitmapDrawable bbd = new BitmapDrawable(resource, bitmap);
					view.setBackgroundDrawable(bbd);
				}

			}
		});
		dloader.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR, key);
	}

	private class Postion {
		int postion;
		int row;

		public Postion(int postion, int row) {
			this.postion = postion;
			this.row = row;
		}
	}
}
