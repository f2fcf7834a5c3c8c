/*
 * Maps a short list key to a product-list endpoint and asks the shared list-fetching base to load
 * it, with the parsed products returned through the callback.
 */
package com.jallebex.patient.box.data;

import android.content.Context;

import com.jallebex.patient.box.model.Product;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.HashMap;
import java.util.List;

public class MedicineBoxService extends DataCommonService<Product>{

	public static final String MEDICAL_KIT_API = "https://api.pharmacy.example/appOrdList/getOrderItems.do";
	public static final String Concern = "https://api.pharmacy.example/appOrdList/queryUserFollowCommodities.do";

	public MedicineBoxService(Context context) {
		super(context);
	}
	/**
	 * The key "concern" selects the Concern URL and "emption" selects MEDICAL_KIT_API. A null or
	 * any other key leaves url null, and it is still passed on unchanged with an empty parameter
	 * map.
	 */
	public void fetchProducts(String api,TaskCallBack<List<Product>> cb){
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		String url = null;
		if (api!=null) {
			if (api.equals("concern")) {
				url = Concern;
			}
			if (api.equals("emption")) {
				url = MEDICAL_KIT_API;
			}
		}
		fetchAllByUrl(url,paramMap,false,cb);
	}

}
