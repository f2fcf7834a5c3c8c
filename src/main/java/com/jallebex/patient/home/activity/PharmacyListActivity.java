/*
 * Lists pharmacies from PharmacyService in a pull-to-refresh list, and a tap opens
 * PharmacyActivity with that pharmacy and fromList set to 1. loadData shows the loading view, and
 * its callback hides it, parses the reply as a JSON array of pharmacies with their services, and
 * then calls render. render sets a new PharmacyListAdapter, whose data the click listener reads,
 * with the header at position 0.
 */
package com.jallebex.patient.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.home.adapter.PharmacyListAdapter;
import com.jallebex.patient.home.data.PharmacyService;
import com.jallebex.patient.home.model.Pharmacy;
import com.jallebex.patient.home.model.SellerServiceModel;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PharmacyListActivity extends BaseActivity {
    private PullToRefreshListView medicine_shop_list;
    
    /**
     * Created on the first non-null reply and only appended to afterwards.
     */
    private List<Pharmacy> pharmacyList = null;
    private PharmacyListAdapter pharmacyListAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pharmacy_list_layout);
        initUI();
        bindEvent();
        loadData();
    }

    public void initUI() {
        medicine_shop_list = (PullToRefreshListView)findViewById(R.id.medicine_shop_list);
    }

    private void bindEvent() {
        medicine_shop_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // the pull-to-refresh header occupies position 0
                Pharmacy pharmacy = pharmacyListAdapter.getData().get(i-1);
                Intent intent = new Intent();
                // PharmacyActivity reads this as "item", and a fromList of 1 there hides its link
                // back to this list.
                intent.putExtra("item", pharmacy);
                intent.putExtra("fromList",1);
                intent.setClass(getBaseContext(), PharmacyActivity.class);
                // The base context is not an activity, so starting from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    public void loadData() {
    	showLoading();
        new PharmacyService(this).fetchPharmacyList(new TaskCallBack<String>() {
			@Override
			public void callback(String ret) {
				// Hidden before any check, so a null reply also ends the loading state.
				hideLoading();
				
				if (ret != null ) {
					
					 if(pharmacyList ==null){
						    pharmacyList = new ArrayList<Pharmacy>();
					    }
				    try {
				    	
						// A JSONException stops the loop but keeps the pharmacies already added;
						// if the third element fails, the first two are still shown.
						JSONArray jsonArray = new JSONArray(ret);
						for(int i=0;i<jsonArray.length();i++){
							
							JSONObject o = (JSONObject)jsonArray.get(i);
							
							// Gson fills the pharmacy's own fields from the object; the services
							// are parsed and set separately below.
							Pharmacy pharmacy = gson.fromJson(o.toString(), Pharmacy.class);
							// Services are parsed from the "sellerServiceModels" array and
							// attached to each pharmacy. A pharmacy without the key keeps a null
							// list, which the detail screen shows as no services.
							JSONArray sellerServiceModels = o.optJSONArray( "sellerServiceModels");
							List<SellerServiceModel> sellerServiceModelList = sellerServiceModels == null ? null : (List<SellerServiceModel>) gson.fromJson(sellerServiceModels.toString(), new TypeToken<List<SellerServiceModel>>(
                            ) {
                            }.getType());
							pharmacy.setSellerServiceModelList(sellerServiceModelList);
						    pharmacyList.add(pharmacy);
						    
						}
					} catch (JSONException e) {
							e.printStackTrace();
					}
				    // Runs after a parse failure too, so whatever was parsed is displayed.
				    render(pharmacyList);
				}
			}
		});
    }

    public void render(List<Pharmacy> pharmacyList) {

        // Replaced on every render; the click listener always reads the latest adapter's data.
        pharmacyListAdapter = new PharmacyListAdapter(this, pharmacyList);
        medicine_shop_list.setAdapter(pharmacyListAdapter);
    }

    
    
}
