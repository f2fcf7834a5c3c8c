/*
 * Requests data for the home screen. Push messages and the point exchange ratio go through the
 * shared dispatch endpoint, selected by action and method parameters, and banners come from their
 * own URL; all three use the inherited opDataByUrl, which hands ReturnData to the callback.
 * fetchActivities works differently: it is static, runs its own AbstractTask on the thread pool,
 * sends a GET request, parses the JSON itself and posts an ActivityData or null to the callback.
 */
package com.jallebex.patient.home.data;

import android.content.Context;

import com.jallebex.patient.common.model.Activities;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.home.model.ActivityData;
import com.jallebex.patient.tasks.AbstractTask;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.kymjs.kjframe.utils.StringUtils;

/**
 * 想要读写home数据，请使用本Service
 */
public class HomeService extends DataCommonService {

    public HomeService(Context context, Class entityType) {
        super(context, entityType);
    }

    public HomeService(Context context) {
        super(context);
    }
    private static final String BANNERS_URL= "https://api.healthshop.example/appActivity/getBanner.do";
    private static final String ACTIVITY_URL= "https://api.healthshop.example/appActivity/getActivityList.do";

    //获取推送消息
    public void getUserPushNews(int pageCount, TaskCallBack<ReturnData> callback) {
        // The dispatch endpoint chooses the operation from the action and method values; pageCount
        // is sent exactly as the caller gives it.
        Map<String, Object> p = new HashMap<>();
        p.put("action", "YM01");
        p.put("method", "getUserPushMessage");
        p.put("pageCount", pageCount);
        opDataByUrl("https://api.healthshop.example/mobile/dispatch.do", p, true, callback);
    }

    public void fetchBanners(TaskCallBack<ReturnData> callback) {
        // Banners take no parameters, so an empty map is sent.
        Map<String, Object> p = new HashMap<>();
        opDataByUrl(BANNERS_URL,p,false,callback);
    }

    public void fetvchPioint(TaskCallBack<ReturnData> callback){
        Map<String ,Object> p = new HashMap<>();
        p.put("action","YM01");
        p.put("method","getPointExchangeRatio");
        opDataByUrl("https://api.healthshop.example/mobile/dispatch.do",p,true,callback);
    }

    /**
     * 获取活动数据
     * @param callback
     */
    public static void fetchActivities(final TaskCallBack<ActivityData> callback){
        // Because the method is static, it uses no instance state and callers need no HomeService
        // object to load activities.
        new AbstractTask<Void,Void,ActivityData>(){
            @Override
            protected ActivityData doInBackground(Void... params) {
                try{
                    String json_data = HttpUtils.sendGetRequest(ACTIVITY_URL);
                    // An empty response becomes an ActivityData that carries only a message, so
                    // the callback gets a non-null result without activities and can show that
                    // text.
                    if (StringUtils.isEmpty(json_data)){
                        ActivityData data = new ActivityData();
                        data.setMsg("网络连接不畅,请重试......");
                        return data;
                    }
                    JSONObject obj = new JSONObject(json_data);
                    // Only status "ok" yields activities. Any other status falls through to return
                    // null, and a missing status key throws, which the catch below also turns into
                    // null.
                    if (obj.getString("status").equals("ok")){
                        // The data value is read as text and parsed again as a JSONArray, so it
                        // must hold an array or parsing throws.
                        String data = obj.getString("data");
                        Activities activity = new Activities();
                        ActivityData data1 = new ActivityData();
                        List<Activities> activities = new ArrayList<>();
                        JSONArray array = new JSONArray(data);
                        for (int i = 0;i<array.length();i++){
                            // Each array element is turned back into JSON text and mapped onto
                            // Activities by gson, keeping the server's order.
                            Activities acts = gson.fromJson(array.getJSONObject(i).toString(),Activities.class);
                            activities.add(acts);
                        }
                        data1.setActivities(activities);
                        return data1;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            return null;
            }

            @Override
            protected void onPostExecute(ActivityData result) {
                super.onPostExecute(result);
                // The callback receives null, a message-only ActivityData or a populated one; a
                // null callback simply drops the result.
                if (callback!=null){
                    callback.callback(result);
                }
            }
        }.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR);
    }


}
