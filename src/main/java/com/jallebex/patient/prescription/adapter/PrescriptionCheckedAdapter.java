/*
 * Binds reviewed prescription applications to list rows, one per PrsAppModel, showing the review
 * time, a status text, the review fields, a thumbnail of the first image, and buttons whose
 * visibility depends on the review status and on whether the order is confirmed. getView fills the
 * text fields and then calls renderProduct, which stores the row's image URL under its position in
 * image_urls_cache, loads the thumbnail through displayImage and sets the tap handlers. Thumbnails
 * come first from a static cache of weakly held drawable states, keyed by URL and shared by every
 * instance; otherwise an async ImageDownloader fetches them. Tapping a thumbnail reads the row
 * position from a keyed tag and opens the adapter's single OnViewImagePageList popup on that row's
 * URL list.
 */
package com.jallebex.patient.prescription.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.order.activity.OrderConfirmActivity;
import com.jallebex.patient.order.activity.OrderDetailViewActivity;
import com.jallebex.patient.prescription.activity.PrescriptionViewActivity;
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

public class PrescriptionCheckedAdapter extends AbstractAdapter<PrsAppModel> {
	
	
	  // 缓存图片
    static final HashMap<String, WeakReference<Drawable.ConstantState>> IMAGE_CACHES = new HashMap<String, WeakReference<Drawable.ConstantState>>();
	private List<PrsAppModel> prsDatas;
	private Context mContext;
	/**
	 * Maps a list position to the URLs its popup pages through. renderProduct rewrites the entry
	 * on each bind with at most one URL, the first image's path, and listener reads it back when
	 * that row's thumbnail is tapped.
	 */
	private Map<Integer, List<String>> image_urls_cache = new HashMap<Integer, List<String>>();

	public PrescriptionCheckedAdapter(Context context, List<PrsAppModel> datas) {
		this.mContext = context;
		this.prsDatas = datas;
	}
	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The item is taken at position modulo getCount(); for example, with a count of 5,
		// position 7 reads item 2.
		final PrsAppModel data = getData().get(position % getCount());

		ViewHolder holder;

		// Child views are looked up only when a row is inflated and are kept in a ViewHolder
		// stored as the row's plain tag. A recycled row gets its holder back through getTag, so
		// scrolling repeats no lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = getInflater().inflate(R.layout.prescription_item_checked_layout, null);
			holder.position=position;
			holder.prescription_sub_time=castView(convertView, R.id.prescription_sub_time,TextView.class);//处方审核时间
			holder.prescription_check=castView(convertView, R.id.prescription_check,TextView.class);//确认订单
			holder.prescription_imag=castView(convertView, R.id.prescription_imag,ImageView.class);//处方图片
			holder.prescription_state=castView(convertView, R.id.prescription_state,TextView.class);//处方状态
			holder.prescription_hospital_name=castView(convertView, R.id.prescription_hospital_name,TextView.class);//医院名称
			holder.prescription_keshi_name=castView(convertView, R.id.prescription_keshi_name,TextView.class);//科室名称
			holder.prescription_doctor_name=castView(convertView, R.id.prescription_doctor_name,TextView.class);//医生姓名
			holder.prescription_opinion_name=castView(convertView, R.id.prescription_opinion_name,TextView.class);//审核意见
			holder.prescription_container=castView(convertView, R.id.prescription_container,LinearLayout.class);//处方container
			holder.prescription_wait_area=castView(convertView, R.id.prescription_wait_area,LinearLayout.class);
			holder.order_check=castView(convertView, R.id.order_check,TextView.class);//查看订单

			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.prescription_sub_time.setText(getString(R.string.prescription_label_checktime)+data.getCheckTime());//处方审核时间

		
	
		// getCheckStatus() must not be null, because equals is called on it. "1" fills the four
		// labelled lines, and shows the status and the two lines a reused "2" row hid.
		if(data.getCheckStatus().equals("1")){
			holder.prescription_state.setText("审核通过");
			holder.prescription_hospital_name.setVisibility(View.VISIBLE);
			holder.prescription_keshi_name.setVisibility(View.VISIBLE);
			holder.prescription_hospital_name.setText("医院名称:"+data.getHospitalName());
			holder.prescription_keshi_name.setText("处方科室:"+data.getDepartment());
			holder.prescription_doctor_name.setText("医生名称:"+data.getDoctorName());
			holder.prescription_opinion_name.setText("审核意见:"+data.getCheckDesc());
			
		}
		// Besides hiding the hospital and department lines and the confirm button, "2" reuses the
		// doctor and opinion lines to show the review opinion and the rejection reason.
		if(data.getCheckStatus().equals("2")){
			holder.prescription_state.setText("审核未通过");//审核状态
			holder.prescription_hospital_name.setVisibility(View.GONE);
			holder.prescription_keshi_name.setVisibility(View.GONE);
			holder.prescription_check.setVisibility(View.GONE);
			holder.prescription_doctor_name.setText("审核意见:"+data.getCheckDesc());
			holder.prescription_opinion_name.setText("拒审原因:"+data.getRejectReason());
		}
		
		
		// This runs after the status branches, so its choice for prescription_check wins. A row
		// whose order is confirmed ends with the confirm button hidden whatever its status.
		renderProduct(holder, data, position);

		return convertView;

	}
	
	
	/**
	 * Handlers are set again on every bind because a recycled row would otherwise keep the
	 * listeners, and so the captured data, of the item it showed before.
	 */
	private void renderProduct(ViewHolder holder, final PrsAppModel data, int postion) {


		List<ImageModel> items=data.getImageModels();
		
		// An existing list for this position is reused and refilled in place; the items.size()
		// capacity hint only matters when a new list is made.
		List<String> list = image_urls_cache.get(postion);
		if (list == null) {
			list = new ArrayList<String>(items.size());
		}

		// 附加缓存
		list.clear();
		// With no images, the default image shows, a tap opens nothing and no URL is cached.
		if (items.size() > 0) {
			ImageModel item = items.get(0);
			list.add(0, item.getImagePath());
			holder.prescription_imag.setOnClickListener(this.listener);
			// The position goes in a tag keyed by R.id.tag_final_image, apart from the plain tag
			// that displayImage sets to the URL, so both can sit on the same view. Row 0 opens the
			// popup at its first page.
			holder.prescription_imag.setTag(R.id.tag_final_image, new Postion(postion, 0));
			// The height cap passed on is 68 dp converted to pixels for this context.
			displayImage(holder.prescription_imag, item.getImagePath(), R.drawable.product_default, ABTextUtil.dip2px(getContext(), 68), 0);
		} else {
			// Clearing the plain tag makes any download still running for this view fail the
			// url.equals(view.getTag()) check, so it cannot paint an older image over the default.
			holder.prescription_imag.setTag(null);
			holder.prescription_imag.setOnClickListener(null);
			holder.prescription_imag.setImageResource(R.drawable.product_default);
		}

		// This store matters when the list was created above; when the list came from the map, the
		// same, now refilled, object is put back.
		image_urls_cache.put(postion, list);
		//订单已确认时查看订单
		if("1".equals(data.getIsOrderConfirm())){
			holder.prescription_check.setVisibility(View.GONE);
			holder.order_check.setVisibility(View.VISIBLE);
			holder.order_check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					doViewOrder(data.getOrderId());

					
				}
			});
			holder.prescription_wait_area.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					doViewPrescription(data.getAppId());
					
				}
			});
		}else{
			//去确认订单（拒审的处方没有订单可确认）
			holder.prescription_check.setVisibility("2".equals(data.getCheckStatus()) ? View.GONE : View.VISIBLE);
			holder.order_check.setVisibility(View.GONE);
			holder.prescription_check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					doConfirmOrder(data.getOrderId());

					
				}
			});
			// In both branches a tap on the wait area opens the prescription view for getAppId().
			holder.prescription_wait_area.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				
					doViewPrescription(data.getAppId());
					
				}
			});
		}

	}
	
	private void doViewPrescription(String appId) {
		Intent intent = new Intent(getContext(), PrescriptionViewActivity.class);
		intent.putExtra("appId", appId);
		getContext().startActivity(intent);
	}
	/**
	 * Both order screens receive the id under the extra "orderId"; only this one also adds "from"
	 * with the value "prescription".
	 */
	private void doViewOrder(String orderId) {
		Intent intent = new Intent();
		intent.setClass(getContext(), OrderDetailViewActivity.class);
		intent.putExtra("orderId", orderId);
		intent.putExtra("from", "prescription");
		getContext().startActivity(intent);
	}

	private void doConfirmOrder(String orderId) {
		Intent intent = new Intent();
		intent.setClass(getContext(), OrderConfirmActivity.class);
		intent.putExtra("orderId", orderId);
		getContext().startActivity(intent);
	}
	/**
	 * One handler serves every thumbnail. The Postion keyed tag selects the row, and its URL list
	 * and page are given to the popup before it is inflated over the tapped view and shown.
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
	private void showImages(Postion postion) {
		onpageClick.setList(image_urls_cache.get(postion.postion));
		onpageClick.setPageCurrent(postion.row);
	}

	/**
	 * One popup object per adapter, reused for every tap. It is declared after listener, but
	 * listener reads it only when a click happens, after construction has finished.
	 */
	private OnViewImagePageList onpageClick = new OnViewImagePageList();

	@Override
	public List<PrsAppModel> getData() {
		return prsDatas;
	}
	/**
	 * On a cache hit the view gets a new drawable from the cached state at once. On a miss an
	 * ImageDownloader runs on its thread pool with h as the maximum showing height; its callback
	 * caches and shows the bitmap, or shows def_res when the result is not a Bitmap, null
	 * included.
	 */
	@Override
	public void displayImage(final ImageView view, final String url, final int def_res, final int h, final int w) {
		// The view's tag names the image it shows now; a download for an earlier row is dropped.
		view.setTag(url);
		Drawable dr=getCachedDrawable(url);
		if(dr!=null){
			view.setImageDrawable(dr);
		}else{
			ImageDownloader dloader = new ImageDownloader(new TaskCallBack() {
				@Override
				public void callback(Object result) {
					if (view != null && url.equals(view.getTag())) {
						if (result instanceof Bitmap) {
							Bitmap bitmap = (Bitmap) result;
							BitmapDrawable bbd = new BitmapDrawable(Resources.getSystem(), bitmap);
							// The constant state is cached rather than the drawable, so each later
							// hit builds its own drawable through newDrawable.
							IMAGE_CACHES.put(url, new WeakReference<Drawable.ConstantState>(bbd.getConstantState()));
							view.setImageDrawable(bbd);
						} else {
							view.setImageResource(def_res);
						}
					}

				}
			});
			dloader.setMaxShowingHeight(h);
			dloader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, url);
		}

	}
	 /**
	  * Returns null when the URL was never cached or its weakly held state has since been
	  * collected; in both cases displayImage downloads the image again.
	  */
	 private Drawable getCachedDrawable(String url) {
	        WeakReference<Drawable.ConstantState> wkD = IMAGE_CACHES.get(url);
	        if (wkD != null) {
	            Drawable.ConstantState state = wkD.get();
	            if (state != null) {
	                return state.newDrawable();
	            }
	        }
	        return null;
	    }
	 
	 
	/**
	 * The adapter keeps the very list passed to its constructor, so changes made to that list are
	 * shown after this call.
	 */
	public void refreshList() {
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {

		return prsDatas.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id is the position itself, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

	private static class ViewHolder {
		int position;
		TextView prescription_sub_time;//处方审核时间
		TextView prescription_state;//处方状态
		TextView prescription_hospital_name;//医院名称
		TextView prescription_keshi_name;//科室名称
		TextView prescription_doctor_name;//医生姓名
		TextView prescription_opinion_name;//审核意见
		TextView prescription_check_desc;
		LinearLayout prescription_container;//处方container
		TextView prescription_check;//确认订单
		ImageView prescription_imag;//处方图片
		LinearLayout prescription_wait_area;
		TextView order_check;
		
	}
	/**
	 * Pairs a list position with a page index in that position's URL list; renderProduct always
	 * sets the page index to 0.
	 */
	private class Postion {
		int postion;
		int row;

		public Postion(int postion, int row) {
			this.postion = postion;
			this.row = row;
		}
	}


}
