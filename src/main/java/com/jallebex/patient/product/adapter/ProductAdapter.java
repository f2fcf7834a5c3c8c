/*
 * Supplies a list view with one row per product from the given list, inflating the row layout once
 * and reusing it through a holder stored as the view's tag. Each bind shows the product's image,
 * name and spec/unit text. The list is held by reference, so the caller's changes appear once the
 * view is told the data changed.
 */
package com.jallebex.patient.product.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallebex.base.utils.DisplayImage;
import com.jallebex.patient.R;
import com.jallebex.patient.product.model.Product;
import com.jallebex.patient.utils.ABTextUtil;

import java.util.List;

public class ProductAdapter extends BaseAdapter {
	List<Product> mproduct;
	Context mContext;
	LayoutInflater inflater;

	/**
	 * The list is kept, not copied; a null list fails at the size call used for logging.
	 */
	public ProductAdapter(Context mContext, List<Product> productList) {
		this.mproduct = productList;
		this.mContext = mContext;
		Log.i("TAG", productList.size() + "");
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mproduct.size();
	}

	@Override
	public Object getItem(int position) {
		return mproduct.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Product mProduct = mproduct.get(position);

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// 传 null 不能指定要显示的宽度
			convertView = inflater.inflate(R.layout.product_item_layout, null);
			holder.product_img = (ImageView) convertView.findViewById(R.id.product_item_cover);
			holder.product_name = (TextView) convertView.findViewById(R.id.product_item_name);
			holder.product_drog = (TextView) convertView.findViewById(R.id.product_item_type);
			holder.product_spec = (TextView)convertView.findViewById(R.id.product_item_spec);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Loads the image with the default product drawable and 68 dp converted to pixels for this
		// screen.
		DisplayImage.displayImage(holder.product_img,mProduct.getImagePath(), R.drawable.product_default, ABTextUtil.dip2px(mContext, 68),0);
		holder.product_name.setText(mProduct.getCommodityName());
		// Joins spec and unit with a slash, e.g. "10mg" and "box" give "10mg/box"; a null field
		// prints as "null".
		holder.product_spec.setText(mProduct.getSpec() + "/" + mProduct.getUnit());
		return convertView;
	}

	public static class ViewHolder {
		ImageView product_img;
		TextView product_name;
		TextView product_drog;
		TextView product_spec;
	}
}
