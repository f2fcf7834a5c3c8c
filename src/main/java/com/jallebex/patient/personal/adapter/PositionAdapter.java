/*
 * Turns an ordered list of City rows into a grouped list: each row's treeId and parentId decide
 * whether it is a province header or a city, so the caller's order alone forms the groups; the
 * adapter never sorts.
 */
package com.jallebex.patient.personal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.personal.model.City;

import java.util.List;

/**
 * 城市选择列表：省为分组标题（province_name），其后是该省的城市（city_name）。
 */
public class PositionAdapter extends BaseAdapter {

	Context mContext;
	List<City> citys;

	public PositionAdapter(Context context, List<City> list) {
		mContext = context;
		citys = list;
	}

	@Override
	public int getCount() {
		return citys.size();
	}

	@Override
	public Object getItem(int position) {
		return citys.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		City city = citys.get(position);
		ViewHolder holder;
		// First inflation caches both text views in a ViewHolder stored as the tag; recycled rows
		// fetch them back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.city_item_layout, null);
			holder.province_name = (TextView) convertView.findViewById(R.id.province_name);
			holder.city_name = (TextView) convertView.findViewById(R.id.city_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 省：treeId 为 "1" 且 parentId 为 "0"
		if ("1".equals(city.getTreeId()) && "0".equals(city.getParentId())) {
			// Both views are set on every bind, because a recycled row may last have shown the
			// other kind.
			holder.province_name.setVisibility(View.VISIBLE);
			holder.province_name.setText(city.getName());
			holder.city_name.setVisibility(View.GONE);
		} else {
			holder.city_name.setVisibility(View.VISIBLE);
			holder.city_name.setText(city.getName());
			holder.province_name.setVisibility(View.GONE);
		}
		return convertView;
	}

	public static class ViewHolder {
		TextView province_name;
		TextView city_name;
	}
}
