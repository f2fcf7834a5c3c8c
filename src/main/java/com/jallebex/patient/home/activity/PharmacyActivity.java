/*
 * Shows one pharmacy passed in the "item" extra: image, name, hours, phone, address and a list of
 * its services. onCreate reads the extras and then runs initUI, bindEvent and initData in that
 * order, because the last two use the views found by the first. bindEvent and render both
 * dereference pharmacy, so this screen relies on that extra being present. A "fromList" of 1 hides
 * the link to the full pharmacy list; otherwise that link opens PharmacyListActivity and closes
 * this screen. The phone row appears only when an office number exists, and the map icon opens the
 * location in Baidu Maps when it is installed.
 */
package com.jallebex.patient.home.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.home.adapter.MyArrayAdapter;
import com.jallebex.patient.home.model.BuyPhramryBean;
import com.jallebex.patient.home.model.Pharmacy;
import com.jallebex.patient.home.model.SellerServiceModel;
import com.jallebex.patient.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PharmacyActivity extends BaseActivity{
	
	private TextView pharmacy_name;
	private TextView pharmacy_service_time;
	private TextView pharmacy_mobile;
	private TextView pharmacy_address;
	private ListView pharmacy_service_list;
	protected MyArrayAdapter<BuyPhramryBean> myAdapter;
	private RelativeLayout pharmacy_more;
	private RelativeLayout phone_wrap;
	private ImageView pharmacy_img;
	private ImageView pharmacy_map;
	private Pharmacy pharmacy;
	/**
	 * 1 when opened from PharmacyListActivity; null when the extra is absent.
	 */
	private Integer fromList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pharmacy_detail_layout);
		Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            // Without extras both fields stay null.
            pharmacy = (Pharmacy)bundle.get("item");
            fromList = (Integer)bundle.get("fromList");
        }
		initUI();
		bindEvent();
		initData();
	}

	private void initUI() {
		pharmacy_more = (RelativeLayout) findViewById(R.id.pharmacy_more);
		phone_wrap = (RelativeLayout) findViewById(R.id.phone_wrap);
		pharmacy_img = (ImageView)findViewById(R.id.pharmacy_img);
		pharmacy_map = (ImageView)findViewById(R.id.pharmacy_map);
		pharmacy_name =(TextView)findViewById (R.id.pharmacy_name);
		pharmacy_service_time = (TextView)findViewById(R.id.pharmacy_service_time);
	    pharmacy_mobile = (TextView)findViewById (R.id.pharmacy_mobile);
	    pharmacy_address = (TextView)findViewById(R.id.pharmacy_address);
	    pharmacy_service_list = (ListView)findViewById(R.id.pharmacy_service_list);
	    // The null check comes first because comparing with 1 unboxes the Integer.
	    if(fromList != null && fromList==1){
	    	pharmacy_more.setVisibility(View.GONE);
	    }
	}

	private void bindEvent() {
		
		pharmacy_more.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(
						getBaseContext(),
						PharmacyListActivity.class
				);
				startActivity(intent);
				// Finishing here lets the list replace this screen instead of stacking on top of
				// it.
				finish();
			}
		});
		// The row is made VISIBLE only for a non-empty number; otherwise it keeps its visibility
		// from the layout.
		if(!StringUtils.isEmpty(pharmacy.getOfficeTel())){
		 phone_wrap.setVisibility(View.VISIBLE);
		 phone_wrap.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					String moblie = pharmacy.getOfficeTel();
					if(moblie!=null){
					Tools.showPhoneInfo(PharmacyActivity.this,moblie);
					}
				}
			});
	     }
		pharmacy_map.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Only the latitude is checked; the longitude goes into the geo URI as it is.
				if(pharmacy==null||pharmacy.getLatitude()==null)
				{
					tips("未获取到药店相关数据");
				}else{
						startBaiduMap();
				     }
				}
			});
		
		
	}
	
	@Override
    public void onResume() {
        super.onResume();
     
    }
	
	
	private void initData() {
		render(pharmacy);
		
	}
	
	public void render(Pharmacy pharmacy) {
		displayImage(pharmacy_img, pharmacy.getThumbnailPath());
        pharmacy_name.setText(pharmacy.getSellerName());
        pharmacy_service_time.setText(pharmacy.getServiceTime());
        pharmacy_mobile.setText(pharmacy.getOfficeTel());
        pharmacy_address.setText(pharmacy.getFullAddress());
        
	    List<SellerServiceModel> sellerServiceModelList = pharmacy.getSellerServiceModelList();
	    

	    // Each service becomes one row that maps serviceName to service_name and
	    // serviceDescription to service_item_desc, so two services give two rows. A null list
	    // leaves the ListView with no adapter.
	    if (sellerServiceModelList != null) {
	    	 List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		     String[] from = {"serviceName","serviceDescription"};
		     int[] to = { R.id.service_name,R.id.service_item_desc};
	    	
	    	for(SellerServiceModel sellerServiceModel:sellerServiceModelList){
	    		 
	    		HashMap<String, Object> map = new HashMap<String, Object>();
	    		map.put("serviceName", sellerServiceModel.getServiceName());
		        map.put("serviceDescription", sellerServiceModel.getServiceDescription());
	    		maps.add(map);
	    	}
	    	simpleAdapter = new SimpleAdapter(this,maps,R.layout.pharmacy_service_list_item_layout,from,to);
	    	
		    pharmacy_service_list.setAdapter(simpleAdapter);
		    
	    }
			
	
		
	}

	private SimpleAdapter simpleAdapter;
	MyArrayAdapter.InitArrayValue initArrayValue = new MyArrayAdapter.InitArrayValue() {
		@Override
		public void setViewValue(int position, View view, Object obj) {
		}

	};
	
	/**
	 * Treats a package as installed when its directory under /data/data exists.
	 */
	private boolean isInstallByread(String packageName) { 
	     return new File("/data/data/" + packageName).exists(); 
	    } 
	//启动百度地图
	 public void startBaiduMap(){
					if(isInstallByread("com.baidu.BaiduMap")){
					   Intent intent = new Intent("android.intent.action.VIEW");
					   // Latitude 31.2 and longitude 121.5 give "geo:31.2,121.5," followed by the
					   // full address. setPackage limits the VIEW intent to Baidu Maps.
					   String address = "geo:"+pharmacy.getLatitude()+","+pharmacy.getLongitude()+","+pharmacy.getFullAddress();
					   Uri uri = Uri.parse(address);
					   intent.setData(uri);
					   intent.setPackage("com.baidu.BaiduMap");//这里是百度地图的包名，
					   startActivity(intent);
					   Log.e("GasStation", getString(R.string.map_baidu_has_install));
					}else {
						Log.e("GasStation", getString(R.string.map_baidu_not_install));
						  tips(getString(R.string.map_baidu_not_install));
					 }
	  }

}
