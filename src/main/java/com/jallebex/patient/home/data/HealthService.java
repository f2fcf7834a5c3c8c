/*
 * Fetches health entries from the health channel endpoint. It sends the manner type and an
 * optional page number as request parameters and passes them to the inherited fetchAllByUrl, which
 * delivers a List<Health> to the callback.
 */
package com.jallebex.patient.home.data;

import android.content.Context;

import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.home.model.Health;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.HashMap;
import java.util.List;

public class HealthService extends DataCommonService<Health> {
    public static final String HEALTH_CLASS = "04";
    public static final String HEALTH_KNOWLEDGE = "03";
    public static final String HEALTH_URL = "https://api.healthshop.example/appActivity/queryHealthChannelList.do";
    public HealthService(Context context) {
        super(context);
    }
    

    public void fetchHealthData(String type, String pageNo, TaskCallBack<List<Health>> taskCallBack){
        HashMap<String ,Object> params = new HashMap<String ,Object>();
        params.put("manner",type);
        // A null pageNo leaves out the pageNumber parameter entirely instead of sending a null
        // value.
        if (pageNo != null){
            params.put("pageNumber",pageNo);
        }
        fetchAllByUrl(HEALTH_URL,params,false,taskCallBack);
    }


}
