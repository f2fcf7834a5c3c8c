/*
 * Backs a product search list whose rows show cover, name, short name, spec/unit, manufacturer, a
 * category badge and a follow toggle. The adapter keeps its own copy of the product list, binds
 * each row through a holder kept as the view's tag, and routes taps on the follow area to
 * setCocern, which calls ProductService to add the product to the collection or remove it. On a
 * reply with status "ok", the product's follow flag is flipped and notifyDataSetChanged redraws
 * the rows from it.
 */
package com.jallebex.patient.product.adapter;

import android.content.Context;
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
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.product.data.ProductService;
import com.jallebex.patient.product.model.Product;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.utils.ABTextUtil;
import com.jallebex.patient.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class ProductListAdapter extends BaseAdapter {

	/**
	 * The constructor copies the caller's products into this list, so later additions or removals
	 * in the caller's list are not seen here.
	 */
	List<Product> mProduct = new ArrayList<Product>();
	ProductService productService;
	Context mContext;

	public ProductListAdapter(Context context, List<Product> products) {
		this.mContext = context;
		if (!mProduct.isEmpty()) {
			mProduct.clear();
		}
		mProduct.addAll(products);
		// One ProductService is made per adapter and shared by every follow and unfollow request.
		productService = new ProductService(mContext);
	}
	
	@Override
	public int getCount() {
		return mProduct.size();
	}

	@Override
	public Object getItem(int position) {
		return mProduct.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Product item = mProduct.get(position);

		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.product_search_item_layout,null);
			holder.product_cover = (ImageView) convertView.findViewById(R.id.product_seach_cover);
			holder.concern = (RelativeLayout) convertView.findViewById(R.id.concern);
			holder.concern_img = (ImageView) convertView.findViewById(R.id.concern_img);
			holder.product_name = (TextView) convertView.findViewById(R.id.product_name);
			holder.projectShortName = (TextView) convertView.findViewById(R.id.projectShortName);
			holder.product_spec = (TextView) convertView.findViewById(R.id.product_spec);
			holder.product_creater = (TextView) convertView.findViewById(R.id.product_creater);
			holder.product_type = (TextView) convertView.findViewById(R.id.product_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String istrue = item.getFollowFlag();
		// Only the exact string "true" shows the followed icon; "false", null or any other value
		// shows the other one.
		holder.concern_img.setImageResource("true".equals(istrue) ? R.drawable.concern2: R.drawable.concern1);
		String categoryName = item.getCategory();
		// Picks the badge by the same rules as setType below, and hides it when the category is
		// null, empty or unmatched.
		if (categoryName != null && !"".equals(categoryName)) {
			holder.product_type.setVisibility(View.VISIBLE);
			if (categoryName.equals("处方药")) {
				holder.product_type.setText("Rx");
				holder.product_type.setBackgroundResource(R.drawable.product_type_red);
			}else if (categoryName.equals("OTC甲类")) {
				holder.product_type.setText("OTC");
				holder.product_type.setBackgroundResource(R.drawable.product_type_red);
			}else if (categoryName.equals("OTC乙类")) {
				holder.product_type.setText("OTC");
				holder.product_type.setBackgroundResource(R.drawable.product_type_green);
			}else {
				holder.product_type.setVisibility(View.GONE);
			}
		}else {
			holder.product_type.setVisibility(View.GONE);
		}
		DisplayImage.displayImage(holder.product_cover, item.getImagePath(),
				R.drawable.product_default,
				ABTextUtil.dip2px(mContext, 68), 0);
		holder.product_name.setText(item.getCommodityName());
		if (!StringUtils.isEmpty(item.getProjectShortName())) {
			holder.projectShortName.setVisibility(View.VISIBLE);
			holder.projectShortName.setText(item.getProjectShortName());
		}else {
			holder.projectShortName.setVisibility(View.GONE);
		}
		holder.product_spec.setText(item.getSpec() + "/" + item.getUnit());
		holder.product_creater.setText(item.getManufacturer());

		// A new listener is set on every bind, so the position it captures is the row's current
		// one even after recycling.
		holder.concern.setTag(position);
		holder.concern.setOnClickListener(new LoginEvent() {
			
			@Override
			public boolean needLogin() {
				return true;
			}
			
			@Override
			public void eventClick(View v) {
				// setCocern looks the product up again by position, so it acts on whatever the
				// list holds there at tap time.
				setCocern(holder.concern, holder.concern_txt, position);
				
			}
		});
		return convertView;
	}
	
	/**
	 * Applies to any given TextView the same badge rules that getView runs inline.
	 */
	public void setType(Product product,TextView product_type){
		String categoryName = product.getCategory();
		if (categoryName != null && !"".equals(categoryName)) {
			product_type.setVisibility(View.VISIBLE);
			if (categoryName.equals("处方药")) {
				product_type.setText("Rx");
				product_type.setBackgroundResource(R.drawable.product_type_red);
			}else if (categoryName.equals("OTC甲类")) {
				product_type.setText("OTC");
				product_type.setBackgroundResource(R.drawable.product_type_red);
			}else if (categoryName.equals("OTC乙类")) {
				product_type.setText("OTC");
				product_type.setBackgroundResource(R.drawable.product_type_green);
			}else {
				product_type.setVisibility(View.GONE);
			}
		}else {
			product_type.setVisibility(View.GONE);
		}
	}

	/**
	 * 加入、取消收藏
	 */
	public void setCocern(final View v, final TextView txt, final int position) {
		final Product item = mProduct.get(position);
		// Acts on the flag as read now: "false" sends an add request, "true" sends a delete
		// request, and null or any other value sends nothing.
		String istrue = item.getFollowFlag();
		String sku = item.getSku();
		Log.i("TAG", String.valueOf(istrue));

		if ("false".equals(istrue)) {
			productService.addCollection(sku,
					new TaskCallBack<ReturnData>() {

						@Override
						public void callback(ReturnData t) {
							// A null reply or any status other than "ok" leaves the flag and icon
							// unchanged and shows no message.
							if (t != null && "ok".equals(t.getStatus())) {
								// The flag is set first so that the redraw from
								// notifyDataSetChanged shows the followed icon for this product.
								item.setFollowFlag("true");
								((ImageView) v.findViewById(R.id.concern_img)).setImageResource(R.drawable.concern2);
								Tools.tips(mContext, mContext.getResources().getString(R.string.collect_success));
								notifyDataSetChanged();
							}
						}
					});
		}

		if ("true".equals(istrue)) {
			productService.deleteCollection(sku,
					new TaskCallBack<ReturnData>() {

						@Override
						public void callback(ReturnData t) {
							if (t != null && "ok".equals(t.getStatus())) {
								// Setting the flag back to "false" means the next tap on this row
								// sends an add request again.
								item.setFollowFlag("false");
								Tools.tips(mContext, mContext.getResources()
										.getString(R.string.cancel_collect_success));
								((ImageView) v.findViewById(R.id.concern_img))
										.setImageResource(R.drawable.concern1);
								notifyDataSetChanged();
							}
						}
					});
		}

	}

	/**
	 * A non-static inner class; its fields are private but the enclosing adapter can still read
	 * and write them.
	 */
	public class ViewHolder {
		private ImageView product_cover;
		private ImageView product_detail;
		private TextView product_spec;
		private TextView product_name;
		private TextView product_creater;
		private TextView product_type;
		private ImageView concern_img;
		private TextView concern_txt;
		private RelativeLayout concern;
		private TextView projectShortName;
	}
}
