/*
 * Wraps the pharmacy API's shopping-cart endpoints. Each method picks an endpoint URL and hands
 * it, with its parameters, to a request helper inherited from DataCommonService. The results
 * arrive through the caller's TaskCallBack rather than a return value. The calls cover the item
 * count, adding one SKU, listing the cart and deleting items.
 */
package com.jallebex.patient.cart.data;

import android.content.Context;

import com.jallebex.patient.cart.model.CartItem;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.HashMap;
import java.util.List;

public class CartService extends DataCommonService<CartItem> {
    public  static final String CART_QUANLITY_URL = "https://api.pharmacy.example/appShoppingCart/getMyShoppingCartQuantity.do";
    private static final String SHOPPING_CART_URL = "https://api.pharmacy.example/appShoppingCart/getMyShoppingCarts.do";
    private static final String ADD_CAR = "https://api.pharmacy.example/appShoppingCart/addShoppingCart.do";
    private static final String DEL_CART_URL = "https://api.pharmacy.example/appShoppingCart/deleteShoppingCart.do";
    public  static final String SHOP_CONTENT = "https://api.pharmacy.example/appShoppingCart/getMyShoppingCartQuantity.do";
   
    public  static final String CLEANSHOP = "https://api.pharmacy.example/appShoppingCart/cleanUpShoppingCart.do";

    public CartService(Context context) {
        super(context);
    }

    public void getCartItemCount(TaskCallBack<String> task) {
        // The count request sends an empty parameter map, and the answer comes back as a raw
        // String rather than a number.
        fetchAttrByUrl(CART_QUANLITY_URL, new HashMap<>(), false, task);
    }

    /**
     * 加入购物车
     * @param sku
     * @param task
     */
    public void addToCart(String sku, TaskCallBack<ReturnData> task) {
        // The raw HashMap holds only one key, "sku", so each call adds a single product.
        HashMap pramsMap = new HashMap<>();
        pramsMap.put("sku", sku);
        opDataByUrl(ADD_CAR, pramsMap, false, task);
    }
    /**
     * 查询购物车
     * @param task
     */
    public void getCartItems(TaskCallBack<List<CartItem>> task) {
        fetchAllByUrl(SHOPPING_CART_URL, new HashMap<>(), false, task);
    }
    /**
     * 删除购物车中商品
     * @param task
     */
    public void deleteCartItems(List<CartItem> items, TaskCallBack<ReturnData> task) {
        // Unlike the other calls, delete sends the whole item list as one JSON string body instead
        // of a parameter map, so every selected item goes out in a single request.
        String data=getGson().toJson(items).toString();
        opDataByUrl(DEL_CART_URL, data, false, task);
    }
}
