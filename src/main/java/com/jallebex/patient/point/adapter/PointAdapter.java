/*
 * Binds each PointItem in the list it is given to a row showing the item, time, order number and
 * formatted point value, and reuses row views through a ViewHolder tag.
 */
package com.jallebex.patient.point.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.point.model.PointItem;
import com.jallebex.patient.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class PointAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The only constructor replaces this empty list with the caller's list and keeps that
	 * reference, so changes the activity makes to it show here after notifyDataSetChanged.
	 */
	List<PointItem> pointListModel =  new ArrayList<PointItem>();
	public PointAdapter(Context mContext, List<PointItem> pointList) {
		this.mContext = mContext;
		this.pointListModel = pointList;
	}

	@Override
	public int getCount() {
		return pointListModel.size();
	}

	@Override
	public Object getItem(int position) {
		return pointListModel.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when the list is cleared or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		PointItem point = pointListModel.get(position);
		ViewHolder holder;
		// New rows are inflated once and cache their four TextViews in the tag; recycled rows read
		// them back instead of searching the layout again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.point_item_layout, null);
			holder.consumeItem = (TextView)convertView.findViewById(R.id.consumeItem);
			holder.consumeTime = (TextView)convertView.findViewById(R.id.consumeTime);
			holder.voucherNo = (TextView)convertView.findViewById(R.id.voucherNo);
			holder.pointValue = (TextView)convertView.findViewById(R.id.pointValue);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.consumeItem.setText(point.getConsumeItem());
		holder.consumeTime.setText(point.getConsumeTime());
		holder.pointValue.setText(Tools.dataFormat(point.getPointValue()));
		// The voucher number is prefixed with a label meaning "Order No.:".
		holder.voucherNo.setText("订单号:"+point.getVoucherNo());
		return convertView;
	}
	public static class ViewHolder{
		TextView consumeItem;
		TextView consumeTime;
		TextView voucherNo;
		TextView pointValue;
	}
}
