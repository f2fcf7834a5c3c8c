/*
 * Binds pending prescription applications to list rows. Each row shows the submission time and a
 * horizontal strip of thumbnails, plus a cancel button that appears only when prsSource is 0.
 * Thumbnails come from displayImage, which first checks a static map of weak references to
 * drawable states and otherwise downloads on a thread pool, caching what it gets. renderProduct
 * stores each row's image paths in image_urls_cache by position, and each thumbnail is tagged with
 * a Postion, so a tap can open the popup pager at the right image. Tapping the row opens
 * OrderLockingActivity with the appId. Cancelling asks for confirmation, calls
 * PrescriptionService.deleteUserPrs, and on success removes the item from the list and refreshes.
 */
package com.jallebex.patient.prescription.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.order.activity.OrderLockingActivity;
import com.jallebex.patient.prescription.data.PrescriptionService;
import com.jallebex.patient.prescription.model.ImageModel;
import com.jallebex.patient.prescription.model.PrsAppModel;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.OnViewImagePageList;
import com.jallebex.patient.utils.ABTextUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 待审核处方适配器
 */
public class PrescriptionWaitAdapter extends AbstractAdapter<PrsAppModel> {

	/**
	 * The same list object the caller passed in, not a copy, so removals made by a cancel are also
	 * seen by the caller's list.
	 */
	private List<PrsAppModel>	prsDatas;
	private Context				mContext;
	/**
	 * Static, so every adapter instance shares it. Values are weak references to ConstantState, so
	 * the garbage collector may clear an entry; getCachedDrawable then returns null and the image
	 * is downloaded again.
	 */
	static final HashMap<String, WeakReference<Drawable.ConstantState>>	IMAGE_CACHES	= new HashMap<String, WeakReference<Drawable.ConstantState>>();
	/**
	 * Row position mapped to that row's image paths in display order; showImages reads it when a
	 * thumbnail is tapped.
	 */
	private Map<Integer, List<String>> image_urls_cache = new HashMap<Integer, List<String>>();

	public PrescriptionWaitAdapter(Context mContext, List<PrsAppModel> datas) {
		this.mContext = mContext;
		this.prsDatas = datas;
	}

	@Override
	public Context getContext() {
		return mContext;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int clickTag = position;
		// For any position below getCount() the modulo leaves it unchanged, for example 3 % 10 =
		// 3.
		final PrsAppModel data = getData().get(position % getCount());
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.prescription_item_wait_layout, null);
			holder = new ViewHolder();
			holder.position = position;
			holder.prescription_sub_time = castView(convertView, R.id.prescription_sub_time, TextView.class);
			holder.prescription_check = castView(convertView, R.id.prescription_check, TextView.class);
			holder.prescription_imag = castView(convertView, R.id.prescription_imag, ImageView.class);
			holder.prescription_container = castView(convertView, R.id.prescription_container, LinearLayout.class);
			holder.product_area = castView(convertView, R.id.product_area, HorizontalScrollView.class);
			holder.prescription_wait_area = castView(convertView, R.id.prescription_wait_area, LinearLayout.class);
			convertView.setTag(holder);
		} else {
			// A recycled row reuses the holder it got when first inflated, so everything bound
			// below must be set again for the current position.
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind rather than only at inflation, so a recycled view cancels the row it
		// now shows and not the one it was created for.
		holder.prescription_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelPrescriptionNotice(v, clickTag);
			}
		});

		holder.prescription_sub_time.setText(getString(R.string.prescription_label_subtime) + data.getCreateTime());
		renderProduct(holder, data, position);

		return convertView;
	}

	private class Postion {
		int	postion;
		int	row;

		public Postion(int postion, int row) {
			this.postion = postion;
			this.row = row;
		}
	}

	/** 处方中的图片 */
	private void renderProduct(ViewHolder holder, final PrsAppModel data, int postion) {

		// A recycled row still holds the previous row's thumbnails; without clearing, the old and
		// new thumbnails would pile up.
		holder.prescription_container.removeAllViews();
		List<ImageModel> items = data.getImageModels();
		int prsSource = data.getPrsSource();
		// 仅 prsSource 为 0 时显示取消处方按钮
		if(prsSource == 0)
			holder.prescription_check.setVisibility(View.VISIBLE);
		else
			holder.prescription_check.setVisibility(View.GONE);
		
		if (!items.isEmpty()) {
				
			// An existing list for this position is reused, but it is cleared and refilled so it
			// matches items index for index.
			List<String> list = image_urls_cache.get(postion);
			if(list == null)
				list = new ArrayList<String>(items.size());
			
			list.clear();
			for (int i = 0; i < items.size(); i++) {
				ImageModel item = items.get(i);
				list.add(i, item.getImagePath());
				View child = getInflater().inflate(R.layout.prescription_item_img_layout, null);
				holder.prescription_container.addView(child);
				child.setPadding(ABTextUtil.dip2px(getContext(), 6), 0, 0, 0);
				ImageView imageView = castView(child, R.id.prescription_imag, ImageView.class);
				// Records the row position and the image index; for example, the third image of
				// row 4 is tagged Postion(4, 2), which showImages uses to pick the list and the
				// start page.
				imageView.setTag(R.id.tag_final_image, new Postion(postion, i));
				imageView.setOnClickListener(listener);
				// Thumbnails are 68dp high; the width argument is 0 and displayImage does not
				// forward it.
				displayImage(imageView, item.getImagePath(), R.drawable.product_default, ABTextUtil.dip2px(getContext(), 68), 0);
			}
			image_urls_cache.put(postion, list);
		}

		holder.prescription_wait_area.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewPrs(data);
			}
		});
	}

	/** 获取数据 */
	@Override
	public List<PrsAppModel> getData() {
		return prsDatas;
	}

	// 查看处方详情
	private void viewPrs(PrsAppModel data) {
		Log.i("TAG", "appId" + data.getAppId());
		Intent intent = new Intent(getContext(), OrderLockingActivity.class);
		intent.putExtra("appId", data.getAppId());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}


	/** 异步图片加载 */
	@Override
	public void displayImage(final ImageView view, final String url, final int def_res, final int h, final int w) {

		// 检测缓存
		Drawable dr = getCachedDrawable(url);

		// On a cache hit, newDrawable gives a fresh Drawable that shares the cached bitmap state,
		// so no download starts.
		if (dr != null) {
			view.setImageDrawable(dr);
		} else {
			// 读取网络
			ImageDownloader loader = new ImageDownloader(new TaskCallBack() {
				@Override
				public void callback(Object t) {
					if (view != null) {
						// Any result that is not a Bitmap, including null, shows the default
						// resource and is not cached.
						if (t instanceof Bitmap) {
							Bitmap b = (Bitmap) t;
							// cache image
							BitmapDrawable drawable = new BitmapDrawable(Resources.getSystem(), b);
							// Caches the new drawable's ConstantState under its URL, so later
							// binds of the same path hit the cache.
							IMAGE_CACHES.put(url, new WeakReference<Drawable.ConstantState>(drawable.getConstantState()));
							view.setImageDrawable(drawable);
						} else {
							view.setImageResource(def_res);
						}
					}
				}
			});
			// Only the height limit is passed to the loader.
			loader.setMaxShowingHeight(h);
			loader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, url);
		}
	}

	/**
	 * Returns null when the URL has no entry or its weak referent has been cleared.
	 */
	private Drawable getCachedDrawable(String key) {
		WeakReference<Drawable.ConstantState> reference = IMAGE_CACHES.get(key);
		if (reference != null) {
			Drawable.ConstantState entry = reference.get();
			if (entry != null) {
				return entry.newDrawable();
			}
		}

		return null;
	}

	private static class ViewHolder {
		int			position;
		TextView	prescription_sub_time;
		TextView	prescription_check;
		ImageView	prescription_imag;
		HorizontalScrollView product_area;
		LinearLayout	prescription_wait_area;
		LinearLayout	prescription_container;
	}

	// 取消处方
	public void cancelPrescriptionNotice(View view, final int index) {
		final List<PrsAppModel> cuList = getData();
		final PrsAppModel order = cuList.get(index);

		Log.i("TAG", "appId = " + order.getAppId() + ":" + order.getIsChecking());
		// An isChecking value of 1 only shows the examine_sub_lock tip; the confirmation dialog
		// and the delete request are skipped.
		if (order.getIsChecking() == 1) {
			tips(getString(R.string.examine_sub_lock));
		} else {
			TextView view1 = (TextView) view;
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(getString(R.string.prescription_confirm));

			builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton(getString(R.string.btn_sure), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The delete request runs asynchronously and its result comes back in the
					// callback. On success, the entry at index is removed from the shared list and
					// the list view redrawn. A failure shows the server message when there is one,
					// otherwise a generic failure tip.
					new PrescriptionService(getContext()).deleteUserPrs(order.getAppId(), new TaskCallBack<ReturnData>() {
						@Override
						public void callback(ReturnData t) {
							if (t != null && t.isOk()) {
								tips(getString(R.string.delete_success));
								cuList.remove(index);
								PrescriptionWaitAdapter.this.notifyDataSetChanged();
							} else if (t != null && t.getMsg() != null) {
								tips(t.getMsg());
							} else {
								tips(getString(R.string.delete_fail));
							}
						}
					});
				}
			});
			Dialog dialog = builder.create();
			dialog.show();
		}
	}


	private OnViewImagePageList onpageClick = new OnViewImagePageList();
	/**
	 * A single listener serves every thumbnail; the Postion tag tells it which row and image was
	 * tapped.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Postion postion = (Postion) v.getTag(R.id.tag_final_image);
			// Must run before inflate and showPopup, so the pager has the URL list and start page
			// when it appears.
			showImages(postion);
			onpageClick.inflate(v, R.layout.common_on_look_image_list);
			onpageClick.showPopup();
		}
	};

	/** 设置图片及当前页码 */
	private void showImages(Postion postion) {
		// Uses the paths renderProduct stored for that row position.
		onpageClick.setList(image_urls_cache.get(postion.postion));
		onpageClick.setPageCurrent(postion.row);
	}

	public void refreshList() {
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return prsDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

}
