/*
 * Shows the logged-in user's finance credit summary and a paged list of balance entries, or a
 * placeholder panel for users who are not finance users. onCreate checks the user's flag and, for
 * finance users, calls init, which wires pull-to-refresh and the rules link and then loads page 1.
 * loadData fetches JSON through PersonalService, parses it with gson into a FinaceModel with its
 * entry list attached, and hands it to rendData. rendData fills the header and appends the entries
 * to finList, which the adapter and onItemClick both read. Each pull requests the next page, and
 * its rows are added after the ones already shown.
 */
package com.jallebex.patient.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.order.activity.OrderDetailViewActivity;
import com.jallebex.patient.personal.adapter.FinaceAdapter;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.FinaceModel;
import com.jallebex.patient.personal.model.FinanceBalanceDetailModels;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FinanceListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener{
	TextView finace_name;
	TextView finace_total_acount;
	TextView finace_used_acount;
	TextView finace_useable_acount;
	LinearLayout finace_bill_layout;
	TextView finace_rule;
	RelativeLayout finace_layout;
	ImageView img;
	/**
	 * Collects the entries of every page loaded so far. Nothing clears it, so each refresh makes
	 * it longer, and onItemClick indexes into it.
	 */
	private List<FinanceBalanceDetailModels> finList = new ArrayList<FinanceBalanceDetailModels>();
	PullToRefreshListView list;
	FinaceAdapter finaceAdapter;
	RelativeLayout no_fin;
	/**
	 * Number of the last page requested. It starts at 1 and only ever increases.
	 */
	int page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finance_layout);
		finace_name = (TextView) findViewById(R.id.finace_name);
		finace_total_acount = (TextView) findViewById(R.id.finace_total_acount);
		finace_used_acount = (TextView) findViewById(R.id.finace_used_acount);
		finace_useable_acount = (TextView) findViewById(R.id.finace_useable_acount);
		finace_bill_layout = (LinearLayout) findViewById(R.id.finace_bill_layout);
		finace_rule = (TextView) findViewById(R.id.finace_rule);
		finace_layout = (RelativeLayout) findViewById(R.id.finace_layout);
		list = (PullToRefreshListView) findViewById(R.id.finace_list);
		no_fin = (RelativeLayout) findViewById(R.id.no_fin);
		list.setOnItemClickListener(this);
		User user = GlobalEnvironment.getEnv().getUser_2();
		String isFinUser = user.getIsFinanceUser();
		// Only the exact string "1" marks a finance user. For any other value the placeholder is
		// shown and init is skipped, so no data is ever requested.
		if (isFinUser.equals("1")) {

			finace_bill_layout.setVisibility(View.VISIBLE);
			finace_layout.setVisibility(View.VISIBLE);
			no_fin.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			init();
		} else {
			finace_bill_layout.setVisibility(View.GONE);
			finace_layout.setVisibility(View.GONE);
			list.setVisibility(View.GONE);
			no_fin.setVisibility(View.VISIBLE);
		}

	}

	public void init() {
		// A pull fetches the next page rather than reloading the current one. For example, the
		// first pull moves page from 1 to 2 and loads page 2.
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				page++;
				loadData(page);
			}
		});
		finace_rule.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Context context = getApplicationContext();
				SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
				String token = sp.getString("token", "");
				Intent i = new Intent(context, CharityEventActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("title", getString(R.string.fin_rule));
				try {
					// The token and the target address are both URL-encoded so they stay intact as
					// query values. The rules page is opened through an endpoint that builds a web
					// session from the app token. If encoding throws, link_url is never set and
					// the activity still starts.
					i.putExtra("link_url", "https://wx.pharmacy.example/wechatAuth/createCookieFromApp?token=" + URLEncoder.encode(token, "utf-8") + "&targetUrl="
									+ URLEncoder.encode("https://wx.pharmacy.example/#/serviceRules?forApp=1", "utf-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(i);
			}
		});

		loadData(page);

	}

	public void loadData(int page) {
		// The loading indicator is shown before every request and hidden in both branches of the
		// callback.
		showLoading();
		new PersonalService(getApplicationContext()).fetchFinaceModel(page, new TaskCallBack<String>() {

			@Override
			public void callback(String finace) {
				// A null response takes the else branch, which hides the list and the summary
				// panel. Any non-null body is parsed.
				if (finace != null) {
					hideLoading();
					FinaceModel finaceModel = null;

					try {
						JSONObject jsonObject = new JSONObject(finace);

						if (jsonObject.length() > 0) {
							// The whole object is mapped with gson. The entry array is then parsed
							// again on its own with a TypeToken so that it becomes a typed List,
							// and it is attached only when it is non-empty.
							finaceModel = gson.fromJson(finace,
									FinaceModel.class);

							// getJSONArray throws when the key is missing or does not hold an
							// array. The exception is caught below, so nothing is rendered for
							// that response.
							JSONArray jsonArray = jsonObject
									.getJSONArray("financeBalanceDetailModels");

							if (jsonArray.length() > 0) {

								List<FinanceBalanceDetailModels> financeBalanceDetailModelsList = gson
										.fromJson(
												jsonArray.toString(),
												new TypeToken<List<FinanceBalanceDetailModels>>() {
												}.getType());
								finaceModel
										.setFinList(financeBalanceDetailModelsList);

							}

						}

						// rendData is called inside the try, so an exception from parsing or from
						// rendering is swallowed without any message.
						rendData(finaceModel);
					} catch (Exception e) {

					}

				} else {
					hideLoading();
					list.onRefreshComplete();
					list.setVisibility(View.GONE);
					finace_layout.setVisibility(View.GONE);
				}

			}
		});

	}

	/**
	 * Fills the three amount labels and the project name, ends the pull-to-refresh animation,
	 * appends this page's entries, and attaches a fresh adapter over the shared finList.
	 */
	public void rendData(FinaceModel finaceModel) {
		GlobalEnvironment.getEnv().getUser_2();
		finace_name.setText(finaceModel.getProjectShortName());
		finace_total_acount
				.setText("金融总额:"
						+ StringUtils.formatCurrency(finaceModel
								.getCreditAmount()) + "元");
		finace_used_acount
				.setText("可用金融:"
						+ StringUtils.formatCurrency(finaceModel
								.getUsableAmount()) + "元");
		finace_useable_acount
				.setText("已用金融:"
						+ StringUtils
								.formatCurrency(finaceModel.getUsedAmount())
						+ "元");
		finace_bill_layout.setVisibility(View.VISIBLE);
		list.onRefreshComplete();
		// Entries are appended, not replaced. After loading page 2, its rows follow the rows of
		// page 1.
		if (finaceModel.getFinList().size() > 0) {
			finList.addAll(finaceModel.getFinList());
		}
		// A new adapter is built over the same finList on every load instead of updating the
		// existing one.
		finaceAdapter = new FinaceAdapter(getApplicationContext(), finList);
		list.setAdapter(finaceAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// One is subtracted to skip the header row that the pull-to-refresh list places before the
		// data rows, so a click at position 1 reads finList index 0.
		FinanceBalanceDetailModels finaceBalanceDetailModels = finList
				.get(position - 1);
		String isDeposit = finaceBalanceDetailModels.getIsDeposit();
		String orderNo = finaceBalanceDetailModels.getOrderNo();
		// Only entries whose isDeposit is "0" open the order detail screen. Clicks on any other
		// entry do nothing.
		if (!isDeposit.isEmpty() && isDeposit.equals("0")) {
			Intent orderViewIntent = new Intent(getBaseContext(),
					OrderDetailViewActivity.class);
			orderViewIntent.putExtra("orderId",
					finaceBalanceDetailModels.getOrderId());
			orderViewIntent.putExtra("statusN",
					finaceBalanceDetailModels.getStatus());
			orderViewIntent.putExtra("ordNo", orderNo);
			orderViewIntent.putExtra("from", "order");
			orderViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(orderViewIntent);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page statistics are reported in a matched pair: resume here and pause in onPause.
		StatService.onResume(FinanceListActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(FinanceListActivity.this);
	}

}
