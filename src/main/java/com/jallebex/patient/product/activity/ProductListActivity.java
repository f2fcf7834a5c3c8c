/*
 * Shows a searchable, pageable list of products that can switch between a list and a grid and
 * toggle sort order, then opens a product detail page on tap. The initial keyword arrives as the
 * "keyWord" extra. Every fresh search, sort change or resume clears productInfo, gives both
 * adapters that same list and reloads page 1, while a pull-to-refresh fetches the next page. Each
 * fetched page goes through getInit, which merges it into productInfo and shows either the results
 * or the empty-result view. The page, sort and flag fields hold the state that all these paths
 * share.
 */
package com.jallebex.patient.product.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.product.adapter.ProductGridAdpter;
import com.jallebex.patient.product.adapter.ProductListAdapter;
import com.jallebex.patient.product.data.ProductService;
import com.jallebex.patient.product.model.Product;
import com.jallebex.patient.tasks.TaskCallBack;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductListActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	PullToRefreshListView listview;
	/**
	 * 1-based page number sent to the service; set back to 1 on every new query and raised by one
	 * on each pull-to-refresh.
	 */
	int page = 1;
	/**
	 * Shared by both adapters, so clearing or filling it here changes what either one shows.
	 */
	List<Product> productInfo = new ArrayList<Product>();
	ProductListAdapter adapter;
	EditText productName;
	String keyWord = "";
	TextView product_sort;
	LinearLayout linearLayout;
	LinearLayout searchInput;
	RelativeLayout medicine_container;
	ImageView changeView;
	ProductGridAdpter productGridAdpter;
	RelativeLayout result_no;
	LinearLayout product_sort_layout;
	String token;
	RelativeLayout product_search_back;
	RelativeLayout product_search_container;
	/**
	 * Set true in onCreate so that the onResume right after creation skips a second load of page
	 * 1.
	 */
	boolean firstLoad=false;
	/**
	 * 0 shows the list adapter, 1 the grid adapter; item clicks are handled only when it is 0.
	 */
	int flag = 0;
	/**
	 * Sort order passed to the service, switched between 0 and 1 by the sort control.
	 */
	int sort = 0;
	ImageView sequence;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_search_list_layout);
		initUI();
		bindEvent();
		firstLoad = true;
		// The text of productName already holds any "keyWord" extra, since initUI ran first.
		loadData(page,productName.getText().toString());
	}
	private void initUI(){
		listview = (PullToRefreshListView) findViewById(R.id.search_list);
		product_sort = (TextView) findViewById(R.id.product_sort);
		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		searchInput = (LinearLayout) findViewById(R.id.searchInput);
		result_no = (RelativeLayout)findViewById(R.id.result_no);
		medicine_container = (RelativeLayout) findViewById(R.id.medicine_container);
		product_search_container = (RelativeLayout) findViewById(R.id.product_search_container);
		changeView = (ImageView) findViewById(R.id.changeView);
		productName = (EditText) findViewById(R.id.product_name_edit);
		sequence = (ImageView) findViewById(R.id.sequence);
		product_sort_layout = (LinearLayout) findViewById(R.id.product_sort_layout);
		product_search_back = (RelativeLayout) findViewById(R.id.product_search_back);
		product_search_back.setVisibility(View.VISIBLE);
		productName.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		
		// The "keyWord" extra is put there by ProductSearchActivity.changeActivity.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			if(bundle.get("keyWord")!=null){
				keyWord = bundle.get("keyWord").toString();
				productName.setText(keyWord);
				// Moves the cursor to the end of the prefilled keyword.
				productName.setSelection(productName.getText().length());
			}
		}
		productName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(productName.getText().toString() != null){
						medicine_container.setVisibility(View.GONE);
					}else{
						medicine_container.setVisibility(View.GONE);
					}
				}
			}
		});
		medicine_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				productName.setText("");
				medicine_container.setVisibility(View.GONE);
			}
		});
		// false gives the search box full parent width; true would wrap it to its content.
		setSearchInput(false);
	}
	private void setSearchInput(Boolean isCenter) {
		if (isCenter) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			searchInput.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			searchInput.setLayoutParams(params);
		}
		
	}
	private void bindEvent(){
		productName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v,
					int actionId, KeyEvent event) {
				// Handles both the keyboard's search action and a hardware Enter key; any other
				// action returns false and is left to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					Log.i("TAG", v.getText().toString());
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					 
					imm.hideSoftInputFromWindow(productName.getWindowToken(), 0);
					// Empties the shared list and attaches fresh adapters before the new fetch, so
					// old results disappear at once.
					productInfo.clear();
					adapter = new ProductListAdapter(getBaseContext(), productInfo);
					productGridAdpter = new ProductGridAdpter(getBaseContext(), productInfo);
					setAdapter(flag);
					keyWord=productName.getText().toString();
					page=1;
					loadData(page,keyWord);
					return true;
				}
				return false;
			}
		});
		product_sort_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap switches between 0 and 1, sets the matching arrow icon and reloads page
				// 1 in the new order.
				sort = sort == 0 ? 1 : 0;
				if(sort == 0){
					sequence.setImageResource(R.drawable.arrow_2);
				}
				if(sort == 1){
					sequence.setImageResource(R.drawable.arrow_1);
				}
				sortData();
			}
		});
		listview.setOnItemClickListener(this);
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Fetches the following page with the current box text; getInit then merges it
				// with what is already shown.
				page++;
				loadData(page,productName.getText().toString());
			}
		});
		changeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Switches the view mode and reattaches the matching adapter; the data is not
				// reloaded.
				flag = flag == 0  ?  1  :  0;
				setAdapter(flag);
			}
		});
	}
	public void sortData(){
		productInfo.clear();
		page = 1;
		adapter = new ProductListAdapter(getBaseContext(), productInfo);
		productGridAdpter = new ProductGridAdpter(getBaseContext(), productInfo);
		setAdapter(flag);
		loadData(page,productName.getText().toString());
	}
	/**
	 * Merges one fetched page into productInfo. The three in-place reversals give new items first,
	 * then the old ones: with productInfo [a,b] and list [c,d] it becomes [b,a], then [d,c], then
	 * [b,a,d,c], and after the last reversal [c,d,a,b]. The caller's list is reversed in place as
	 * well. A null list merges nothing, and the empty-result view is shown only when productInfo
	 * ends up empty.
	 */
	public void getInit(List<Product> list){
		if(list!=null){
			Collections.reverse(productInfo);
			Collections.reverse(list);
			productInfo.addAll(list);
			Collections.reverse(productInfo);
		}
		if (productInfo != null && !productInfo.isEmpty()) {
			linearLayout.setVisibility(View.VISIBLE);
			result_no.setVisibility(View.GONE);
			adapter = new ProductListAdapter(getBaseContext(), productInfo);
			productGridAdpter = new ProductGridAdpter(getBaseContext(), productInfo);
			setAdapter(flag);
		} else {
			linearLayout.setVisibility(View.GONE);
			result_no.setVisibility(View.VISIBLE);
		}
	}
	public void setAdapter(int flag){
		if(flag == 0){
			changeView.setBackgroundResource(R.drawable.change);
			listview.setAdapter(adapter);
		}else{
			changeView.setBackgroundResource(R.drawable.change1);
			listview.setAdapter(productGridAdpter);
		}
	}
	/**
	 * Does nothing when keys is null. Otherwise it asks the service for one page in the current
	 * sort order. The callback hides the loading indicator, ends the pull-to-refresh animation and
	 * hands the result to getInit.
	 */
	public void loadData(int page,String keys){
		if(keys!=null){
			Log.i("TAG", keys);
			ProductService service = new ProductService(this);
			service.fetchProductsByKeyWord(keys, page,sort, new TaskCallBack<List<Product>>() {
				@Override
				public void callback(List<Product> list) {
					hideLoading();
					listview.onRefreshComplete();
					getInit(list);
				}
			});
		}
	}
	@Override
	protected void onResume() {
		super.onResume();;
		// Reloads page 1 on every resume except the first, using the stored keyWord rather than
		// the box text.
		if(!firstLoad){
			productInfo.clear();
			adapter = new ProductListAdapter(getBaseContext(), productInfo);
			productGridAdpter = new ProductGridAdpter(getBaseContext(), productInfo);
			setAdapter(flag);
			page = 1;
			loadData(1,keyWord);
		}
		firstLoad=false;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Only list mode opens a detail page; clicks in grid mode are ignored.
		if(flag != 1){
			if (!productInfo.isEmpty()) {
				// The click position counts one row before the first product, so position 1 maps
				// to index 0.
				Product product = productInfo.get(position-1);
				String sku = product.getSku();
				SharedPreferences pref = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
				// An empty string is used when no token has been saved.
				String token = pref.getString("token", "");
				
				Intent intent = new Intent(getBaseContext(),ProductWebDetailActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.putExtra("title", product.getCommodityName());
				intent.putExtra("sku", sku);
				try {
					// Token and target URL are URL-encoded, and the sku is appended after the
					// encoded target. If encoding throws, the exception is only printed and the
					// activity still starts without "link_url".
					intent.putExtra("link_url", "https://wx.pharmacy.example/wechatAuth/createCookieFromApp?token=" + URLEncoder.encode(token, "utf-8") + "&targetUrl=" + URLEncoder.encode("https://wx.pharmacy.example/#/viewMedicineDetail?sku=", "utf-8") + sku);
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}
		}
	}
	@Override
	public void backHistory(View v) {
		this.finish();
	}
}
