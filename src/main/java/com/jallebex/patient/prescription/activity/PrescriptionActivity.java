/*
 * Shows prescriptions in four tabs by check status (waiting, checked, refused and all), opening on
 * the tab for the status passed in the launching intent. initView builds the tabs once, selects
 * the starting tab and loads its content. Each later tab change goes through loadTab, which maps
 * the tab id back to a status code and swaps a fresh PrescriptionFragment, given that code, into
 * the tab's container. Resume and pause are reported to StatService.
 */
package com.jallebex.patient.prescription.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.baidu.mobstat.StatService;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.prescription.fragments.PrescriptionFragment;
import com.jallebex.patient.prescription.model.PrsCheckStatus;
import com.jallebex.patient.utils.Tools;

public class PrescriptionActivity extends BaseActivity {
	private TabHost tabHost;
	private String status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState makes the framework restore no saved state or
		// fragments, so every creation rebuilds the tabs and fragments from the intent alone.
		super.onCreate(null);
		
		setContentView(R.layout.prescription_layout);
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		// The launching intent must carry extras with a "status" code; PrsCheckStatus.getTabNo
		// turns it into the starting tab number.
		status=bundle.getString("status");
		Log.i("status = ", status);
		initView(); 
	}        

    public void initView() {
    	RelativeLayout back = (RelativeLayout)findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		tabHost=(TabHost)findViewById(R.id.mytab);
		tabHost.setup();
		TabWidget tabWidget = tabHost.getTabWidget();
		int tabCount = tabWidget.getTabCount();

		// Tabs are added only while fewer than four exist; otherwise no tab is added, none is
		// loaded and no listener is set, and only the tab style is refreshed.
		if (tabCount < 4) {
			tabHost.addTab(tabHost
					.newTabSpec("tab" + PrsCheckStatus.STATUS_WAIT.getTabNo())
					.setIndicator(PrsCheckStatus.STATUS_WAIT.getName())
					.setContent(R.id.widget_tab_wait));
			
			tabHost.addTab(tabHost
					.newTabSpec("tab" + PrsCheckStatus.STATUS_CHECKED.getTabNo())
					.setIndicator(PrsCheckStatus.STATUS_CHECKED.getName())
					.setContent(R.id.widget_tab_checked));
			
			tabHost.addTab(tabHost
					.newTabSpec("tab" + PrsCheckStatus.STATUS_REFUSE.getTabNo())
					.setIndicator(PrsCheckStatus.STATUS_REFUSE.getName())
					.setContent(R.id.widget_tab_refuse));
			
			tabHost.addTab(tabHost
					.newTabSpec("tab" + PrsCheckStatus.STATUS_ALL.getTabNo())
					.setIndicator(PrsCheckStatus.STATUS_ALL.getName())
					.setContent(R.id.widget_tab_all));
			
			// The index used is the tab number minus one, so the right tab is picked only if the
			// four tab numbers run from 1 in the order the tabs are added above.
			int initTabNo=PrsCheckStatus.getTabNo(status);			
			tabHost.setCurrentTab(initTabNo - 1);// select the tab of the requested status

			// setCurrentTab runs before the listener below is registered, so the starting tab's
			// content has to be loaded here by hand.
			loadTab("tab" + initTabNo);

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					Log.i("tabId =", tabId);
					loadTab(tabId);

				}
			});
		}

		Tools.setCurrentTabStyle(tabHost, getResources());
	}

    /**
     * Tab ids have the form "tab" plus a number; for example "tab2" gives 2, which
     * PrsCheckStatus.getCode turns back into a status code. A code that matches none of the four
     * statuses loads nothing, but the tabs are still restyled.
     */
    private void loadTab(String tabId) {   	
    	String status = PrsCheckStatus.getCode(Integer.parseInt(tabId.replace("tab", "")));
    	if(PrsCheckStatus.STATUS_WAIT.getCode().equals(status)){
    		loadPrescriptionFragment(status,R.id.widget_tab_wait);
    	}
    	else if(PrsCheckStatus.STATUS_CHECKED.getCode().equals(status)){
    		loadPrescriptionFragment(status,R.id.widget_tab_checked);
    	}
    	else if(PrsCheckStatus.STATUS_REFUSE.getCode().equals(status)){
    		loadPrescriptionFragment(status,R.id.widget_tab_refuse);
    	}
    	else if(PrsCheckStatus.STATUS_ALL.getCode().equals(status)){
    		loadPrescriptionFragment(status,R.id.widget_tab_all);
    	}
		Tools.setCurrentTabStyle(tabHost, getResources());
	}
	
	/**
	 * Each call builds a new fragment and replaces whatever the container held, tagged "tab" plus
	 * the status code, so returning to a tab loads its list again from scratch.
	 */
	private void loadPrescriptionFragment(String status,int id) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		PrescriptionFragment f = new PrescriptionFragment();
		Bundle bundle = new Bundle();
		bundle.putString("status", status);
		f.setArguments(bundle);
		ft.replace(id, f, "tab" + status);
		ft.commit();
	}
	
    /**
     * 返回
     */
	@Override
	public void backHistory(View view) {
		this.finish();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
    	StatService.onResume( this );
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause( this );
	}
}
