/*
 * Shows the signed-in user's products from the "emption" list in a pull-to-refresh list and opens
 * a product detail page when a row is tapped. onCreateView builds the list and starts the only
 * automatic fetch. fetchData loads through MedicineBoxService and passes the merged list to
 * renderData, which installs a fresh adapter and refresh listener. The product list is shared by
 * the fetch callback, the adapter and the click handler. Unlike resume-driven reloading, new data
 * arrives here only on creation or pull to refresh.
 */
package com.jallebex.patient.box.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.box.data.MedicineBoxService;
import com.jallebex.patient.box.model.Product;
import com.jallebex.patient.box.ui.ProductItemView;
import com.jallebex.patient.common.adapter.AbstractAdapter;
import com.jallebex.patient.common.fragment.BaseV4Fragment;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.product.activity.ProductWebDetailActivity;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.ABTextUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EmptionFragment extends BaseV4Fragment implements AdapterView.OnItemClickListener {
	Context mContext;
	private PullToRefreshListView listView;
	private Product pro;
	List<Product> product;
	private Gson gson = new Gson();

	public EmptionFragment() {
	}

	public EmptionFragment(Context context) {
		mContext = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 系统重建时用无参构造，context 取所在的 Activity
		if (mContext == null) {
			mContext = getActivity();
		}
		View frameView = inflater.inflate(R.layout.box_frame_layout, null);
		listView = (PullToRefreshListView) frameView.findViewById(R.id.medical_list);
		listView.setOnItemClickListener(this);
		// Created before fetchData because the callback appends into this list and the adapter
		// displays it directly.
		product = new ArrayList<Product>();
		fetchData();
		return frameView;
	}

	/**
	 * 数据 获取
	 */
	private void fetchData() {
		User user = GlobalEnvironment.getEnv().getUser_2();
		// Without a user no request is made and no loading indicator is shown.
		if (user != null) {
			showLoading();
			String api = "emption";
			MedicineBoxService service = new MedicineBoxService(getContext());
			service.fetchProducts(api,new TaskCallBack<List<Product>>() {
				@Override
				public void callback(List<Product> t) {
					hideLoading();
					if (t != null) {
						listView.onRefreshComplete();
						// Reversing both lists, appending and reversing again puts the new items
						// first, each group in its own order: product [a,b] with t [c,d] ends as
						// [c,d,a,b]. After a refresh clears product, the result equals t in order,
						// though t is left reversed.
						Collections.reverse(product);
						Collections.reverse(t);
						product.addAll(t);
						Collections.reverse(product);
						renderData(product);
					} else {
						// A null result counts as a failed load and only the fail_data message is
						// shown.
						tips(getString(R.string.fail_data));
					}
				}
			});
		}
	}

	private void renderData(List<Product> tem) {
		if (tem != null) {
			// The adapter is a local captured by the refresh listener below; each render installs
			// a new listener bound to the newest adapter.
			KitAdapter adapter = new KitAdapter(mContext, tem);
			listView.setAdapter(adapter);
			listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// Emptying and notifying first clears the visible rows before the reload fills
					// the same list again.
					product.clear();
					adapter.notifyDataSetChanged();
					fetchData();
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		// List positions run one higher than indexes into product, so position 1 is the first
		// product.
		Product pro = product.get(position - 1);
		String sku = pro.getSku();
		// An empty token is used when none is stored.
		String token = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE).getString("token", "");
		Intent intent = new Intent(getActivity(), ProductWebDetailActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("title", pro.getCommodityName());
		intent.putExtra("sku", sku);
		try {
			// Token and target page address are URL-encoded as query values, and sku is appended
			// after the encoded target as its tail.
			intent.putExtra("link_url", "https://wx.pharmacy.example/wechatAuth/createCookieFromApp?token=" + URLEncoder.encode(token, "utf-8") + "&targetUrl=" + URLEncoder.encode("https://wx.pharmacy.example/#/viewMedicineDetail?sku=", "utf-8") + sku);
		} catch (Exception e) {
			e.printStackTrace();
		}
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only statistics are reported on resume; no reload happens here.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	class KitAdapter extends AbstractAdapter<Product> {
		private List<Product> items;
		/**
		 * 88 dp converted to pixels through the fragment's mContext, computed once per adapter.
		 */
		private int itemHeight = ABTextUtil.dip2px(getContext(), 88);

		public KitAdapter(Context context, List<Product> tem) {
			// The context argument is not kept; getContext returns the fragment's mContext.
			items = tem;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getInflater().inflate(R.layout.box_medicine_item_layout, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
			}
			// The inflated root must be a ProductItemView; recycled rows are re-rendered with the
			// product at this position.
			ProductItemView view = (ProductItemView) convertView;
			view.render(getData().get(position));
			return view;
		}

		@Override
		public Context getContext() {
			return mContext;
		}

		@Override
		public List<Product> getData() {
			return items;
		}
	}

}
