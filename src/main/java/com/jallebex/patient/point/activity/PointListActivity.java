/*
 * Shows the user's point totals and a paged history of point changes, filtered by three tabs. The
 * first load and each tab click call loadData. loadData asks PointService for one page, and its
 * callback parses the JSON into a PointModel and passes it to renderData. renderData appends that
 * page's items to pointList, which the PointAdapter reads by reference, so pulls grow the list and
 * a tab click clears it. The page counter and status filter are shared by the pull listener, the
 * tab handler and the callback's page rollback.
 */
package com.jallebex.patient.point.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.point.adapter.PointAdapter;
import com.jallebex.patient.point.data.PointService;
import com.jallebex.patient.point.model.PointItem;
import com.jallebex.patient.point.model.PointModel;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.Tools;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointListActivity extends BaseActivity implements OnClickListener {
	private TabHost tabHost;
	private View mview;
	private Spinner order_state_changer;
	private PullToRefreshListView points_list;
	private TextView userpoint;
	private TextView consumePoint;
	private TextView point_rule;
	private PointAdapter pointAdapter;
	/**
	 * Filter sent to the server as isDeposit: empty for all, "1" for the in tab and "0" for the
	 * out tab; it starts from the launching intent's "status" extra when extras exist.
	 */
	private String status = "";
	/**
	 * Every loaded page accumulates here, and the adapter holds this same list, so it must be
	 * cleared and appended in place, never replaced.
	 */
	private List<PointItem> pointList = new ArrayList<PointItem>();
	private RelativeLayout all_point;
	private RelativeLayout in_point;
	private RelativeLayout out_point;
	private TextView all_txt;
	private TextView in_txt;
	private TextView out_txt;
	/**
	 * Page last requested: it starts at 1, grows by one per pull and drops back when a load yields
	 * nothing.
	 */
	int page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		this.setContentView(R.layout.point_tab_layout);
        // Extras are optional; without them the filter stays empty and all entries are requested.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            status = bundle.getString("status");
            Log.i("status = ", status);
        }
		all_point = (RelativeLayout) findViewById(R.id.all_point);
		in_point = (RelativeLayout) findViewById(R.id.in_point);
		out_point = (RelativeLayout) findViewById(R.id.out_point);
		point_rule = (TextView) findViewById(R.id.point_rule);

		all_txt = (TextView) findViewById(R.id.all_txt);
		in_txt = (TextView) findViewById(R.id.in_txt);
		out_txt = (TextView) findViewById(R.id.out_txt);

		point_rule.setOnClickListener(this);
		all_point.setOnClickListener(this);
		in_point.setOnClickListener(this);
		out_point.setOnClickListener(this);
		
		userpoint = (TextView)findViewById(R.id.userpoint);
		consumePoint = (TextView)findViewById(R.id.consumePoint);

		((RelativeLayout) findViewById(R.id.back)).setVisibility(View.VISIBLE);
        all_point.setSelected(true);
		points_list = (PullToRefreshListView) findViewById(R.id.point_list);
		// A pull asks for the next page of the current filter, and its items are appended below
		// the ones shown; from page 1 a pull requests page 2.
		points_list.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				loadData(status,page);
			}
		});
		// 加载显示数据
		loadData(status,page);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A filter tab empties the list and starts again at page 1, so the next response is shown on
		// its own; the rule link leaves the list as it is.
		if (id != R.id.point_rule) {
			pointList.clear();
			// the shown list shares pointList: tell it at once, before the next layout
			if (pointAdapter != null) {
				pointAdapter.notifyDataSetChanged();
			}
			page = 1;
		}
		switch (id) {
			case R.id.point_rule:
				Intent intent = new Intent(getApplicationContext(), CharityEventActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The rule page opens in CharityEventActivity, which gets its title and the
				// address to show through these extras.
				intent.putExtra("title", getString(R.string.point_rule));
				intent.putExtra("link_url", PointService.POINT_RULE); //积分规则
				startActivity(intent);
				break;
			case R.id.all_point:
				all_txt.setVisibility(View.VISIBLE);
				in_txt.setVisibility(View.GONE);
				out_txt.setVisibility(View.GONE);
				all_point.setSelected(true);
				in_point.setSelected(false);
				out_point.setSelected(false);
				status = "";
				loadData(status,page);
				break;
			case R.id.in_point:
				// The in tab filters with "1" and the out tab with "0"; each of these loads starts
				// from page 1 because the block above reset it.
				status = "1";
				all_txt.setVisibility(View.GONE);
				in_txt.setVisibility(View.VISIBLE);
				out_txt.setVisibility(View.GONE);
				all_point.setSelected(false);
				in_point.setSelected(true);
				out_point.setSelected(false);
				loadData(status,page);
				break;
			case R.id.out_point:
				status = "0";
				all_txt.setVisibility(View.GONE);
				in_txt.setVisibility(View.GONE);
				out_txt.setVisibility(View.VISIBLE);
				all_point.setSelected(false);
				in_point.setSelected(false);
				out_point.setSelected(true);
				loadData(status,page);
				break;
		}
	}
	/**
	 * The loading indicator stays up until the callback runs. A response without the totals and
	 * the detail array (null, malformed or empty) leaves the list unchanged, ends the pull and
	 * takes the page back, so the next pull asks for the same page again.
	 */
	private void loadData(String status, int page){  
		showLoading();
		// The page parameter shadows the field, so the callback reaches the field through
		// PointListActivity.this and its rollback changes the shared counter.
		new PointService(getBaseContext()).fetchPointModel(status, page, new TaskCallBack<String>() {
			@Override
			public void callback(String point) {
				hideLoading();
				if (point != null) {
					try {
						// The response is read twice: as a JSONObject to test for emptiness and
						// pull out the detail array, and through the inherited gson for the
						// totals.
						JSONObject jsonObject = new JSONObject(point);
						PointModel pointmodel = null;
						if(jsonObject.length() > 0){
							pointmodel = gson.fromJson(point,PointModel.class);
							// get throws JSONException when the key is missing, which lands in the
							// catch and is handled like an empty response; this local array also
							// shadows the pointList field.
							JSONArray pointList = (JSONArray) jsonObject.get("pointBalanceDetailModels");
							if(pointList != null){
								// TypeToken keeps the element type List<PointItem>, which erasure
								// would otherwise lose, so Gson builds PointItem objects rather
								// than maps.
								Type listType = new TypeToken<List<PointItem>>(){}.getType();
								List<PointItem> pointModelList =  gson.fromJson(pointList.toString(), listType);
								pointmodel.setPointBalanceDetailModels(pointModelList);
							}
						}
						// an empty object gives no model: nothing to render
						if (pointmodel != null) {
							renderData(pointmodel);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				points_list.onRefreshComplete();
				// Page 1 is never taken lower: a failed first load leaves page at 1, while a
				// failed pull for page 3 sets it back to 2.
				if (PointListActivity.this.page > 1) {
					PointListActivity.this.page--;
				}
			}
		});
	}

	public void renderData(PointModel pointModel){
		// Totals go through Tools.dataFormat and are prefixed with labels meaning "My points:" and
		// "Used points:".
		userpoint.setText("我的积分:"+Tools.dataFormat(pointModel.getUserPoint()));
		consumePoint.setText("已用积分:"+Tools.dataFormat(pointModel.getConsumePoint()));
		List<PointItem> pointListModel = pointModel.getPointBalanceDetailModels();
		// Items are appended, not replaced: after pages 1 and 2 with 10 entries each the list
		// holds 20, and an empty page adds nothing but still ends the pull.
		if(pointListModel.size() > 0){
			pointList.addAll(pointListModel);
		}
		points_list.onRefreshComplete();
		// A new adapter over the same pointList is set after every page.
		pointAdapter = new PointAdapter(getBaseContext(),pointList);
		points_list.setAdapter(pointAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the page to the statistics SDK; onPause below closes the pair, so the two calls
		// must stay matched.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
