/*
 * Lays products out two to a row for a list view: row p holds products 2p and 2p+1, and the count,
 * item and binding methods all use that index math. getView fills the left cell, then fills the
 * right cell only when a second product exists, and gives each cell a category badge and a click
 * handler. A click opens the web detail screen with the product's name, its sku and a link built
 * from a stored login token and the sku. Rows are recycled through a holder kept in the view's
 * tag.
 */
package com.jallebex.patient.product.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jallebex.base.utils.DisplayImage;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.R;
import com.jallebex.patient.product.activity.ProductWebDetailActivity;
import com.jallebex.patient.product.model.Product;
import com.jallebex.patient.utils.ABTextUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ProductGridAdpter extends BaseAdapter {
	List<Product> mproduct;
	Context mContext;
	LayoutInflater inflater;

	public ProductGridAdpter(Context mContext, List<Product> productList) {
		this.mproduct = productList;
		this.mContext = mContext;
		Log.i("TAG", productList.size() + "");
		inflater = LayoutInflater.from(mContext);
	}

	// two products per row
	@Override
	public int getCount() {
		// Rounds up: 5 products give 5/2+1 = 3 rows, 4 give 2, and an empty list gives 0.
		return mproduct.size() % 2 == 1 ? mproduct.size() / 2 + 1 : mproduct.size() / 2;
	}

	@Override
	public Object getItem(int position) {
		// Returns a List of one or two products, not a single Product; e.g. with 5 products, row 2
		// yields only index 4.
		List<Product> products = new ArrayList<Product>();
		Product product = mproduct.get(position*2);
		products.add(product);
		Product oddProduct = getOddProduct(position);
		if (oddProduct!= null) {
			products.add(oddProduct);
		}
		return products;
	}
	
	/**
	 * Gives the right-hand product of the row, or null when 2*position+1 is past the end, as in
	 * the last row of an odd-length list.
	 */
	public Product getOddProduct(int position){
		Product product = null;
		if (position*2 + 1 < mproduct.size()) {
			product = mproduct.get(position*2 + 1);
		}
		return product;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Index 2*position is in range for every position below getCount, so the left cell always
		// has a product.
		Product mProduct = mproduct.get(position*2);
		Product oddProduct = getOddProduct(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// 传 null 不能指定要显示的宽度
			convertView = inflater.inflate(R.layout.product_grid_item_layout, null);
			holder.product_img = (ImageView) convertView.findViewById(R.id.product_item_cover);
			holder.product_img_0 = (ImageView) convertView.findViewById(R.id.product_item_cover_0);
			holder.product_name = (TextView) convertView.findViewById(R.id.product_item_name);
			holder.product_name_0 = (TextView) convertView.findViewById(R.id.product_item_name_0);
			holder.product_drog = (TextView) convertView.findViewById(R.id.product_item_type);
			holder.product_drog_0 = (TextView) convertView.findViewById(R.id.product_item_type_0);
			holder.product_spec = (TextView)convertView.findViewById(R.id.product_item_spec);
			holder.product_spec_0 = (TextView)convertView.findViewById(R.id.product_item_spec_0);
			holder.product_item = (RelativeLayout)convertView.findViewById(R.id.product_item);
			holder.product_item_0 = (RelativeLayout)convertView.findViewById(R.id.product_item_0);
			holder.product_type = (TextView)convertView.findViewById(R.id.product_type) ;
			holder.product_type0 = (TextView)convertView.findViewById(R.id.product_type0) ;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DisplayImage.displayImage(holder.product_img,mProduct.getImagePath(), R.drawable.product_default, ABTextUtil.dip2px(mContext, 68),0);
		holder.product_name.setText(mProduct.getCommodityName());
		// Visibility is set on both branches so a recycled row never keeps the short name of an
		// earlier product.
		if (!StringUtils.isEmpty(mProduct.getProjectShortName())) {
			holder.product_drog.setVisibility(View.VISIBLE);
			holder.product_drog.setText(mProduct.getProjectShortName());
		}else {
			holder.product_drog.setVisibility(View.GONE);
		}
		holder.product_spec.setText(mProduct.getSpec() + "/" + mProduct.getUnit());
		// Both cells carry their product's sku as tag and get a fresh click listener on every
		// bind, replacing the one from the row's previous product.
		holder.product_item.setTag(mProduct.getSku());
		bindEvent(holder.product_item ,mProduct);
		setType(mProduct, holder.product_type);
		// The right cell is filled only when the row has a second product; otherwise it is hidden, so
		// a recycled row shows and opens nothing of its previous product.
		if ( oddProduct != null ) {
			holder.product_item_0.setVisibility(View.VISIBLE);
			DisplayImage.displayImage(holder.product_img_0,oddProduct.getImagePath(), R.drawable.product_default, ABTextUtil.dip2px(mContext, 68),0);
			holder.product_name_0.setText(oddProduct.getCommodityName());
			if (!StringUtils.isEmpty(oddProduct.getProjectShortName())) {
				holder.product_drog_0.setVisibility(View.VISIBLE);
				holder.product_drog_0.setText(oddProduct.getProjectShortName());
			}else {
				holder.product_drog_0.setVisibility(View.GONE);
			}
			holder.product_spec_0.setText(oddProduct.getSpec() + "/" + oddProduct.getUnit());
			holder.product_item_0.setTag(oddProduct.getSku());
			setType(oddProduct, holder.product_type0);
			bindEvent(holder.product_item_0 ,oddProduct);
		} else {
			// INVISIBLE, unlike GONE, keeps the cell's space in the layout.
			holder.product_item_0.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Maps the category to a badge: 处方药 gives Rx on red, OTC甲类 gives OTC on red, and OTC乙类 gives
	 * OTC on green. A null, empty or any other category hides the badge.
	 */
	public void setType(Product product,TextView product_type){
		String categoryName = product.getCategory();
		if (categoryName == null ||"".equals(categoryName)) {
			product_type.setVisibility(View.GONE);
		}else {
			product_type.setVisibility(View.VISIBLE);
			if ("处方药".equals(categoryName)) {
				product_type.setText("Rx");
				product_type.setBackgroundResource(R.drawable.product_type_red);
			}else if ("OTC甲类".equals(categoryName)) {
				product_type.setText("OTC");
				product_type.setBackgroundResource(R.drawable.product_type_red);
			}else if ("OTC乙类".equals(categoryName)) {
				product_type.setText("OTC");
				product_type.setBackgroundResource(R.drawable.product_type_green);
			}else {
				product_type.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The listener reads the product captured at bind time, so it opens the product the cell
	 * showed when it was last bound.
	 */
	private void bindEvent(final View view,final Product product) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sku = product.getSku() ;
				// The token comes from the private "data" preferences; when it is absent, the
				// default empty string is what gets encoded into the link.
				String token = mContext.getSharedPreferences("data", Context.MODE_PRIVATE).getString("token", "");
				Intent intent = new Intent(mContext, ProductWebDetailActivity.class);
				// NEW_TASK is needed because mContext can be any Context, and starting an activity
				// from a non-Activity context requires this flag.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", product.getCommodityName());
				intent.putExtra("sku",sku);
				StringBuilder builder = new StringBuilder();
				try {
				   // The link passes the encoded token and an encoded target page as query values;
				   // the sku is appended after the encoded target as plain text.
				   builder.append("https://wx.pharmacy.example/wechatAuth/createCookieFromApp?token=")
				   .append(URLEncoder.encode(token,"utf-8"))
				   .append("&targetUrl=")
				   .append(URLEncoder.encode("https://wx.pharmacy.example/#/viewMedicineDetail?sku=","utf-8"))
				   .append(sku);
				   
				   intent.putExtra("link_url",builder.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				mContext.startActivity(intent);
			}
		};
		view.setOnClickListener(listener);
	}

	/**
	 * Fields without a suffix belong to the left cell and those ending in 0 to the right cell.
	 */
	public static class ViewHolder {
		 ImageView product_img;
		 ImageView product_img_0;
		 TextView product_name;
		 TextView product_name_0;
		 TextView product_drog;
		 TextView product_drog_0;
		 TextView product_spec;
		 TextView product_spec_0;
		 RelativeLayout product_item;
		 RelativeLayout product_item_0;
		 TextView product_type;
		 TextView product_type0;
	}
}
