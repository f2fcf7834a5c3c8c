/*
 * Binds refused prescription applications to list rows, showing the refusal time, review opinion,
 * pharmacist name and rejection reason as text, plus a thumbnail of the first prescription image.
 * getView fills the text and calls renderProduct, which stores the row's image URL under its
 * position in image_urls_cache, loads the thumbnail through displayImage and sets the tap handler.
 * Thumbnails come first from a static cache of weakly held drawable states, keyed by URL and
 * shared by every instance; otherwise an async ImageDownloader fetches them and drops its result
 * if the view has since been bound to another URL. A tap opens the adapter's single
 * OnViewImagePageList popup on that row's URL list.
 */
package com.jallebex.patient.prescription.adapter;

import android.content.Context;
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

public class PrescriptionRefuseAdapter extends AbstractAdapter<PrsAppModel> {

	
	
	  // 缓存图片
    static final HashMap<String, WeakReference<Drawable.ConstantState>> IMAGE_CACHES = new HashMap<String, WeakReference<Drawable.ConstantState>>();
	private List<PrsAppModel> prsDatas;
	private Context mContext;
	/**
	 * Maps a list position to the URLs shown in its popup; each bind rewrites the entry with at
	 * most the first image's path.
	 */
	private Map<Integer, List<String>> image_urls_cache = new HashMap<Integer, List<String>>();
	
	public PrescriptionRefuseAdapter(Context context, List<PrsAppModel> datas) {
		this.mContext = context;
		this.prsDatas = datas;
	}
	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The item is taken at position modulo getCount(); for example, with a count of 4,
		// position 6 reads item 2.
		final PrsAppModel data = getData().get(position % getCount());

		ViewHolder holder;

		// Child views are looked up once per inflated row and kept in a ViewHolder stored as the
		// row's plain tag; recycled rows get it back through getTag.
		if (convertView == null) {

			convertView = getInflater().inflate(R.layout.prescription_item_refuse_layout, null);
			
			holder = new ViewHolder();
			
			holder.position=position;
			holder.prescription_sub_time=castView(convertView, R.id.prescription_sub_time,TextView.class);//处方审核时间
			holder.prescription_check_desc=castView(convertView, R.id.prescription_check_desc,TextView.class);//审核意见
			holder.prescription_check_doc=castView(convertView, R.id.prescription_check_doc,TextView.class);//审核药师
			holder.prescription_reject_reason=castView(convertView, R.id.prescription_reject_reason,TextView.class);//拒绝原因
			holder.prescription_container=castView(convertView, R.id.prescription_container,LinearLayout.class);//处方container
			holder.prescription_imag=castView(convertView, R.id.prescription_imag,ImageView.class);//处方图片
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.prescription_sub_time.setText(getString(R.string.prescription_label_refusetime)+data.getCheckTime());//处方拒绝时间
		
		// All three texts are set on every bind, so a recycled row never keeps the previous item's
		// values.
		holder.prescription_check_desc.setText(data.getCheckDesc());
		holder.prescription_check_doc.setText(data.getPharmacistName());
		holder.prescription_reject_reason.setText(data.getRejectReason());//拒绝原因
		
		renderProduct(holder, data, position);

		return convertView;

	}
	
	
	/**
	 * The thumbnail click handler is reset on every bind, so a recycled row cannot open the popup
	 * for the row it showed before.
	 */
	private void renderProduct(ViewHolder holder, final PrsAppModel data, final int postion) {


		List<ImageModel> items=data.getImageModels();
		
		// An existing list for this position is cleared and refilled in place; a new one is made
		// only the first time.
		List<String> list = image_urls_cache.get(postion);
		if (list == null) {
			list = new ArrayList<String>(items.size());
		}

		// 附加缓存
		list.clear();
		// With no images, the default image shows, a tap opens nothing and the cached list stays
		// empty.
		if (items.size() > 0) {
			ImageModel item = items.get(0);
			list.add(0, item.getImagePath());
			holder.prescription_imag.setOnClickListener(this.listener);
			// The position sits in a tag keyed by R.id.tag_final_image, apart from the plain tag
			// that displayImage sets to the URL. Page 0 is the first image.
			holder.prescription_imag.setTag(R.id.tag_final_image, new Postion(postion, 0));
			displayImage(holder.prescription_imag, item.getImagePath(), R.drawable.product_default, ABTextUtil.dip2px(getContext(), 68), 0);
		} else {
			// Clearing the plain tag makes any download still running for this view fail its URL
			// check in the callback, so the default image stays.
			holder.prescription_imag.setTag(null);
			holder.prescription_imag.setOnClickListener(null);
			holder.prescription_imag.setImageResource(R.drawable.product_default);
		}

		image_urls_cache.put(postion, list);

	}
	
	/**
	 * Reads the Postion keyed tag set in renderProduct, gives that row's URL list and page to the
	 * popup, then inflates it over the tapped view and shows it.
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
	 * Declared after listener, but listener reads it only at click time, after construction has
	 * finished.
	 */
	private OnViewImagePageList onpageClick = new OnViewImagePageList();

	@Override
	public List<PrsAppModel> getData() {
		return prsDatas;
	}
	@Override
	public void displayImage(final ImageView view, final String url, final int def_res, final int h, final int w) {
		// The view's tag names the image it shows now; a download for an earlier row is dropped.
		view.setTag(url);
		Drawable dr=getCachedDrawable(url);
		if(dr!=null){
			view.setImageDrawable(dr);
		}else{
			// The callback runs only if the view still carries this URL as its plain tag. A Bitmap
			// is cached by its constant state and shown; any other result, null included, shows
			// def_res.
			ImageDownloader dloader = new ImageDownloader(new TaskCallBack() {
				@Override
				public void callback(Object result) {
					if (view != null && url.equals(view.getTag())) {
						if (result instanceof Bitmap) {
							Bitmap bitmap = (Bitmap) result;
							BitmapDrawable bbd = new BitmapDrawable(Resources.getSystem(), bitmap);
							IMAGE_CACHES.put(url, new WeakReference<Drawable.ConstantState>(bbd.getConstantState()));
							view.setImageDrawable(bbd);
						} else {
							view.setImageResource(def_res);
						}
					}

				}
			});
			// The cap is the height passed in, 68 dp in pixels when called from renderProduct.
			dloader.setMaxShowingHeight(h);
			dloader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, url);
		}

	}
	 /**
	  * Returns a new drawable from the cached state, or null when the URL was never cached or its
	  * weakly held state has been collected.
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
	 * The adapter keeps the same list object given to its constructor, so changes to it are shown
	 * after this call.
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

		// Ids equal positions, so an item's id changes when items before it are added or removed.
		return position;
	}
	

	
	private static class ViewHolder {
		int position;
		TextView prescription_sub_time;//处方拒绝时间
		TextView prescription_check_desc;//审核意见
		TextView prescription_check_doc;//审核药师
		TextView prescription_reject_reason;//拒绝原因
		LinearLayout prescription_container;//处方container
		ImageView prescription_imag;//处方图片
	}
	/**
	 * Pairs a list position with a page index in its URL list; the page index is always 0 here.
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
