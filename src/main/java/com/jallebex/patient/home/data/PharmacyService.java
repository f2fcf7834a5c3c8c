/*
 * Queries pharmacy sellers. fetchPharmacy sends coordinates and a city code to the nearby-seller
 * endpoint, and fetchPharmacyList calls the seller-list endpoint with no parameters. Both go
 * through the inherited fetchAttrByUrl and hand the result to the callback as a String.
 */
package com.jallebex.patient.home.data;

import android.content.Context;

import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.HashMap;

public class PharmacyService extends DataCommonService {
    public static final String PHARMACY_URL = "https://api.healthshop.example/appDrugstore/queryNearSeller.do";
    public static final String PHARMACY_LIST_URL = "https://api.healthshop.example/appDrugstore/querySellerList.do";

    public PharmacyService() {
        super();
    }

    public PharmacyService(Context context) {
        super(context);
    }

    public void fetchPharmacy(String latitude, String longtitude, String cityCode, TaskCallBack<String> taskCallBack){
        HashMap<String ,Object> paramsMap = new HashMap<String ,Object>();
        paramsMap.put("latitude",latitude);
        // The key is sent spelled "longtitude", so renaming it changes the request the endpoint
        // receives.
        paramsMap.put("longtitude",longtitude);
        paramsMap.put("cityCode",cityCode);
        fetchAttrByUrl(PHARMACY_URL,paramsMap,false,taskCallBack);
    }

    public void fetchPharmacyList(TaskCallBack<String> taskCallBack){
        HashMap<String ,Object> paramsMap = new HashMap<String ,Object>();
        // An empty map is sent because the list endpoint takes no filters.
        fetchAttrByUrl(PHARMACY_LIST_URL,paramsMap,false,taskCallBack);

    }


}
