/*
 * Shows one tab of prescription applications in a pull-to-refresh list, filtered by the status
 * argument. Each pull fetches the next page and appends it to prsList. renderData then picks an
 * adapter by status code and scrolls to the first newly added row. Returning to the screen after
 * the first display clears the list and reloads from page 1. The firstLoad flag stops onResume
 * from loading again right after onViewCreated has already done so.
 */
package com.jallebex.patient.prescription.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.fragment.BaseFragment;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.prescription.adapter.PrescriptionAllAdapter;
import com.jallebex.patient.prescription.adapter.PrescriptionCheckedAdapter;
import com.jallebex.patient.prescription.adapter.PrescriptionRefuseAdapter;
import com.jallebex.patient.prescription.adapter.PrescriptionWaitAdapter;
import com.jallebex.patient.prescription.data.PrescriptionService;
import com.jallebex.patient.prescription.model.PrsAppModel;
import com.jallebex.patient.prescription.model.PrsAppModelList;
import com.jallebex.patient.prescription.model.PrsCheckStatus;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionFragment extends BaseFragment {

	private PullToRefreshListView mListView;
		
	private List<PrsAppModel> prsList = new ArrayList<PrsAppModel>();
	/**
	 * Set in onCreateView and cleared at the end of onResume, so only the first onResume after the
	 * view is created skips the reload.
	 */
	private boolean firstLoad = false;
	private String status;
	
	/**
	 * Page numbers start at 1; a pull increments it before loading, and onResume resets it.
	 */
	int page = 1;
	/**
	 * The list size before the latest page was appended; renderData uses it for the no-more tip
	 * and the scroll target.
	 */
	private int lastPosition = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		View view = inflater.inflate(R.layout.prescription_pull_layout, null);
		
		status = getArguments().getString("status");
		
		Log.i("status", "status=" + status);
		firstLoad = true;
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (PullToRefreshListView) view.findViewById(R.id.prs_list);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh here fetches the next page and appends it; it does not reload
				// the list.
				page ++;
				loadData(page);
			}
		});
		loadData(page);
	}
	
	private void loadData(int page){
		User user = GlobalEnvironment.getEnv().getUser_2();
		// With no user, no request is made and renderData is never reached.
		if (user != null) {
			
			showLoading();					
			new PrescriptionService(getContext(), PrsAppModelList.class).queryPrescriptionAppList(status, page, new TaskCallBack<PrsAppModelList>(){	   
					@Override
					public void callback(PrsAppModelList prsAppModelList) {	
						hideLoading();					
						// The reply can come back after the fragment has been detached; returning
						// early avoids using the fragment's resources and views.
						if (!isAdded()) {
							return; // 已离开本界面
						}
						if(prsAppModelList != null){
							// Worked example: with 20 rows already shown and 10 new ones,
							// lastPosition becomes 20 and the list grows to 30.
							lastPosition = prsList.size();
							List<PrsAppModel> prsAppModels = prsAppModelList.getUserPrsAppModels();
							
							Log.i("TAG", "prsAppModels = " + (prsAppModels == null ? 0 : prsAppModels.size()));
							if(prsAppModels != null && prsAppModels.size() > 0){
								prsList.addAll(prsAppModels);
							}
						}
						renderData(prsList, status);    
			    }});       
		}
	}
	
	private void renderData(List<PrsAppModel> datas, String status){
		// Equal sizes mean the last page added no rows, so a no-more tip is shown.
		if(datas.size() == lastPosition)
			tips(getResources().getString(R.string.tips_no_more));
		
		// A new adapter is built on every load over the same prsList; a status that matches none
		// of the four codes leaves the previous adapter in place.
		if (PrsCheckStatus.STATUS_WAIT.getCode().equals(status)) {
			PrescriptionWaitAdapter adapter = new PrescriptionWaitAdapter(mListView.getContext(), datas);
			mListView.setAdapter(adapter);
		} else if (PrsCheckStatus.STATUS_CHECKED.getCode().equals(status)) {
			PrescriptionCheckedAdapter adapter = new PrescriptionCheckedAdapter(mListView.getContext(), datas);
			mListView.setAdapter(adapter);
		} else if (PrsCheckStatus.STATUS_REFUSE.getCode().equals(status)) {
			PrescriptionRefuseAdapter adapter = new PrescriptionRefuseAdapter(mListView.getContext(), datas);
			mListView.setAdapter(adapter);
		} else if (PrsCheckStatus.STATUS_ALL.getCode().equals(status)) {
			PrescriptionAllAdapter adapter = new PrescriptionAllAdapter(mListView.getContext(), datas);
			mListView.setAdapter(adapter);
		}
		
		// Ends the pull indicator, then scrolls to lastPosition, the first row of the newly added
		// page.
		mListView.onRefreshComplete();
		ListView lvShow = mListView.getRefreshableView();
		lvShow.setSelection(lastPosition);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		
		if(!firstLoad){
			// The list is cleared before loading page 1 again, so the reloaded rows are not
			// appended after stale ones.
			prsList.clear();
			page = 1;
			loadData(page);
		}
		firstLoad = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
