/*
 * Shows provinces, each followed by its cities, lets the user pick a city, and returns the choice
 * to the caller through setResult. The starting city name comes from the logged-in user or, when
 * there is none, from DataCache. It is shown in a header row that can be tapped to return just
 * that name. The province and city lists are static, so the service download runs only while both
 * are empty and later instances reuse them. renderList groups the lists, and renderCity binds the
 * adapter and the click handlers.
 */
package com.jallebex.patient.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.personal.adapter.PositionAdapter;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.City;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.DataCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PositionActivity extends BaseActivity  {
	/**
	 * Static, so it is shared by every instance and survives this screen; loadData fills it once.
	 */
	private static List<City> provinceList = new ArrayList<City>();
	private static List<City> cityList = new ArrayList<City>();
	private PullToRefreshListView city_list;
	private TextView location_city;
	private LinearLayout city_layout;
	/**
	 * Filled by renderList with each province followed by its own cities; renderCity shows this
	 * order.
	 */
	private List<City> citys = new ArrayList<City>(); //已排序的列表
	private PositionAdapter positionAdapter;
	private String cityName;
	private String cityCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list_layout);
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) {
			cityName = user.getLocation();
		} else {
			cityName = DataCache.getLocalCityName();
			
		}
		initUI();
		loadData();
	}
	public void initUI(){
		city_list = (PullToRefreshListView)findViewById(R.id.city_list);
		city_layout = (LinearLayout)findViewById(R.id.city_layout);
		location_city = (TextView) findViewById(R.id.location_city);
		location_city.setText(cityName);
	}
	public void loadData(){
		// The download runs only when both static lists are empty; otherwise the cached entries
		// are rendered directly.
		if(cityList.isEmpty() && provinceList.isEmpty()){
			new PersonalService(this).getCityStr(new TaskCallBack<String>() { 
				public void callback(String json) {
					if(json != null){
						List<City> citys = gson.fromJson(json, new TypeToken<List<City>>(){}.getType());
						Map<String, List<City>> map = new HashMap<String, List<City>>();
						for(City city : citys){
							// Entries are sorted into two lists. A non-root entry (parentId not
							// "0") with isSale 1 goes to cityList, a root entry with treeId "1"
							// goes to provinceList, and any other entry is dropped.
							if(!"0".equals(city.getParentId()) && city.getIsSale() == 1){
								cityList.add(city);
							}else if("0".equals(city.getParentId()) && "1".equals(city.getTreeId()) ){
								provinceList.add(city);
							}
						}
						renderList(cityList,provinceList);
					}	
				}
			});
		}else{
			renderList(cityList,provinceList);
		}
	}
	public void renderList(List<City> cityList,List<City> provinceList){
		// Provinces keep their download order. Example: province code X with cities c1 and c2
		// whose parentId is X yields [X, c1, c2]. A province with no cities still appears alone,
		// and a city whose parent matches no province is left out.
		for(City province : provinceList){
			if(province.getParentId() != null && province.getParentId().equals("0")){
				List<City> tmp = new ArrayList<City>();
				tmp.add(province);
				for(City city : cityList){
					if(city.getParentId() != null && city.getParentId().equals(province.getCode())){
						tmp.add(city);
					}
				}
				// Appends to the instance list citys.
				citys.addAll(tmp);
			}
		}
		renderCity(citys);
	}
	public void renderCity(final List<City> cityList){
		positionAdapter = new PositionAdapter(city_list.getContext(),cityList);
		city_list.setAdapter(positionAdapter);
		city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position,long id) {
				// The position is reduced by one before indexing, so a tap at position 1 reads the
				// first entry.
				City city = cityList.get(position-1);
				// Province rows (treeId "1" with parentId "0") ignore taps; any other row returns
				// its code and name with RESULT_OK and closes.
				if(!(city.getTreeId() != null && city.getTreeId().equals("1") && city.getParentId() != null && city.getParentId().equals("0"))){
					Intent intent = new Intent();
					intent.putExtra("cityCode", city.getCode());
					intent.putExtra("cityName", city.getName());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		city_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// This path returns only cityName; no cityCode extra is added.
				intent.putExtra("cityName",location_city.getText().toString());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
