/*
 * Gathers the product list, search, follow and search-history requests behind one
 * DataCommonService of Product. Queries that return lists go through fetchAllByUrl with a
 * String-to-String parameter map. Calls that change state go through opDataByUrl and yield
 * ReturnData. The hot-word query goes through fetchAttrByUrl and yields a String. The single
 * follow and unfollow methods share opCollection and differ only in the endpoint they pass. Every
 * call passes false as its third argument and delivers its result only through the callback.
 */
package com.jallebex.patient.product.data;

import android.content.Context;

import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.product.model.Product;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品相关
 */
public class ProductService extends DataCommonService<Product> {
    /**
     * 查询常规商品
     */
    private static final String PRODUCT_URL = "https://api.pharmacy.example/appOrdList/moreTumorDrugList.do";
    /**
     * 查询商品
     */
    private final static String SEARCH_URL = "https://api.pharmacy.example/appOrdList/searchCommodity.do";
    /**
     * 关注商品
     */
    public final static String ADD_COLLECTION_URL = "https://api.pharmacy.example/appOrdList/userFollowCommodity.do";
    /**
     * 关注多个商品
     */
    public final static String ADD_COLLECTIONS_URL = "https://api.pharmacy.example/appOrdList//userFollowMultiCommodity.do";

    /**
     * 取消关注商品
     */
    public final static String DELETE_COLLECTION_URL = "https://api.pharmacy.example/appOrdList/userCancelFollowCommodity.do";
    /**
     * 查询搜索热词
     */
    public final static String GET_SEARCH_WORD_URL = "https://api.pharmacy.example/appOrdList/querySearchKeyword.do";
    /**
     * 删除搜索热词
     */
    public final static String DELETE_SEARCH_WORD_URL = "https://api.pharmacy.example//appOrdList/deleteSearchHistory.do";

    public ProductService(Context context) {
        super(context);
    }

    /**
     * 加载常规商品信息
     *
     * @param pageCount 页码
     * @param callBack  回调
     */
    public void fetchProducts(int pageCount, TaskCallBack<List<Product>> callBack) {
        HashMap<String, String> paramMap = new HashMap<>();
        // The page number travels as a string because the map is String to String, so page 2 is
        // sent as "2".
        paramMap.put("pageCount", String.valueOf(pageCount));
        this.fetchAllByUrl(PRODUCT_URL, paramMap, false, callBack);
    }

    /**
     * 检索商品信息
     *
     * @param pageCount 页码
     * @param callBack  回调
     */
    public void fetchProductsByKeyWord(String keyWord, int pageCount, int sort, TaskCallBack<List<Product>> callBack) {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("keyWord", keyWord);
        paramMap.put("pageCount", String.valueOf(pageCount));
        // sort is sent exactly as given; ProductFragment toggles it between 0 and 1 and restarts
        // at page 1 whenever it changes.
        paramMap.put("sort", String.valueOf(sort));
        this.fetchAllByUrl(SEARCH_URL, paramMap, false, callBack);
    }

    /**
     * 单个收藏操作
     *
     * @param sku      商品编号
     * @param url      不同操作的url
     * @param callBack 回调
     */
    public void opCollection(String sku, String url, TaskCallBack<ReturnData> callBack) {
        // Any endpoint that takes a single sku parameter can be passed here; deleteCollection and
        // addCollection are the two callers and supply the unfollow and follow endpoints.
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("sku", sku);
        this.opDataByUrl(url, paramMap, false, callBack);
    }

    /**
     * 取消商品收藏
     *
     * @param sku      商品编号
     * @param callBack 回调
     */
    public void deleteCollection(String sku, TaskCallBack<ReturnData> callBack) {
        this.opCollection(sku, DELETE_COLLECTION_URL, callBack);
    }

    /**
     * 收藏商品
     *
     * @param sku      商品编号
     * @param callBack 回调
     */
    public void addCollection(String sku, TaskCallBack<ReturnData> callBack) {
        this.opCollection(sku, ADD_COLLECTION_URL, callBack);
    }

    /**
     * 批量收藏商品
     *
     * @param skuMap   商品编号
     * @param callBack 回调
     */
    public void addCollections(List<Map> skuMap, TaskCallBack<ReturnData> callBack) {
        // The map holds Object values so that the whole list of maps goes out under one "data" key
        // instead of one entry per sku.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("data", skuMap);
        this.opDataByUrl(ADD_COLLECTIONS_URL, paramMap, false, callBack);
    }

    /**
     * 查询搜索热词
     *
     * @param callBack 回调
     */
    public void getSearchWords(TaskCallBack<String> callBack) {
        // An empty map is passed rather than null, so the request carries no parameters.
        this.fetchAttrByUrl(GET_SEARCH_WORD_URL, new HashMap<String, String>(), false, callBack);
    }

    /**
     * 删除搜索热词
     *
     * @param callBack 回调
     */
    public void deleteSearchWords(TaskCallBack<ReturnData> callBack) {
        // Also sends an empty map; the outcome comes back as ReturnData through the callback.
        this.opDataByUrl(DELETE_SEARCH_WORD_URL, new HashMap<String, String>(), false, callBack);
    }
}
