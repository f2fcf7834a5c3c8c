/*
 * Fills a list of prescription records, choosing one of three row layouts (waiting, checked,
 * refused) from each record's check status and binding times, doctor details, thumbnails and click
 * handlers. getView inflates a fresh row and ViewHolder on every call, then hands off to the
 * render method for that status. Rows with images store their URLs in image_urls_cache under the
 * row position and tag each thumbnail with a Postion, so the shared click listener can open a
 * paged image popup at the tapped image. Thumbnails go through displayImage, which reuses
 * drawables from a static weak-reference cache keyed by URL and downloads them otherwise. Waiting
 * rows can be deleted through a confirm dialog and a service call that, on success, removes the
 * record from the backing list.
 */
package com.jallebex.patient.prescription.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.order.activity.OrderConfirmActivity;
import com.jallebex.patient.order.activity.OrderDetailViewActivity;
import com.jallebex.patient.order.activity.OrderLockingActivity;
import com.jallebex.patient.prescription.activity.PrescriptionViewActivity;
import com.jallebex.patient.prescription.data.PrescriptionService;
import com.jallebex.patient.prescription.model.ImageModel;
import com.jallebex.patient.prescription.model.PrsAppModel;
import com.jallebex.patient.prescription.model.PrsCheckStatus;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.OnViewImagePageList;
import com.jallebex.patient.utils.ABTextUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrescriptionAllAdapter extends AbstractAdapter<PrsAppModel> {
	private Context mContext;

	private List<PrsAppModel> prsDatas;
	/**
	 * Static, so all adapter instances share it. Values are weak references, so a collected
	 * drawable state makes getCachedDrawable return null and the image is downloaded again, while
	 * its URL key stays in the map.
	 */
	static final HashMap<String, WeakReference<ConstantState>> IMAGE_CACHES = new HashMap<String, WeakReference<ConstantState>>();
	/**
	 * Maps a row position to the image URLs shown in that row. showImages reads it to feed the
	 * popup pager, so an entry holds whatever the last render at that position stored.
	 */
	private Map<Integer, List<String>> image_urls_cache = new HashMap<Integer, List<String>>();

	public PrescriptionAllAdapter(Context mContext,List<PrsAppModel> datas) {
		this.mContext = mContext;
		this.prsDatas=datas;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The cancel dialog takes the item at this position from getData() when it opens.
		final int clickTag=position;
        final PrsAppModel data = getData().get(position % getCount());
        
        String checkStatus = data.getCheckStatus();
        
        Log.i("TAG", "checkStatus="+checkStatus);
        // convertView is never reused: each call inflates the layout for the status and builds a
        // new holder. Only the checked branch looks up order_check.
        if(PrsCheckStatus.STATUS_WAIT.getCode().equals(checkStatus)){
		
				convertView = getInflater().inflate(R.layout.prescription_item_wait_layout, null);
				holder=new ViewHolder();
				holder.position=position;
				holder.prescription_check = castView(convertView, R.id.prescription_check, TextView.class);
			
        }else if(PrsCheckStatus.STATUS_CHECKED.getCode().equals(checkStatus)){
        	
				convertView = getInflater().inflate(R.layout.prescription_item_checked_layout, null);
				holder=new ViewHolder();
				holder.position=position;
				holder.prescription_check = castView(convertView, R.id.prescription_check, TextView.class);
				holder.prescription_imag = castView(convertView, R.id.prescription_imag, ImageView.class);
				holder.prescription_hospital_name = castView(convertView, R.id.prescription_hospital_name, TextView.class);
				holder.prescription_keshi_name = castView(convertView, R.id.prescription_keshi_name, TextView.class);
				holder.prescription_doctor_name = castView(convertView, R.id.prescription_doctor_name, TextView.class);
				holder.prescription_opinion_name = castView(convertView, R.id.prescription_opinion_name, TextView.class);
				holder.order_check = castView(convertView, R.id.order_check, TextView.class);
        }else if(PrsCheckStatus.STATUS_REFUSE.getCode().equals(checkStatus)){
			
				convertView = getInflater().inflate(R.layout.prescription_item_refuse_layout, null);
				holder=new ViewHolder();
				holder.position=position;
				holder.prescription_check = castView(convertView, R.id.prescription_check, TextView.class);
				holder.prescription_imag = castView(convertView, R.id.prescription_imag, ImageView.class);
				holder.prescription_check_desc = castView(convertView, R.id.prescription_check_desc, TextView.class);
				holder.prescription_reject_reason = castView(convertView, R.id.prescription_reject_reason, TextView.class);
        }
       
        // These four views are looked up for every status, so each of the three layouts must
        // provide them.
        holder.prescription_sub_time = castView(convertView, R.id.prescription_sub_time, TextView.class);
		holder.prescription_state = castView(convertView, R.id.prescription_state, TextView.class);		
		holder.prescription_container = castView(convertView, R.id.prescription_container, LinearLayout.class);		
		holder.prescription_wait_area = castView(convertView, R.id.prescription_wait_area, LinearLayout.class);	
			
		convertView.setTag(holder);
			
		if(PrsCheckStatus.STATUS_WAIT.getCode().equals(checkStatus)){
			
			
			holder.prescription_sub_time.setText(getString(R.string.prescription_label_subtime)+ data.getCreateTime());				
			holder.prescription_check.setOnClickListener(new OnClickListener() {
		
				@Override
				public void onClick(View v) {
				
					cancelPrescriptionNotice(v,clickTag);
				}
			});
			renderProductWait(holder, data, position);
			
			// Only records with prsSource 0 show the cancel button; any other source hides it.
			int prsSource = data.getPrsSource();
			if(prsSource==0){
				
				holder.prescription_check.setVisibility(View.VISIBLE);
			}else{
				
				holder.prescription_check.setVisibility(View.GONE);
			}
			
		}else if(PrsCheckStatus.STATUS_CHECKED.getCode().equals(checkStatus)){
			
			holder.prescription_sub_time.setText(getString(R.string.prescription_label_checktime)+ data.getCheckTime());				
			holder.prescription_hospital_name.setText("医院:"+data.getHospitalName());				
			holder.prescription_keshi_name.setText("科室:"+data.getDepartment());			
			holder.prescription_doctor_name.setText("医生:"+data.getDoctorName());			
			holder.prescription_opinion_name.setText("审核意见:"+data.getCheckDesc());	
			
			renderProductChecked(holder, data, position);
			
			
		}else if(PrsCheckStatus.STATUS_REFUSE.getCode().equals(checkStatus)){
			
			holder.prescription_sub_time.setText(getString(R.string.prescription_label_refusetime)+ data.getCheckTime());	
			
			holder.prescription_check_desc.setText( data.getCheckDesc());	
			holder.prescription_reject_reason.setText( data.getRejectReason());
			
			renderProductRefuse(holder, data, position);
		}	
		
		return convertView;
	}
	
	private void renderProductWait(final ViewHolder holder, final PrsAppModel data, int postion) {
		// Thumbnails are appended one per image, so the container is emptied first to keep a
		// rebind from stacking duplicates.
		holder.prescription_container.removeAllViews();
		List<ImageModel> items = data.getImageModels();
		// A record with no images skips this block, leaving any earlier URL entry for this
		// position in place.
		if (!items.isEmpty()) {
			// An existing list for the position is reused and cleared, then refilled in image
			// order, so index i matches the row value in the Postion given to the i-th thumbnail.
			List<String> list = image_urls_cache.get(postion);
			if (list == null) list = new ArrayList<String>(items.size());
			list.clear();
			for (int i = 0; i < items.size(); i++) {
				ImageModel item = items.get(i);
				list.add(i, item.getImagePath());
				View child = getInflater().inflate( R.layout.prescription_item_img_layout, null);
				holder.prescription_container.addView(child);
				child.setPadding(ABTextUtil.dip2px(getContext(), 6), 0, 0, 0);
				ImageView imageView = castView(child, R.id.prescription_imag, ImageView.class);
				// The click listener reads this tag to find the row's URL list and the page to
				// open, e.g. the third thumbnail of row 4 carries Postion(4, 2).
				imageView.setTag(R.id.tag_final_image, new Postion(postion, i));
				imageView.setOnClickListener(listener);
				displayImage(imageView, item.getImagePath(), R.drawable.product_default, ABTextUtil.dip2px(getContext(), 68), 0);
			}

			if (!list.isEmpty()) {
				image_urls_cache.put(postion, list);
			}
		}
		
		holder.prescription_wait_area.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(getContext(),OrderLockingActivity.class);
				intent.putExtra("appId", data.getAppId());
				// The new-task flag lets the start succeed even when the context is not an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
		});
	}

	/**
	 * Shows only the first image, so the popup list for this row holds at most one URL.
	 */
	private void renderProductChecked(final ViewHolder holder, final PrsAppModel data, int postion) {
		List<ImageModel> items = data.getImageModels();
		List<String> list = image_urls_cache.get(postion);
		if (list == null)
			list = new ArrayList<String>(items.size());
		list.clear();
		if (items.size() > 0) {
			ImageModel item = items.get(0);
			list.add(0, item.getImagePath());

			holder.prescription_imag.setOnClickListener(listener);
			holder.prescription_imag.setTag(R.id.tag_final_image, new Postion(postion, 0));
			displayImage(holder.prescription_imag, item.getImagePath(), R.drawable.product_default, ABTextUtil.dip2px(
					getContext(), 68), 0);
		}
		// Unlike the waiting row, the entry is stored even when empty, replacing any older list
		// for this position.
		image_urls_cache.put(postion, list);
		
		// With isOrderConfirm "1" the row shows order_check, which opens the order details;
		// otherwise prescription_check opens order confirmation. In both cases the wait area opens
		// the prescription view.
		if("1".equals(data.getIsOrderConfirm())){
			holder.prescription_check.setVisibility(View.GONE);
			holder.order_check.setVisibility(View.VISIBLE);
			holder.order_check.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmOrderClick(data.getOrderId(),false);
				}
			});
			
			holder.prescription_wait_area.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doViewPrescription(data.getAppId());
				}
				
			});
			
		}else{
			holder.prescription_check.setVisibility(View.VISIBLE);
			holder.order_check.setVisibility(View.GONE);
			holder.prescription_check.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmOrderClick(data.getOrderId(),true);
				}
			});
			
			holder.prescription_wait_area.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doViewPrescription(data.getAppId());
				}
				
			});
		}
		

	}
	
	private void doViewPrescription(String appId){
		Intent intent=new Intent(getContext(),PrescriptionViewActivity.class);
		intent.putExtra("appId", appId);
		getContext().startActivity(intent);
	}
	
	/**
	 * 点击确认订单
	 */
	private void confirmOrderClick(String orderId,Boolean isConfirm) {
		// true opens the confirmation screen; false opens the read-only order details.
		if(isConfirm){
			Intent intent = new Intent();
			intent.setClass(getContext(), OrderConfirmActivity.class);
			intent.putExtra("orderId", orderId);
			getContext().startActivity(intent);
		}else{
			
			Intent intent = new Intent();
			intent.setClass(getContext(), OrderDetailViewActivity.class);
			intent.putExtra("orderId",orderId);
			// Marks the prescription list as the origin for the detail screen.
			intent.putExtra("from", "prescription");
			getContext().startActivity(intent);
			
		}
	}

	/**
	 * Binds the single thumbnail the same way as renderProductChecked, but sets no order or
	 * wait-area handlers.
	 */
	private void renderProductRefuse(final ViewHolder holder, final PrsAppModel data, int postion) {
		
		List<ImageModel> items = data.getImageModels();
		List<String> list = image_urls_cache.get(postion);
		if (list == null)
			list = new ArrayList<String>(items.size());
		list.clear();
		if (items.size() > 0) {
			ImageModel item = items.get(0);
			list.add(0, item.getImagePath());

			holder.prescription_imag.setOnClickListener(listener);
			holder.prescription_imag.setTag(R.id.tag_final_image, new Postion(postion, 0));
			displayImage(holder.prescription_imag, item.getImagePath(), R.drawable.product_default, ABTextUtil.dip2px(
					getContext(), 68), 0);
		}
		image_urls_cache.put(postion, list);
	}
	
	/**
	 * Fields are set only for the views the inflated layout has; the rest stay null, and each
	 * render path touches only the fields set for its status.
	 */
	private static class ViewHolder {
		int position;
		TextView prescription_sub_time;
		TextView prescription_state;
		LinearLayout prescription_container;
		ImageView prescription_imag;
		TextView prescription_hospital_name;
		TextView prescription_keshi_name;
		TextView prescription_doctor_name;
		TextView prescription_opinion_name;
		TextView prescription_check;
		TextView order_check;
		
		TextView prescription_check_desc;
		TextView prescription_reject_reason;
		LinearLayout prescription_wait_area;
	}
	
	/**
	 * postion is the list position used as the image_urls_cache key; row is the image index within
	 * that row and becomes the popup's starting page.
	 */
	private class Postion {
		public Postion(int postion, int row) {
			this.postion = postion;
			this.row = row;
		}

		int postion;
		int row;
	}

	/**
	 * Shared by every thumbnail. It needs the tag_final_image tag set during binding, and it loads
	 * the URL list and page before inflating and showing the popup.
	 */
	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Postion postion = (Postion) v.getTag(R.id.tag_final_image);
			showImages(postion);
			onpageClick.inflate(v, R.layout.common_on_look_image_list);
			onpageClick.showPopup();
		}
	};
	private OnViewImagePageList onpageClick = new OnViewImagePageList();
	
	/**
	 * v is the cancel button that was tapped; it is hidden once the delete succeeds.
	 */
	public void cancelPrescriptionNotice(final View v,final int index) {
		// Taken now: a removal that returns while the dialog is open shifts the positions.
		final PrsAppModel order=getData().get(index);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getString(R.string.prescription_confirm));
		builder.setNegativeButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();

					}
				});
		builder.setPositiveButton(getString(R.string.btn_sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog  , int which) {
						// The list is read when the user confirms, so the removal below acts on
						// the adapter's current list.
						final List<PrsAppModel> cuList = getData();
						Log.i("TAG", "appId = "+order.getAppId());
						// The callback covers three outcomes: success removes the record and
						// refreshes; a failure with a message shows that message; anything else,
						// including a null result, shows the generic delete failure text.
						new PrescriptionService(getContext()).deleteUserPrs(order.getAppId(), new TaskCallBack<ReturnData>() {

						@Override
						public void callback(ReturnData t) {
							if(t!=null&&t.isOk()){
								tips(getString(R.string.delete_success));
								// getData() returns the list passed to the constructor, so this
								// removal also changes the caller's list. The item is removed, not
								// its old position, which an earlier removal may have shifted.
								cuList.remove(order);
								notifyDataSetChanged();
								((TextView)v).setVisibility(View.GONE);
							}
							else if(t != null && t.getMsg() != null){
								tips(t.getMsg());
							}else{
								tips(getString(R.string.delete_fail));
							}
							
						}
						});

					}
				});
		builder.create().show();
	}
	
	 private void showImages(Postion postion) {

			// The list is looked up by the row position at tap time, so the popup pages through
			// that row's stored URLs.
			onpageClick.setList(image_urls_cache.get(postion.postion));
			onpageClick.setPageCurrent(postion.row);

		}

	@Override
	public List<PrsAppModel> getData() {
		return prsDatas;
	}
	@Override
	public void displayImage(final ImageView view, final String url,final int def_res,final int h,final int w) {
		// A cache hit is shown at once; otherwise the download runs asynchronously and its
		// callback sets the image on this same view.
		final Drawable dr = getCachedDrawable(url);
		if (dr != null) {
			view.setImageDrawable(dr);
		} else {
			ImageDownloader loader = new ImageDownloader(new TaskCallBack() {
				@Override
				public void callback(Object t) {
					if (view != null) {
						if (t instanceof Bitmap) {
							Bitmap b = (Bitmap) t;
							// Built with the system Resources, so the drawable's density comes
							// from the system resources rather than the app's.
							BitmapDrawable drawable = new BitmapDrawable(Resources.getSystem(), b);
							// The constant state is cached instead of the drawable, so each later
							// hit gets its own drawable from newDrawable while sharing the bitmap.
							IMAGE_CACHES.put(url, new WeakReference<Drawable.ConstantState>(drawable.getConstantState()));
							view.setImageDrawable(drawable);
						} else {
							// Any non-Bitmap result, such as a failed download, falls back to the
							// default resource.
							view.setImageResource(def_res);
						}
					}
				}
			});
			loader.setMaxShowingHeight(h);
			// Runs on the thread pool named by ImageDownloader, with the URL as the only argument.
			loader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, url);
		}

	}

	/**
	 * Returns null both when the URL was never cached and when its weakly held state has been
	 * collected; a hit yields a fresh drawable from the shared state.
	 */
	private Drawable getCachedDrawable(String key) {
		WeakReference<ConstantState> reference = IMAGE_CACHES.get(key);
		if (reference != null) {
			ConstantState entry = reference.get();
			if (entry != null) {
				return entry.newDrawable();
			}
		}
		return null;
	}
	/**
	 * Lets callers redraw the rows after they change the list passed to the constructor.
	 */
	public void refreshList(){
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Reads the same list that getData returns.
		return prsDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so after a removal the same record gets a different id.
		return position;
	}

}
