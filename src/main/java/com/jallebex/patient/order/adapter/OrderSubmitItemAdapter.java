/*
 * Lists the items of an order being submitted, one row each with common name, quantity, spec, a
 * colored label and a cover image, with no price shown. getView hides the price view, then
 * renderProduct fills the row, reuses that view for the label, records the item's image URL in
 * image_urls_cache and tags the cover with a Postion. Tapping the cover runs listener, which uses
 * that tag to load the URL list into an OnViewImagePageList popup. Covers load cache-first through
 * displayImage, downloading misses in the background.
 */
package com.jallebex.patient.order.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.order.model.OrderDetailModel;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.OnViewImagePageList;
import com.jallebex.patient.utils.ABTextUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.utils.StringUtils;

public class OrderSubmitItemAdapter extends AbstractAdapter<OrderDetailModel>
		implements AdapterView.OnItemClickListener {

	private Context mContext;
	private List<OrderDetailModel> mOrders;
	/**
	 * Static, so shared by all instances of this class; its states are weakly held and can be
	 * collected, which turns a hit into a fresh download.
	 */
	static final HashMap<String, WeakReference<Drawable.ConstantState>> IMAGE_CACHES = new HashMap<String, WeakReference<Drawable.ConstantState>>();
	/**
	 * Maps an item position to the image URLs the popup pages through; renderProduct stores one
	 * URL per item.
	 */
	private Map<Integer, List<String>> image_urls_cache = new HashMap<Integer, List<String>>();
	/**
	 * Needs the Postion tag under tag_final_image that renderProduct sets on the cover; the list
	 * is loaded into onpageClick before the popup is inflated and shown.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Postion postion = (Postion) v.getTag(R.id.tag_final_image);

			showImages(postion);
			onpageClick.inflate(v, R.layout.common_on_look_image_list);
			onpageClick.showPopup();
		}
	};
	private OnViewImagePageList onpageClick = new OnViewImagePageList();

	public OrderSubmitItemAdapter(Context context,
			List<OrderDetailModel> orders) {
		this.mContext = context;
		this.mOrders = orders;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		OrderDetailModel orderDetail = mOrders.get(position);
		Log.i("TAG", "orderDetail = " + orderDetail);
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.order_medicine_layout,
					null);

			holder = new ViewHolder();

			holder.position = position;

			holder.product_name = castView(convertView, R.id.product_name,
					TextView.class);

			holder.product_quanity = castView(convertView, R.id.product_quanity,
					TextView.class);

			holder.product_spec = castView(convertView, R.id.product_spec,
					TextView.class);

			holder.product_price = castView(convertView, R.id.product_price,
					TextView.class);

			holder.product_cover = castView(convertView, R.id.product_cover,
					ImageView.class);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Hidden first so a recycled row loses its old label; renderProduct shows the view again
		// only when it has a label for it.
		holder.product_price.setVisibility(View.GONE);
		renderProduct(convertView, mOrders, position);
		return convertView;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	private static class ViewHolder {
		ImageView product_cover;
		int position;
		TextView order_id_txt, product_name, product_quanity, product_spec,
				product_price;

		LinearLayout order_list;
	}

	private void renderProduct(View child, List<OrderDetailModel> items,
			int postion) {
		OrderDetailModel item = items.get(postion);
		if (items == null || items.isEmpty()) // 判断订单信息是否为空的
			return;

		// A list already stored for this position is cleared and reused, so rebinding a row
		// replaces its URL instead of adding a second one.
		List<String> list = image_urls_cache.get(postion);
		if (list == null) {
			list = new ArrayList<String>(items.size());
		}
		list.clear();

		int i = 0;
		// i stays 0: each item has one image, so the popup always opens on its first page.
		list.add(i, item.getImagePath());
		castView(child, R.id.product_name, TextView.class).setText(
				getNotNullStringValue(item.getCommonName()));

		castView(child, R.id.product_quanity, TextView.class).setText("x"
				+ item.getAmount());

		castView(child, R.id.product_spec, TextView.class).setText(
				getNotNullStringValue(item.getSpec()));

		// The price view doubles as a label: the project short name in red takes priority, else
		// the drug form in somber; with neither, it stays hidden from getView.
		if (!StringUtils.isEmpty(item
				.getProjectShortName())) {
			castView(child, R.id.product_price, TextView.class).setTextColor(mContext.getResources().getColor(R.color.red));
			castView(child, R.id.product_price, TextView.class).setVisibility(View.VISIBLE);
			castView(child, R.id.product_price, TextView.class).setText(
					getNotNullStringValue(item
							.getProjectShortName()));
		}else if(!StringUtils.isEmpty(item
				.getDrugForm())){
			castView(child, R.id.product_price, TextView.class).setTextColor(mContext.getResources().getColor(R.color.somber));
			castView(child, R.id.product_price, TextView.class).setVisibility(View.VISIBLE);
			castView(child, R.id.product_price, TextView.class).setText(
					getNotNullStringValue(item
							.getDrugForm()));
		}else{
			castView(child, R.id.projectShortName, TextView.class).setVisibility(View.GONE);
			
		}

		child.setPadding(ABTextUtil.dip2px(getContext(), 6), 0, 0, 0);

		final ImageView imageView = castView(child, R.id.product_cover,
				ImageView.class);
		// Stored under a keyed tag because displayImage uses the plain tag for the URL, so the two
		// do not overwrite each other.
		imageView.setTag(R.id.tag_final_image, new Postion(postion, i));
		imageView.setOnClickListener(listener);
		displayImage(imageView, item.getImagePath(),
				R.drawable.product_default,
				ABTextUtil.dip2px(getContext(), 68), 0);
		image_urls_cache.put(postion, list);
	}

	/**
	 * Opens the popup list for the tapped item's position at the page given by row.
	 */
	private void showImages(Postion postion) {
		onpageClick.setList(image_urls_cache.get(postion.postion));
		onpageClick.setPageCurrent(postion.row);
	}

	/**
	 * Pairs an item position with the index of an image in that item's URL list.
	 */
	private class Postion {
		int postion;
		int row;

		public Postion(int postion, int row) {
			this.postion = postion;
			this.row = row;
		}

	}

	@Override
	public List<OrderDetailModel> getData() {
		return mOrders;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void displayImage(ImageView view, final String url, final int def_res, int h,
			int w) {
		// A miss shows def_res until the download ends; the result is set only while the view
		// still shows this URL, since a recycled row may have been bound to another item.
		view.setTag(url);
		Drawable dr = getCachedDrawable(url);
		if (dr != null) {
			view.setImageDrawable(dr);
		} else {
			view.setImageResource(def_res);
			final ImageView im = view;
			ImageDownloader loader = new ImageDownloader(
					new TaskCallBack<Object>() {

						@Override
						public void callback(Object t) {
							// The reference check drops results for a row rebound to another URL,
							// since that bind replaced the tag.
							if (im != null && im.getTag() == url) {
								if (t instanceof Bitmap) {
									Bitmap b = (Bitmap) t;
									
									BitmapDrawable drawable = new BitmapDrawable(
											Resources.getSystem(), b);
									// Caches the ConstantState so each later hit builds its own
									// drawable via newDrawable.
									IMAGE_CACHES.put(url,
											new WeakReference<Drawable.ConstantState>(
													drawable.getConstantState()));
									im.setImageDrawable(drawable);
								} else {
									// A non-Bitmap result keeps the default image.
									im.setImageResource(def_res);
								}
							}
						}
					});
			loader.setMaxShowingHeight(h);
			loader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, url);
		}
	}
	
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

	@Override
	public Object getItem(int position) {
		return mOrders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
