/*
 * Wraps two product lookups keyed by sku. Each public method builds a one-entry parameter map and
 * hands it, with a fixed endpoint, to an inherited DataCommonService call, so results arrive only
 * through the supplied TaskCallBack. DETAL_URL is a page prefix read by ProductFragment, which
 * appends a sku to it when opening a detail page.
 */
package com.jallebex.patient.product.data;

import android.content.Context;

import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.product.model.ProductDetail;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.HashMap;
import java.util.List;

/**
 * 商品详情
 */
public class ProductDetaService extends DataCommonService<ProductDetail> {
    /**
     * 查询商品详情
     */
    public final static String PRODUCT_DETAIL_URL = "https://api.pharmacy.example/appOrdList/getOrderCmdDetail.do";
    /**
     * 查询商品是否可以出售
     */
    public final static String SELL_URL = "https://api.pharmacy.example/appOrdList/viewMedicineDetail.do";

    /**
     * Ends in the sku query key, so callers append a sku directly; ProductFragment URL-encodes
     * this prefix and then appends the sku unencoded.
     */
    public final static String DETAL_URL = "https://wx.pharmacy.example/#/viewMedicineDetail?sku=";

    public ProductDetaService(Context context) {
        super(context);
    }

    /**
     * 查询商品详情
     *
     * @param sku      商品编码
     * @param callBack 回调
     */
    public void fetchProducts(String sku, TaskCallBack<List<ProductDetail>> callBack) {
        HashMap<String, String> paramMap = new HashMap<>();
        // The sku is sent under the key "sku", the same key fetchProductsCanSell uses.
        paramMap.put("sku", sku);
        this.fetchAllByUrl(PRODUCT_DETAIL_URL, paramMap, false, callBack);
    }

    /**
     * 查询商品是否可以出售
     *
     * @param sku      商品编码
     * @param callBack 回调
     */
    public void fetchProductsCanSell(String sku, TaskCallBack<ReturnData> callBack) {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("sku", sku);
        this.opDataByUrl(SELL_URL, paramMap, false, callBack);
    }

}
