/*
 * Builds and sends the order requests of the patient app. Most methods fill a map with an "action"
 * and "method" pair, which picks the operation at one dispatch endpoint. They pass that map to the
 * inherited fetchOneByUrl or opDataByUrl, and the result reaches the caller's TaskCallBack. The
 * two cart methods post only a SKU to their own cart URLs. submitOrder alone runs its own KJHttp
 * multipart post: it encrypts the order with the inherited KEY, sends the stored token and keeps
 * the token the server returns.
 */
package com.jallebex.patient.order.data;

import android.content.Context;
import android.util.Log;

import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.order.model.NewOrderText;
import com.jallebex.patient.order.model.OrderConfirmParam;
import com.jallebex.patient.order.model.OrderModel;
import com.jallebex.patient.order.model.OrderTabCode;
import com.jallebex.patient.order.model.OrderViewModel;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.CryptUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpParams;
import org.kymjs.kjframe.utils.StringUtils;

public class OrderService extends DataCommonService {
    /**
     * Cart endpoint that increaseProduct posts a single SKU to.
     */
    private static final String ADD_CART_CAR = "https://api.pharmacy.example/appShoppingCart/addShoppingCart.do";

    /**
     * Public so other classes can build the logistics page address; the order id is appended
     * directly after "orderId=".
     */
    public static final String LOGISTIC_URL = "https://wx.pharmacy.example/#/logistics?orderId=";


    public OrderService(Context mContext) {
        super(mContext);
    }

    public OrderService(Context mContext, Class clazz) {
        super(mContext, clazz);
    }

    /**
     * Asks for one page of the order list for one status code. Here status and page sit at the top
     * level of the map, not inside a "data" map, and the reply is parsed into OrderModel by
     * fetchOneByUrl.
     */
    public void fetchOrderModel(String status, int page, TaskCallBack<OrderModel> callback) {
        HashMap<String, Object> paramMap=new HashMap();
        paramMap.put("action","YM03");
        paramMap.put("method","queryOrderAppList");
        paramMap.put("appOrderStatusCode",status);
        paramMap.put("pageNumber",page);
        fetchOneByUrl("https://api.pharmacy.example/mobile/dispatch.do",paramMap,true,callback);
    }


    /**
     * Unlike the list query, the order id is nested inside a separate "data" map rather than put
     * at the top level.
     */
    public void fetchOrderViewModel(String orderId, String token, TaskCallBack<OrderViewModel> callback) {
      HashMap<String,Object> paramMap = new HashMap<>();
        paramMap.put("action","YM03");
        paramMap.put("method","viewOrderAppDeail");
        Map dataMap=new HashMap();
        dataMap.put("orderId",orderId);
        paramMap.put("data",dataMap);

        fetchOneByUrl("https://api.pharmacy.example/mobile/dispatch.do",paramMap,true,callback);

    }

    
    /**
     * The status sent is fixed to OrderTabCode.STATUS_05's code, so only the order number changes
     * between calls.
     */
    public void fetchOrderConfirmDetail(String order, TaskCallBack<ReturnData> callback) {

        HashMap<String,Object> paramMap=new HashMap<>();
        paramMap.put("action","YM03");
        paramMap.put("method","getOrderDetailbyId");
        paramMap.put("status",OrderTabCode.STATUS_05.getCode());
        paramMap.put("orderNo",order);
        opDataByUrl("https://api.pharmacy.example/mobile/dispatch.do",paramMap,true,callback);

    }

    /**
     * Writes action and method into the caller's own map, replacing anything already under those
     * keys, so the map passed in is changed.
     */
    public void saveOrderReview(Map<String, Object> params, TaskCallBack<ReturnData> callback) {
        params.put("action","YM03");
        params.put("method","saveOrderReview");
        opDataByUrl("https://api.pharmacy.example/mobile/dispatch.do",params,true,callback);

    }

    /**
     * Fills the caller's map in place, just as saveOrderReview does.
     */
    public void cancelOrderItem(Map<String, Object> params, TaskCallBack<ReturnData> callback) {
        params.put("action","YM03");
        params.put("method","userCancelOrder");
        opDataByUrl("https://api.pharmacy.example/mobile/dispatch.do",params,true,callback);
    }

    /**
     * The whole OrderConfirmParam object goes under "data"; how it becomes request fields is
     * decided inside opDataByUrl.
     */
    public void confirmOrder(OrderConfirmParam params, TaskCallBack<ReturnData> callback) {
        HashMap<String,Object> paramMap=new HashMap<>();
        paramMap.put("action","YM03");
        paramMap.put("method","userConfirmOrder");
        paramMap.put("data",params);
        opDataByUrl("https://api.pharmacy.example/mobile/dispatch.do",paramMap,true,callback);
    }







    
    /**
     * Cart endpoint that decreaseProduct posts a single SKU to.
     */
    private static final String DEC_CART_URL = "https://api.pharmacy.example/appShoppingCart/updateShoppingCart.do";

    /**
     * The dispatch calls above pass true as the third argument, while both cart calls pass false.
     */
    public void decreaseProduct(String id, TaskCallBack<ReturnData> callBack) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("sku", id);
        opDataByUrl(DEC_CART_URL, paramMap, false, callBack);
    }
    public void increaseProduct(String id, TaskCallBack<ReturnData> callBack) {
        HashMap<String, Object> paramMap1 = new HashMap<>();
        paramMap1.put("sku", id);
        opDataByUrl(ADD_CART_CAR, paramMap1, false, callBack);
    }

    /**
     * Multipart upload. The order is serialized to JSON, encrypted and sent as "data", and each
     * map entry becomes a file part. The callback gets an "ok" ReturnData with the server message,
     * or null on a non-ok status, bad JSON, an empty response or a failed request.
     */
    public void submitOrder(NewOrderText newOrderText, Map map, final TaskCallBack<ReturnData> callBack) {

        try {

            // Gson uses the field names of NewOrderText as the JSON keys.
            String data= getGson().toJson(newOrderText);
            // The replace removes every pair of backslash characters from the encrypted text
            // before it is sent as "data".
            String data2 =  CryptUtils.encryptString(data,KEY).replace("\\\\","");
            // 只记长度，不把解密后的订单内容写进日志
            Log.i("TAG","data2 length "+data2.length());

            // Each submission builds a new client and clears its cache before the request is
            // assembled.
            final KJHttp kjh = new KJHttp();
            kjh.cleanCache();
            HttpParams params = new HttpParams();
            // Each map entry becomes a file part named "imagePath" plus its key, with the file
            // path taken from the value's toString; a key of 0 gives a part named "imagePath0".
            Set set =  map.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()){
                Object key = it.next();
                params.put("imagePath"+key,new File(map.get(key).toString()));
            }

            // The token comes from shared preferences, or an empty string when none is stored.
            params.put("token", sharedPreferences.getString("token", ""));

            params.put("action", "YM02");

            params.put("method", "upload");

            params.put("data",data2);

            String url = "https://api.pharmacy.example/mobile/dispatch.do";

            kjh.post(url, params, new HttpCallBack() {

                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    if (!StringUtils.isEmpty(t)) {
                        // Drops the cached response for the dispatch URL so that later requests to
                        // it do not reuse this one.
                        kjh.removeCache("https://api.pharmacy.example/mobile/dispatch.do");
                        try {
                            JSONObject obj = new JSONObject(t);
                            // getString throws JSONException when status, token or msg is missing,
                            // which lands in the catch below and gives the callback null.
                            if (obj.getString("status").equals("ok")) {
                                // Stores the token the server returned, so requests made after
                                // this one send it.
                                putToken(obj.getString("token"));
                                ReturnData bk = new ReturnData();
                                bk.setStatus("ok");
                                bk.setMsg(obj.getString("msg"));
                                callBack.callback(bk);
                            } else {
                                callBack.callback(null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callBack.callback(null);
                        }

                    } else {
                        callBack.callback(null);
                    }
                }

                @Override
                public void onFailure(int errorNo, String strMsg) {
                    super.onFailure(errorNo, strMsg);
                    // 网络错误或服务器错误状态：也要回调，调用方才会收起等待并提示
                    callBack.callback(null);
                }

            });

        }catch (Exception e){
            // An exception while building or posting the request is only printed, and the callback
            // is not invoked on that path.
            e.printStackTrace();
        }

    }




}
