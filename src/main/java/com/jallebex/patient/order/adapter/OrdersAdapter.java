/*
 * Binds a list of patient orders to rows that show the order number, the amount, the state and a
 * strip of product rows, with cancel and confirm/evaluate buttons whose visibility depends on the
 * order's status code. Every row lookup except getItem goes through getData and funnelOrders,
 * which return mOrders for the ALL filter and otherwise a per-filter copy made on first use, so
 * binding, cancellation and clicks act on whichever list the current filter selects. renderProduct
 * records each row's image paths in image_urls_cache, keyed by position, and tapping an image
 * reads that list to open a paged popup at the tapped index. Product images load through
 * displayImage, which checks a static weak-reference cache before starting an ImageDownloader
 * task. Taps on rows, buttons and products start other activities with a new-task flag.
 */
package com.jallebex.patient.order.adapter;

import android.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.R;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.order.activity.OrderConfirmActivity;
import com.jallebex.patient.order.activity.OrderDetailViewActivity;
import com.jallebex.patient.order.activity.OrderEvaluteActivity;
import com.jallebex.patient.order.activity.OrderListActivity;
import com.jallebex.patient.order.data.OrderService;
import com.jallebex.patient.order.model.OrderDetailModel;
import com.jallebex.patient.order.model.OrderListModel;
import com.jallebex.patient.order.model.OrderTabCode;
import com.jallebex.patient.product.activity.ProductDetailActivity;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.OnViewImagePageList;
import com.jallebex.patient.utils.ABTextUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrdersAdapter extends AbstractAdapter<OrderListModel> implements
		AdapterView.OnItemClickListener {
	/**
	 * Order position and image index, used to open the image viewer at the
	 * clicked product image.
	 */
	private class Postion {
		/**
		 * Index into getData() and key into image_urls_cache for the order whose row holds the
		 * image.
		 */
		int postion;
		/**
		 * Index of the image within that order's products, used as the popup's starting page.
		 */
		int row;

		public Postion(int postion, int row) {
			super();
			this.postion = postion;
			this.row = row;
		}
	}

	/**
	 * Shared by every adapter instance and keyed by image URL. Weak references let the bitmap
	 * state be reclaimed once no drawable uses it; the URL key then stays with a cleared
	 * reference, which getCachedDrawable treats as a miss.
	 */
	static final HashMap<String, WeakReference<Drawable.ConstantState>> IMAGE_CACHES = new HashMap<String, WeakReference<Drawable.ConstantState>>();

	private static class ViewHolder {
		TextView order_id_txt;
		TextView order_price_txt;
		LinearLayout products_container;
		TextView order_state_txt;
		TextView cancel_Btn;
		TextView confirm_Btn;
		HorizontalScrollView product_area;
		/**
		 * Set only when the row view is first inflated, so a reused view keeps the position it was
		 * made for; rendCancel reads it.
		 */
		int position;
	}

	private String status;
	/**
	 * Per-filter copies of mOrders, made on first use by funnelOrders and kept afterwards; nothing
	 * here rebuilds them, so orders added to mOrders after a copy exists do not appear in it.
	 */
	private Map<OrderListActivity.Filter, List<OrderListModel>> ordersCategory = new HashMap<OrderListActivity.Filter, List<OrderListModel>>();
	private Context mContext;
	private List<OrderListModel> mOrders;
	/**
	 * Image paths for each order, keyed by list position, filled by renderProduct and read by
	 * showImages when an image is tapped.
	 */
	private Map<Integer, List<String>> image_urls_cache = new HashMap<Integer, List<String>>();

	private OrderListActivity.Filter mFilter = OrderListActivity.Filter.ALL;

	public OrdersAdapter(Context context, List<OrderListModel> orders) {
		mContext = context;
		mOrders = orders;

	}

	/**
	 * Changes the filter without notifying the list, unlike refreshList; the next getData call
	 * uses the new filter.
	 */
	public void setFilters(OrderListActivity.Filter f) {
		this.mFilter = f;
	}

	/**
	 * For a filter other than ALL and a non-empty mOrders, returns the copy stored for that
	 * filter, creating it from all of mOrders the first time; the copy holds every order, not only
	 * matching ones. The ALL filter, or a null or empty mOrders, returns mOrders itself.
	 */
	private List<OrderListModel> funnelOrders() {
		List<OrderListModel> orders;
		if (mFilter != OrderListActivity.Filter.ALL && mOrders != null
				&& !mOrders.isEmpty()) {
			orders = ordersCategory.get(mFilter);
			if (orders == null) {
				orders = new ArrayList<OrderListModel>();
				//不管三七二十一，先复制下源
				orders.addAll(mOrders);

				// Stored so later calls under this filter return the same list, which lets
				// removals made by cancelOrderItemNotice persist for this filter.
				ordersCategory.put(mFilter, orders);
			}
		} else {
			orders = mOrders;
		}
		return orders;
	}

	/**
	 * Notifies only when the filter actually changes, so passing the current filter again causes
	 * no redraw.
	 */
	public void refreshList(OrderListActivity.Filter f) {
		if (mFilter != f) {
			mFilter = f;
			notifyDataSetChanged();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getItem(int position) {
		// Reads mOrders directly rather than getData(), so under a non-ALL filter it indexes the
		// unfiltered list.
		return mOrders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	String statusN = null;
	/**
	 * Shared across getView calls and updated only when an order has a status code, so a row whose
	 * code is null shows the name left by the previously bound row, or null before any.
	 */
	String stat = null;

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int clickTag = position;
		ViewHolder hodler;

		// The modulo keeps the index below getCount(); for position 4 with 10 orders counted, 4 %
		// 10 = 4.
		final OrderListModel order = getData().get(position % getCount());
		// Child views are looked up only for a new row; recycled rows reuse the holder stored as
		// the view's tag.
		if (convertView == null) {

			convertView = getInflater().inflate(R.layout.order_item_layout,
					null);

			hodler = new ViewHolder();
			hodler.position = position;
			hodler.order_id_txt = castView(convertView, R.id.order_id,
					TextView.class);
			hodler.order_price_txt = castView(convertView, R.id.order_price,
					TextView.class);
			hodler.products_container = castView(convertView,
					R.id.products_container, LinearLayout.class);
			hodler.order_state_txt = castView(convertView, R.id.order_state,
					TextView.class);
			hodler.cancel_Btn = castView(convertView, R.id.cancel_order,
					TextView.class);
			hodler.confirm_Btn = castView(convertView, R.id.confirm_order,
					TextView.class);
			hodler.product_area = castView(convertView, R.id.product_area,
					HorizontalScrollView.class);
			convertView.setTag(hodler);
		} else {
			hodler = (ViewHolder) convertView.getTag();
		}

		String appOrderStatusCodeN = (order.getAppOrderStatusCode());
		if (appOrderStatusCodeN != null) {
			stat = order.getAppOrderStatusName();
		}
		// The state label is shown only on the ALL filter.
		if (mFilter.equals(OrderListActivity.Filter.ALL)) {
			hodler.order_state_txt.setVisibility(View.VISIBLE);
		} else {
			hodler.order_state_txt.setVisibility(View.GONE);
		}
		// Listeners are replaced on every bind because the row may be recycled; they capture this
		// call's position and order so taps act on the row now shown.
		hodler.cancel_Btn.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				cancelOrderItemNotice(v, clickTag);
			}

		});

		hodler.confirm_Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmOrderItemNotice(v, clickTag, order);
			}

		});

		hodler.order_id_txt.setText(getString(R.string.order_id_txt)
				+ order.getOrderNo());
		// The amount is formatted by StringUtils and suffixed with the yuan character.
		hodler.order_price_txt.setText(StringUtils.formatCurrency(order
				.getActualAmount()) + ("元"));
		hodler.order_state_txt.setText(stat);

		// Sets the button visibility and rebuilds the product strip for this position.
		renderProduct(hodler.products_container, order.getOrderDetails(),
				hodler.cancel_Btn, hodler.confirm_Btn, position);

		return convertView;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	/**
	 * Expects a row view whose tag is the ViewHolder set in getView. Shows the cancel button for
	 * STATUS_05 or STATUS_10 and hides it otherwise; renderProduct applies its own rule, which
	 * also includes STATUS_01.
	 */
	public void rendCancel(View view) {
		ViewHolder hodler = (ViewHolder) view.getTag();
		int position = hodler.position;
		TextView v = hodler.cancel_Btn;
		final OrderListModel order = getData().get(position % getCount());
		String status = order.getAppOrderStatusCode();

		if (OrderTabCode.STATUS_05.getCode().equals(status)) {
			v.setVisibility(View.VISIBLE);
		} else {
			if (OrderTabCode.STATUS_10.getCode().equals(status)) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void cancelOrderItemNotice(View view, final int tag) {
		final TextView v = (TextView) view;
		final int index = tag;
		// 订单取消提示框
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getString(R.string.order_confirm_cancel_msg));
		builder.setNegativeButton(getString(R.string.order_confirm_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

					}
				});
		builder.setPositiveButton(getString(R.string.btn_sure),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Resolved when the user confirms, so it is the list of the filter current
						// at that moment; the later removal applies to this list only.
						final List<OrderListModel> cuList = getData();
						if (cuList == null) {
							return;
						}
						final OrderListModel order = cuList.get(index);
						Log.i("TAG", "orderNO_"
								+ order.getAppOrderStatusCode());
						Map<String, Object> paramMap = new HashMap<String, Object>();
						// The cancel request identifies the order by its order number alone.
						paramMap.put("orderNo", order.getOrderNo());

						OrderService orderService = new OrderService(
								getContext());

						orderService.cancelOrderItem(paramMap,
								new TaskCallBack<ReturnData>() {
									@Override
									public void callback(ReturnData t) {
										// Success needs a non-null reply with isOk; otherwise the
										// server's message is shown when present, or else a
										// generic failure text.
										if (null != t && t.isOk()) {
											tips(getString(R.string.order_result_cancel_yes));
											// The status is set before removal so the same order
											// object, still held in mOrders or another filter's
											// copy, reads as STATUS_40. The order sent to the server
											// is the one marked and removed: by the time the reply
											// comes, index may point at another order.
											order
													.setAppOrderStatusCode(
															OrderTabCode.STATUS_40
																	.getCode());
											cuList.remove(order);
											// Redraws so the remaining rows shift up over the
											// removed order.
											notifyDataSetChanged();
											v.setVisibility(View.GONE);
										} else if (t != null
												&& t.getMsg() != null) {
											tips(t.getMsg());
										} else {
											tips(getString(R.string.order_result_cancel_no));
										}
									}
								});

					}
				});

		builder.create().show();
	}

	/**
	 * Opens the confirmation screen for STATUS_05 and the evaluation screen for STATUS_20; for any
	 * other status the tap does nothing. renderProduct shows the button only for those two codes.
	 * tag and the cast view play no part in choosing the target.
	 */
	public void confirmOrderItemNotice(View view, int tag, OrderListModel order) {

		TextView v = (TextView) view;
		if (OrderTabCode.STATUS_05.getCode().equals(order.getAppOrderStatusCode())) {
			Intent intent = new Intent(getContext(), OrderConfirmActivity.class);
			intent.putExtra("orderId", order.getOrderId());
			intent.putExtra("ordNo", order.getOrderNo());
			intent.putExtra("statusN", order.getAppOrderStatusCode());
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is not an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		} else if (OrderTabCode.STATUS_20.getCode().equals(order.getAppOrderStatusCode())) {
			Intent intent = new Intent(getContext(),
					OrderEvaluteActivity.class);
			intent.putExtra("orderId", order.getOrderId());
			intent.putExtra("ordNo", order.getOrderNo());
			intent.putExtra("statusN", order.getAppOrderStatusCode());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			
		}
	}

	/**
	 * Rebuilds the product strip of one order row and sets its two buttons. Button visibility is
	 * decided before the empty-items return, so an order with no products still gets the right
	 * buttons but keeps whatever image list was cached for its position.
	 */
	private void renderProduct(LinearLayout container,
			List<OrderDetailModel> items, TextView cancelBtn, TextView confirmBtn,
			int postion) {
		// The container may come from a recycled row, so old product views are cleared first.
		container.removeAllViews();
		// Indexes getData() with the raw position, without the modulo used in getView.
		final OrderListModel order = getData().get(postion);
		String status = order.getAppOrderStatusCode();
		// Cancel is offered for STATUS_01, STATUS_05 and STATUS_10.
		if (OrderTabCode.STATUS_01.getCode().equals(status) || OrderTabCode.STATUS_05.getCode().equals(status)
				|| OrderTabCode.STATUS_10.getCode().equals(status)) {
			cancelBtn.setVisibility(View.VISIBLE);
		} else {
			cancelBtn.setVisibility(View.GONE);
		}
		
		// The same button confirms a STATUS_05 order and evaluates a STATUS_20 order; its text
		// shows which.
		if (OrderTabCode.STATUS_05.getCode().equals(status)) {
			confirmBtn.setVisibility(View.VISIBLE);
			confirmBtn.setText(getString(R.string.confirm_order));
		} else if (OrderTabCode.STATUS_20.getCode().equals(status)) {
			confirmBtn.setVisibility(View.VISIBLE);
			confirmBtn.setText(getString(R.string.evalute_order));
		} else {
			confirmBtn.setVisibility(View.GONE);
		}

		if (items == null || items.isEmpty()) {
			return;
		}
		// Reuses the position's list and clears it, so the stored list matches the products just
		// rendered; for example, three products give paths at indexes 0 to 2.
		List<String> list = image_urls_cache.get(postion);
		if (list == null) {
			list = new ArrayList<String>(items.size());
		}
		list.clear();
		for (int i = 0; i < items.size(); i++) {
			final OrderDetailModel item = items.get(i);
			list.add(i, item.getImagePath());
			View child = getInflater().inflate(
					R.layout.order_item_product_layout, null);
			container.addView(child);

			ImageView imageView = castView(child, R.id.product_cover,
					ImageView.class);
			// The tag carries the order position and image index that the shared listener needs to
			// open the popup at this image.
			imageView.setTag(R.id.tag_final_image, new Postion(postion, i));

			// Tapping the product row opens the product detail page for its SKU; the image has its
			// own listener.
			child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String sku = item.getSku();
					Intent intent = new Intent(mContext,
							ProductDetailActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("sku", sku);
					Log.i("TAG", sku);
					mContext.startActivity(intent);

				}
			});

			imageView.setOnClickListener(listener);

			// Height is capped at 68 dp converted to pixels; width is passed as 0.
			displayImage(imageView, item.getImagePath(),
					R.drawable.product_default, ABTextUtil.dip2px(getContext(), 68.0F), 0);

			TextView nameView = castView(child, R.id.product_name,
					TextView.class);
			nameView.setText(getNotNullStringValue(item.getCommonName()));

			TextView quantityView = castView(child, R.id.product_quanity,
					TextView.class);
			// Quantity shows as, for example, x2 for an amount of 2.
			quantityView.setText("x" + item.getAmount());

		}

		// Stored after the loop; since the same list object may already be in the map, this
		// matters mainly on a position's first render.
		image_urls_cache.put(postion, list);
	}

	/**
	 * One listener shared by every product image; it relies on the Postion tag set in
	 * renderProduct.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Postion postion = (Postion) v.getTag(R.id.tag_final_image);

			// The popup's list and start page are set before it is inflated and shown.
			showImages(postion);

			onpageClick.inflate(v, R.layout.common_on_look_image_list);
			onpageClick.showPopup();

		}
	};
	/**
	 * A single popup helper is reused for every image tap, so each tap overwrites its list and
	 * current page.
	 */
	private OnViewImagePageList onpageClick = new OnViewImagePageList();

	@SuppressWarnings("unchecked")
	private void showImages(Postion postion) {
		onpageClick.setList(image_urls_cache.get(postion.postion));
		onpageClick.setPageCurrent(postion.row);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<OrderListModel> getData() {
		return funnelOrders();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtracts one, treating list position 0 as a row before the orders: a tap at position 3
		// with 10 orders picks (3 - 1) % 10 = 2.
		final OrderListModel order = getData().get((position - 1) % getCount());
		String appOrderStatusCode = order.getAppOrderStatusCode();
		Log.i("TAG", "STAT" + appOrderStatusCode);
		Log.i("TAG", "POSITION" + (position - 1) % getCount());

		// STATUS_05 orders open the confirmation screen; every other status opens the detail view
		// with from set to order.
		if (OrderTabCode.STATUS_05.getCode().equals(appOrderStatusCode)) {
			Intent intent = new Intent(getContext(), OrderConfirmActivity.class);
			intent.putExtra("orderId", order.getOrderId());
			intent.putExtra("ordNo", order.getOrderNo());
			intent.putExtra("statusN", order.getAppOrderStatusCode());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			getContext().startActivity(intent);
		} else {
			Intent intent = new Intent(getContext(),
					OrderDetailViewActivity.class);
			intent.putExtra("orderId", order.getOrderId());
			intent.putExtra("statusN", appOrderStatusCode);
			intent.putExtra("ordNo", order.getOrderNo());
			intent.putExtra("from", "order");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			getContext().startActivity(intent);
		}

	}

	/**
	 * Shows a cached copy at once when the URL is in IMAGE_CACHES, otherwise starts a background
	 * download. When it finishes, a Bitmap is wrapped, cached by URL and shown, and any other
	 * result shows def_res. Only h is passed on to the downloader.
	 */
	@Override
	public void displayImage(final ImageView view, final String url,
			final int def_res, int h, int w) {

		Drawable dr = getCachedDrawable(url);
		if (dr != null) {
			view.setImageDrawable(dr);
		} else {
			ImageDownloader loader = new ImageDownloader(new TaskCallBack() {
				@Override
				public void callback(Object t) {

					if (view != null) {
						if (t instanceof Bitmap) {
							final Bitmap b = (Bitmap) t;
							// Wrapped with system resources, so the drawable takes the system's
							// display density rather than the app's.
							BitmapDrawable drawable = new BitmapDrawable(
									Resources.getSystem(), b);
							// The constant state, not the drawable, is cached so later hits can
							// make a fresh drawable that shares the same bitmap.
							IMAGE_CACHES
									.put(url,
											new WeakReference<Drawable.ConstantState>(
													drawable.getConstantState()));
							view.setImageDrawable(drawable);
						} else {
							view.setImageResource(def_res);
						}
					}
				}

			});
			loader.setMaxShowingHeight(h);
			loader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, url);
		}
	}

	/**
	 * Returns a new drawable from the cached state, or null when the URL was never cached or its
	 * reference has been cleared.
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

}
