/*
 * Shows coupon rows with category, end date, description and an amount-specific image, in one of
 * two modes set by the action string. In "action_see" mode the rows only display. In
 * "action_select" mode, tapping a checkbox or a row marks that single coupon. A row tap also saves
 * the coupon's amount and id under "select_coup" through LogisticTransferData and finishes the
 * owning activity. sparseArray links positions to the checkboxes now showing them, couponData
 * holds the chosen coupon, getView keeps the map current, and selectOnlyCheck updates both.
 */
package com.jallebex.patient.personal.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.personal.activity.MyCuponesActivity;
import com.jallebex.patient.personal.model.LogisticTransferData;
import com.jallebex.patient.personal.model.MyCoupons;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyCuponesItemAdapter extends AbstractAdapter<MyCoupons> {
	private Context mContext;
	private List<MyCoupons> mItems;
	private SparseArray<CheckBox> sparseArray = new SparseArray<CheckBox>();
	/**
	 * Stays null until selectOnlyCheck finds the tapped position; the row tap treats null as
	 * nothing chosen.
	 */
	private MyCoupons couponData = null;
	private MyCuponesActivity activity;
	private String action;
	/**
	 * One transfer object serves every save, so each save overwrites the amount and id written
	 * before.
	 */
	LogisticTransferData data = new LogisticTransferData();

	public MyCuponesItemAdapter(Context context, List<MyCoupons> items,
			String act,MyCuponesActivity currentActivity) {
		mContext = context;
		mItems = items;
		action = act;
		activity=currentActivity;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public List<MyCoupons> getData() {
		return mItems;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MyCoupons item = mItems.get(position);
		Log.i("TAG", "item = " + item);
		ViewHolder holder;
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.my_coupons_item, null);
			holder = new ViewHolder();
			holder.position = position;
			holder.checkBox = castView(convertView, R.id.my_coupon_check,
					CheckBox.class);
			holder.my_coupon_image = castView(convertView,
					R.id.my_coupon_image, ImageView.class);
			holder.what = castView(convertView, R.id.what, TextView.class);
			holder.endtime = castView(convertView, R.id.endtime, TextView.class);
			holder.des = castView(convertView, R.id.des, TextView.class);
			holder.select_mycheck_ctrl = castView(convertView,
					R.id.select_mycheck_ctrl, RelativeLayout.class);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.what.setText((item.getGenus()) != null ? item.getGenus() : "");
		holder.endtime.setText(getDateToString(item.getEndDate()));
		holder.des.setText((item.getDescription()));
		
		imageShow(holder, position);
		
		// action must not be null; any value other than the two handled here leaves the checkbox
		// visible and attaches no listeners.
		if (action.equals("action_see")) {
			holder.checkBox.setVisibility(View.GONE);
		} else if (action.equals("action_select")) {

			holder.select_mycheck_ctrl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectOnlyCheck(position);
					if (couponData != null) {
						// A coupon with an amount of 0 or less is still recorded by its id, but
						// with an empty amount, and a tip is shown.
						if (couponData.getAmount() > 0) {
							data.setMyCoupon_amount(String.valueOf(couponData.getAmount()));
						} else {
							tips(getString(R.string.coupones_no_any));
							data.setMyCoupon_amount("");
						}
						data.setMyCoupon_id(couponData.getId());
						LogisticTransferData.writeToLocalStorage(data,"select_coup",getContext());
						activity.finish();
					} else {
						// With nothing chosen, the activity still finishes without writing
						// anything to storage.
						tips(getString(R.string.order_select_cupon));
						activity.finish();
					}
				}
			});

			holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectOnlyCheck(position);
					}
			});
			
			// Keyed by position, so rebinding the same position replaces the earlier checkbox. A
			// reused row's box leaves the position it had, and shows whether its coupon is chosen.
			int old = sparseArray.indexOfValue(holder.checkBox);
			if (old >= 0) {
				sparseArray.removeAt(old);
			}
			// This compares object identity, so only the exact object held in couponData counts as
			// chosen.
			holder.checkBox.setChecked(item == couponData);
			sparseArray.append(position, holder.checkBox);
		}
		return convertView;
	}
	
	/**
	 * Only amounts 10, 20, 50 and 100 set an image and a description colour; for any other amount,
	 * a reused row keeps what the previous coupon set.
	 */
	private void imageShow(final ViewHolder holder,int position){
		MyCoupons coup = mItems.get(position);
		int amount = coup.getAmount();
		Log.i("TAG", amount + "");
		Resources resource = getContext().getResources();
		switch (amount) {
		case 10:
			holder.my_coupon_image.setImageResource(R.drawable.coupones_10);
			holder.des.setTextColor(resource.getColor(R.color.couponse_10));
			break;
		case 20:
			holder.my_coupon_image.setImageResource(R.drawable.coupones_20);
			holder.des.setTextColor(resource.getColor(R.color.color_green));
			break;
		case 50:
			holder.my_coupon_image.setImageResource(R.drawable.coupones_50);
			holder.des.setTextColor(resource.getColor(R.color.blue));
			break;
		case 100:
			holder.my_coupon_image.setImageResource(R.drawable.coupones_100);
			holder.des.setTextColor(resource.getColor(R.color.red));
			break;
		}
	}

	/**
	 * Each key is the position its box shows. The box at position is checked and its coupon
	 * becomes couponData. Every other box is unchecked.
	 */
	private void selectOnlyCheck(int position) {
		if (sparseArray.size() > 0) {
			for (int i = 0; i < sparseArray.size(); i++) {
				CheckBox box = sparseArray.valueAt(i);
				if (sparseArray.keyAt(i) == position) {  //是否为当前点击项
					if (!box.isChecked()) {
						box.setChecked(true);
					}
					if (mItems != null && mItems.size() > 0) {
						couponData = mItems.get(position);
					}
				} else {
					if (box.isChecked()) {
						box.setChecked(false);
					}
				}
			}
		}
	}
	
	/**
	 * time is read as milliseconds since the epoch and formatted in the default time zone as year,
	 * month and day with Chinese unit characters.
	 */
	public String getDateToString(long time) { 
		Date d = new Date(time);
		SimpleDateFormat sf = new SimpleDateFormat("yyyy年MM月dd日"); 
	    return sf.format(d); 
	} 

	public void refreshList() {
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * position is set when the row is first inflated and is not updated when the row is reused.
	 */
	private static class ViewHolder {
		CheckBox checkBox;
		ImageView my_coupon_image;
		TextView what; //优惠券类别
		TextView endtime;
		TextView des;
		int position;
		RelativeLayout select_mycheck_ctrl;
	}

}
