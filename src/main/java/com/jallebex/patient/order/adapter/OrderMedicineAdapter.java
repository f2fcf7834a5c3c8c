/*
 * Lists the medicines of an order, one row each with name, an optional project label, quantity,
 * spec, unit price in yuan, directions and a cover image. getView binds the text straight from the
 * item, then renderProduct loads the cover through displayImage, which keeps decoded images in a
 * static weak-reference cache keyed by URL and downloads misses in the background. When built with
 * click set, each row opens ProductWebDetailActivity for its sku; onItemClick opens the same page
 * for list clicks, counting one row ahead of the items.
 */
package com.jallebex.patient.order.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.jallebex.patient.product.activity.ProductWebDetailActivity;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.OnViewImagePageList;
import com.jallebex.patient.utils.ABTextUtil;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kymjs.kjframe.utils.StringUtils;

public class OrderMedicineAdapter extends AbstractAdapter<OrderDetailModel>
		implements AdapterView.OnItemClickListener {

	private Context mContext;
	private List<OrderDetailModel> mOrders;

	private boolean click;
	/**
	 * Static, so all instances of this adapter share it. Entries are weak references, so a state
	 * can be collected; getCachedDrawable then returns null and the image is downloaded again.
	 */
	static final HashMap<String, WeakReference<Drawable.ConstantState>> IMAGE_CACHES = new HashMap<String, WeakReference<Drawable.ConstantState>>();
	private Map<Integer, List<String>> image_urls_cache = new HashMap<Integer, List<String>>();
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

	public OrderMedicineAdapter(Context context, List<OrderDetailModel> orders,
			boolean click) {
		this.mContext = context;
		this.mOrders = orders;
		this.click = click;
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

			// renderProduct picks the item by this index, so it must be set in both branches
			// before that call.
			holder.position = position;

			holder.product_name = castView(convertView, R.id.product_name,
					TextView.class);
			
			holder.projectShortName = castView(convertView, R.id.projectShortName,
					TextView.class);

			holder.product_quanity = castView(convertView, R.id.product_quanity,
					TextView.class);

			holder.product_spec = castView(convertView, R.id.product_spec,
					TextView.class);

			holder.product_price = castView(convertView, R.id.product_price,
					TextView.class);

			holder.product_cover = castView(convertView, R.id.product_cover,
					ImageView.class);

			holder.product_directions = castView(convertView,
					R.id.product_directions, TextView.class);
			holder.click = castView(convertView, R.id.click, ImageView.class);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// a recycled row now shows another item
			holder.position = position;
		}

		castView(convertView, R.id.product_name, TextView.class).setText(getNotNullStringValue(orderDetail.getMedName()));
		
		
		if(!StringUtils.isEmpty(orderDetail.getProjectShortName())){
			holder.projectShortName.setVisibility(View.VISIBLE);
			
			holder.projectShortName.setText(getNotNullStringValue(orderDetail.getProjectShortName()));
		} else {
			// a recycled row must not keep the label of the item it showed before
			holder.projectShortName.setVisibility(View.GONE);
		}
		
		// The amount is prefixed with x, so 2 shows as x2.
		castView(convertView, R.id.product_quanity, TextView.class).setText("x"
				+ orderDetail.getAmount());

		castView(convertView, R.id.product_spec, TextView.class).setText(
				getNotNullStringValue(orderDetail.getSpec()));
		
		
		// The formatted unit price gets 元 appended; e.g. if formatCurrency gives 12.50, the text
		// is 12.50元.
		castView(convertView, R.id.product_price, TextView.class).setText(
				com.jallebex.base.utils.StringUtils.formatCurrency(orderDetail.getUnitPrice())
						+ "元");

		castView(convertView, R.id.product_directions, TextView.class).setText(
				getNotNullStringValue(orderDetail.getDirections()));

		// 6dp of left padding, converted to pixels for the screen density.
		convertView.setPadding(ABTextUtil.dip2px(getContext(), 6), 0, 0, 0);

		renderProduct(convertView);

		// Rows get the click handler and the click icon only in clickable mode.
		if (click) {
			setClick(convertView, position);
			holder.click.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	private static class ViewHolder {
		ImageView product_cover, click;
		int position;
		TextView order_id_txt, product_name, product_quanity, product_spec,
				product_price, product_directions, projectShortName;

		LinearLayout order_list;
	}

	private void renderProduct(View child) {
		ViewHolder holder = (ViewHolder) child.getTag();
		int position = holder.position;
		OrderDetailModel item = mOrders.get(position);

		// displayImage reads h as the downloader's maximum showing height (68dp in pixels) and
		// does not read the 0 width.
		displayImage(holder.product_cover, item.getImagePath(),
				R.drawable.product_default,
				ABTextUtil.dip2px(getContext(), 68), 0);
	}

	private void showImages(Postion postion) {
		onpageClick.setList(image_urls_cache.get(postion.postion));
		onpageClick.setPageCurrent(postion.row);
	}

	private class Postion {
		int postion;
		int row;

		public Postion(int postion, int row) {
			this.postion = postion;
			this.row = row;
		}

	}

	private void setClick(View v, int position) {
		// The modulo keeps the index below getCount; for a position inside the list it is the
		// position itself, e.g. 2 of 3 items gives 2.
		final OrderDetailModel order = getData()
				.get(position % getCount());
		final String sku = order.getSku();
		// The login token from the data preferences, or an empty string when none is stored.
		final String token = mContext.getSharedPreferences("data", Context.MODE_PRIVATE)
				.getString("token", "");
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						ProductWebDetailActivity.class);
				// Android needs this flag to start an activity from a Context that is not an
				// Activity, which mContext may be.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", order.getMedName());
				intent.putExtra("sku", sku);
				try {
					// The token and the target base URL are URL-encoded, then the sku is appended
					// as is after the encoded base; if encoding throws, link_url is left out but
					// the activity still starts.
					intent.putExtra(
							"link_url",
							"https://wx.shop.example/wechatAuth/createCookieFromApp?token="
									+ URLEncoder.encode(token, "utf-8")
									+ "&targetUrl="
									+ URLEncoder
											.encode("https://wx.shop.example/#/viewMedicineDetail?sku=",
													"utf-8") + sku);
				} catch (Exception e) {
					e.printStackTrace();
				}
				mContext.startActivity(intent);
			}
		});
	}

	@Override
	public List<OrderDetailModel> getData() {
		return mOrders;
	}


	@Override
	public Object getItem(int position) {
		return mOrders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		final OrderDetailModel order = getData()
				.get((position - 1)%getCount());
		String sku = order.getSku();
		String token = mContext.getSharedPreferences("data", Context.MODE_PRIVATE)
				.getString("token", "");
		
		Intent intent = new Intent(mContext,
				ProductWebDetailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The title comes from the common name here, while the row click in setClick uses the
		// medicine name.
		intent.putExtra("title", order.getCommonName());
		intent.putExtra("sku", sku);
		
		try {
			intent.putExtra(
					"link_url",
					"https://wx.shop.example/wechatAuth/createCookieFromApp?token="
							+ URLEncoder.encode(token, "utf-8")
							+ "&targetUrl="
							+ URLEncoder
									.encode("https://wx.shop.example/#/viewMedicineDetail?sku=",
											"utf-8") + sku);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mContext.startActivity(intent);
	}

	@Override
	public void displayImage(ImageView view, final String url, final int def_res,
			int h, int w) {
		// A cache hit is applied at once. A miss shows def_res and starts a download on
		// ImageDownloader's pool, and the view is set when it finishes, if it still shows this URL
		// (a recycled row may have been bound to another item meanwhile).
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
							// Compares by reference with the string stored by setTag above; a
							// later bind replaces the tag, so a result for a row that has moved on
							// is dropped.
							if (im != null && im.getTag() == url) {
								if (t instanceof Bitmap) {
									Bitmap b = (Bitmap) t;
									BitmapDrawable drawable = new BitmapDrawable(
											Resources.getSystem(), b);
									// The ConstantState is cached rather than the drawable, so
									// later hits can build their own drawable from it.
									IMAGE_CACHES.put(url,
											new WeakReference<Drawable.ConstantState>(
													drawable.getConstantState()));
									im.setImageDrawable(drawable);
								} else {
									// Anything other than a Bitmap puts the default image back.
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
				// newDrawable gives each view its own Drawable built from the shared state.
				return entry.newDrawable();
			}
		}
		return null;
	}
}
