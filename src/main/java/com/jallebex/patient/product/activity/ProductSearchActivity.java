/*
 * Search landing screen that loads the user's past searches and the popular searches, shows each
 * set as a grid of words, and forwards a chosen or typed keyword to ProductListActivity. The
 * service returns one JSON string holding both lists, and renderSearchWord turns each list into a
 * SimpleAdapter. The clear-history control stays hidden until the user's own list is non-empty,
 * and a successful clear loads both lists again. Picking a keyword starts the list screen with it
 * and closes this one.
 */
package com.jallebex.patient.product.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.reflect.TypeToken;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.product.data.ProductService;
import com.jallebex.patient.product.model.SearchWord;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductSearchActivity extends BaseActivity {
	private EditText search_word;
	private TextView clear_histoty;
	private GridView my_search_view;
	private GridView common_search_view;
	private SimpleAdapter gridAdapter;
	private RelativeLayout medicine_container;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_search_label_layout);

		initUI();
		bindEvent();
		loadData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause in onPause so the statistics library can time this
		// screen.
		StatService.onResume(this);
		initText();
	}
	
	public void initText() {
		//光标移至内容末尾  
		search_word.setSelection(search_word.getText().length());
	}
	
	public void initUI() {
		search_word = castFromContentView(R.id.product_name_edit, EditText.class);
		clear_histoty = castFromContentView(R.id.clear_histoty, TextView.class);
		my_search_view = castFromContentView(R.id.my_search_gridview, GridView.class);
		common_search_view = castFromContentView(R.id.common_search_gridview, GridView.class);
		medicine_container = castFromContentView(R.id.medicine_container, RelativeLayout.class);
		// Hidden until loadData finds at least one of the user's own search words.
		clear_histoty.setVisibility(View.GONE);
	}

	public void bindEvent() {
		// One listener serves both grids; it reads the word from the row's search_item TextView,
		// which renderSearchWord fills.
		AdapterView.OnItemClickListener grid_onItem = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TextView tv = (TextView)view.findViewById(R.id.search_item);
				String keyword = (String)tv.getText();
				search_word.setText(keyword);
				changeActivity(keyword);
			}
		};
		my_search_view.setOnItemClickListener(grid_onItem);
		common_search_view.setOnItemClickListener(grid_onItem);
		search_word.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Accepts the keyboard search action or a hardware Enter key; an empty box is
				// forwarded as an empty keyword.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String keyword = v.getText().toString();
					Log.i("TAG", keyword);
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search_word.getWindowToken(), 0);
					changeActivity(keyword);
					return true;
				}
				return false;
			}
		});
		clear_histoty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoading();
				new ProductService(getBaseContext()).deleteSearchWords(new TaskCallBack<ReturnData>() {
					@Override
					public void callback(ReturnData result) {
						hideLoading();
						// On a null result the list is not reloaded and no message is shown,
						// though the loading indicator is still hidden.
						if (result != null) {
							tips(getResources().getString(R.string.clear_success));
							loadData();
						}
					}
				});
			}
		});
	}
	
	private void changeActivity(String keyword) {
		Intent intent = new Intent(getBaseContext(),ProductListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The "keyWord" key must match the extra that ProductListActivity.initUI reads.
		intent.putExtra("keyWord", keyword);
		startActivity(intent);
		// Closes this screen, so going back from the product list does not return here.
		finish();
	}

	public void loadData() {
		final ProductService productService = new ProductService(this);
		productService.getSearchWords(new TaskCallBack<String>() {

			@Override
			public void callback(String result) {
				// An empty response leaves both grids as they were. A missing "userSearchList" or
				// "hotSearchList" key makes get throw JSONException, which is only logged, so
				// neither grid is updated.
				if (!StringUtils.isEmpty(result))
				try {
					JSONObject jsonObj = new JSONObject(result);
					List<SearchWord> mySearchWords = productService.getGson().fromJson(
						jsonObj.get("userSearchList").toString(), new TypeToken<List<SearchWord>>(){}.getType());
					List<SearchWord> commonSearchWords = productService.getGson().fromJson(
							jsonObj.get("hotSearchList").toString(), new TypeToken<List<SearchWord>>(){}.getType());
					renderSearchWord(mySearchWords, my_search_view);
					renderSearchWord(commonSearchWords, common_search_view);
					if(mySearchWords.size()>0){
						clear_histoty.setVisibility(View.VISIBLE);
					}else{
						clear_histoty.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					Log.i(getClass().getSimpleName(), e.getMessage());
				}
			}
		});
	}

	/**
	 * Wraps each keyword in a one-entry map under "keyword", which SimpleAdapter binds to
	 * R.id.search_item in search_word_item_layout. gridAdapter is replaced on each call, so it
	 * keeps only the adapter built last.
	 */
	public void renderSearchWord(List<SearchWord> mySearchWords, GridView view) {
		String[] from = new String[]{"keyword"};
		int[] to = new int[]{R.id.search_item};
		List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		for (SearchWord searchWord : mySearchWords) {
			map = new HashMap<String, Object>();
			map.put("keyword", searchWord.getKeyword());
			maps.add(map);
		}

		gridAdapter = new SimpleAdapter(this, maps,
				R.layout.search_word_item_layout, from, to);
		view.setAdapter(gridAdapter);
	}
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
    @Override
    public void backHistory(View v) {
        this.finish();
    }
}
