/*
 * Lists the signed-in user's doctors in a pull-to-refresh list and opens DoctorDetailActivity for
 * the tapped row. onCreate wires the list and adapter, then initData asks DoctotDataService for
 * the doctors only when a user exists. The callback hides the loading view, ends the refresh,
 * appends the results to doctors and calls render, which hands that same list to the adapter.
 * onItemClick maps the row position back into doctors and passes the chosen Doctor as an intent
 * extra.
 */
package com.jallebex.patient.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.doctor.adapter.MyDoctorAdapter;
import com.jallebex.patient.doctor.data.DoctotDataService;
import com.jallebex.patient.doctor.model.Doctor;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的医生
 */
public class MyDoctorActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	public MyDoctorAdapter adapter;

	private PullToRefreshListView listView;

	private boolean first = true;

	/**
	 * The adapter receives this exact list reference in render, so the adapter rows and
	 * onItemClick use the same indices.
	 */
	private List<Doctor> doctors = new ArrayList<Doctor>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_layout);
		listView = castFromContentView(R.id.myDoctor_list, PullToRefreshListView.class);
		listView.setOnItemClickListener(this);
		adapter = new MyDoctorAdapter(this);
		initData();
	}

	@Override
	public void backHistory(View v) {
		super.backHistory(v);
		this.finish();
	}

	private void initData() {
		// With no user nothing is fetched, the loading view is never shown and no adapter is set
		// on the list.
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) {
			showLoading();
			DoctotDataService service = new DoctotDataService(getBaseContext());
			service.fetchDoctors(new TaskCallBack<List<Doctor>>() {

				@Override
				public void callback(List<Doctor> t) {
					hideLoading();
					listView.onRefreshComplete();
					// A null or empty result adds nothing, but render still runs and attaches the
					// adapter to an empty list.
					if (t != null && t.size() > 0) {
						MyDoctorActivity.this.doctors.addAll(t);
					}
					render();
				}
			});
		}
	}

	/**
	 * Sets the adapter again on every call and then notifies it, so rows reflect whatever doctors
	 * holds at that moment.
	 */
	public void render() {
		this.adapter.setList(doctors);
		this.listView.setAdapter(adapter);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 移动统计
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 移动统计
		StatService.onPause(this);
	}

	/**
	 * The header takes position 0, so tapping the first doctor gives position 1 and reads doctors
	 * index 0; Doctor must be Serializable or Parcelable for putExtra to accept it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 列表第一行是下拉刷新头部
		Doctor d = doctors.get(position - 1);
		Intent intent = new Intent(this.getBaseContext(), DoctorDetailActivity.class);
		intent.putExtra("doctor", d);
		startActivity(intent);
	}
}
