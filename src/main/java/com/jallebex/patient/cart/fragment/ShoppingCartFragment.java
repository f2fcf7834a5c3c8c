/*
 * Shows the logged-in user's cart as a pull-to-refresh list with two footer modes: ordering
 * (submit an order, add to favorites) and editing (delete the selection). load() fetches items
 * through CartService into the shared list card. showBlankCart then switches between the
 * empty-state and list layouts, and rendShop builds a fresh ShoppingCartAdapter over card with
 * every row preselected. The field flag records edit mode, and showBlankCart reads it so a reload
 * keeps the current mode. Button actions read the adapter's selection, and most guard against the
 * adapter being null before the first load finishes.
 */
package com.jallebex.patient.cart.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.cart.adapter.ShoppingCartAdapter;
import com.jallebex.patient.cart.data.CartService;
import com.jallebex.patient.cart.model.CartItem;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.home.fragments.MainLabController;
import com.jallebex.patient.order.activity.OrderSubmitActivity;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.product.activity.ProductListActivity;
import com.jallebex.patient.product.data.ProductService;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.utils.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 购物车
 */
public class ShoppingCartFragment extends MainLabController {

    private	 PullToRefreshListView listView;
    private ShoppingCartAdapter adapter;
    private LinearLayout blankInfo;
    private TextView goShopping;
    private RelativeLayout post_order;
    private  RelativeLayout shop_delet_product_layout;
    private LinearLayout shop_post_order_layout;
    /**
     * The single item list shared by load, delete and the adapter. load clears it and then appends
     * to it, delete removes from it, and rendShop always hands this list, not its argument, to the
     * adapter.
     */
    private List<CartItem> card;
    private  TextView  editBtn,completeBtn,order_text,add_concern,deleteProductBtn,custom_service;
    private CheckBox checkAll;
    /**
     * 0 means normal mode and 1 means edit mode. The edit and complete buttons set it, and
     * showBlankCart resets it to 0 when the cart becomes empty.
     */
    int  flag=0;
    /**
     * True from onCreateView until the first onResume, so that onResume skips a reload that
     * onViewCreated has already started.
     */
    private boolean firstLoad;

    public ShoppingCartFragment() {
    }

    @SuppressLint("ValidFragment")
    public ShoppingCartFragment(TaskCallBack<View> adviser, View mContentView) {
        super(adviser, mContentView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout parameters are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.cart_layout,null);
        firstLoad = true;
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);

        // Pulling down empties card and fetches again. rendShop installs the same listener again
        // on every render.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                //刷新数据
                card.clear();
                load();
            }
        });
        // The first fetch happens here; onResume leaves it out for that reason.
        load();
    }
    private  RelativeLayout back;
    private  void initUI(View view){
        listView = (PullToRefreshListView) view.findViewById(R.id.orders_list);
        post_order=(RelativeLayout)view.findViewById(R.id.shop_post_order);
        shop_delet_product_layout=(RelativeLayout)view.findViewById(R.id.shop_delet_product_layout);
        goShopping=(TextView)view.findViewById(R.id.add_product);
        order_text=(TextView)view.findViewById(R.id.order_text);
        custom_service=(TextView )view.findViewById(R.id.custom_service);

        shop_post_order_layout=(LinearLayout)view.findViewById(R.id.shop_post_order_layout);
        editBtn=(TextView)view.findViewById(R.id.shop_edit);
        completeBtn=(TextView)view.findViewById(R.id.shop_edit_compelet);
        deleteProductBtn=(TextView)view.findViewById(R.id.deleshop);
        add_concern=(TextView)view.findViewById(R.id.add_concern);
        checkAll=(CheckBox)view.findViewById(R.id.checkall);
        back=(RelativeLayout)view.findViewById(R.id.back);
        // Created before bindEvent and load run, so the listeners and the first fetch always find
        // a list. It is recreated whenever the view is rebuilt.
        card=new ArrayList<>();
        back.setVisibility(View.GONE);
        blankInfo=(LinearLayout)view.findViewById(R.id.blank_info);
        // The screen starts in normal mode: the order footer is shown and the delete footer is
        // hidden.
        shop_post_order_layout.setVisibility(View.VISIBLE);
        shop_delet_product_layout.setVisibility(View.GONE);
        bindEvent();
    }
    /**
     * 事件绑定
     */
    public void bindEvent() {
        // Customer service, delete and submit order are built on LoginEvent with needLogin
        // returning true, and their work goes in eventClick.
        custom_service.setOnClickListener(new LoginEvent() {
            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View v) {
                Tools.showPhoneInfo(getContext());
            }
        });
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Entering edit mode swaps the order footer for the delete footer, and the
                // complete button reverses every step. showBlankCart relies on flag to redraw the
                // right mode.
                flag=1;
                shop_post_order_layout.setVisibility(View.GONE);
                editBtn.setVisibility(View.GONE);
                completeBtn.setVisibility(View.VISIBLE);
                shop_delet_product_layout.setVisibility(View.VISIBLE);
            }
        });
        completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                flag=0;
                shop_post_order_layout.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                completeBtn.setVisibility(View.GONE);
                shop_delet_product_layout.setVisibility(View.GONE);
            }
        });
        goShopping.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(getContext(), ProductListActivity.class);
                // NEW_TASK is set because the launch goes through the fragment's context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        deleteProductBtn.setOnClickListener(new LoginEvent(){
            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View v) {
                // Counted once, so the confirmation message and the zero check use the same
                // number.
                // Before the first load there is no adapter and nothing is selected.
                final  int productNum=adapter==null ? 0 : adapter.getSelectedItems().size();//删除的商品数量
                if(productNum==0){
                    tips(getResources().getString(R.string.need_select_drug));
                }else{
                    // Nothing is deleted until the user confirms. The message puts the selected
                    // count between two string resources, for example the first text, then 3, then
                    // the second text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("提示");
                    builder.setMessage(getString(R.string.shoppingcar_delet_txt)+productNum+getString(R.string.shoppingcar_delet_txt1));
                    builder.setNegativeButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(getString(R.string.btn_sure),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // deletProduct reads the selection again when the user confirms, not
                            // when the dialog opens.
                            deletProduct();
                        }
                    });
                    builder.create().show();
                }

            }
        });
        add_concern.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Uses the same adapter.isNormalOrder() gate as the submit-order button, and both
                // show the same tip when the check fails.
                if(adapter==null || !adapter.isNormalOrder()){
                    tips(getResources().getString(R.string.need_select_drug));
                }else {
                    List<CartItem> selectedItems = adapter.getSelectedItems();
                    // Each selected item becomes a one-key map, so selecting SKUs A and B sends
                    // [{sku:A},{sku:B}].
                    List<Map> skuMap = new ArrayList<>();
                    for (CartItem selectedItem : selectedItems) {
                        Map<String,String> map = new HashMap();
                        map.put("sku", selectedItem.getSku());
                        skuMap.add(map);
                    }
                    new ProductService(getContext())
                            .addCollections(skuMap, new TaskCallBack<ReturnData>() {
                                @Override
                                public void callback(ReturnData returnData) {
                                    // Only a reply with status "ok" shows a tip; any other result
                                    // gives no feedback.
                                    if (returnData != null && "ok".equals(returnData.getStatus())){
                                        tips(getResources().getString(R.string.collect_success));
                                    }
                                }
                            });
                }
            }
        });
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // no rows before the first load
                if(adapter!=null){
                    adapter.checkBoxAll(checkAll.isChecked());
                }
            }
        });
        post_order.setOnClickListener(new LoginEvent(){
            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View v) {
                if(adapter==null || !adapter.isNormalOrder()){
                    tips(getResources().getString(R.string.need_select_drug));
                }else{
                    List<CartItem> selectedItems=adapter.getSelectedItems();
                    List<CartItem> commonMedicine = new ArrayList<CartItem>();
                    List<CartItem> finMedicine  = new ArrayList<CartItem>();
                    for (CartItem selectedItem : selectedItems) {
                        // Selected items are split by project short name: an empty or single-space
                        // name goes to one list, and any other name goes to the second.
                        if(selectedItem.getProjectShortName().equals("") || selectedItem.getProjectShortName().equals(" ")){
                            commonMedicine.add(selectedItem);
                        }else{
                            finMedicine.add(selectedItem);
                        }
                    }
                    // An order may hold only one kind. One item of each kind gives the
                    // fin_select_drug tip, while selecting only one kind goes on to the order
                    // screen.
                    if(commonMedicine.size()>0 && finMedicine.size()>0){
                        tips(getResources().getString(R.string.fin_select_drug));
                    }else{
                        Intent intent=new Intent(getApplicationContext(), OrderSubmitActivity.class);
                        // The cast is needed because Intent.putExtra has no List overload, only a
                        // Serializable one.
                        intent.putExtra("items", (Serializable) adapter.getSelectedItems());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                }
            }
        });


    }
    /**
     *  删除购物车中选中的商品
     */
    public void deletProduct(){
        // The spinner covers the request, and the callback hides it first whether or not the
        // delete succeeded.
        showLoading();
        new CartService(getContext()).deleteCartItems(adapter.getSelectedItems(), new TaskCallBack<ReturnData>() {
            @Override
            public void callback(ReturnData returnData) {
                hideLoading();
                if (returnData != null && returnData.getStatus().equals("ok")) {
                    tips(getResources().getString(R.string.delete_success));
                    // Deleted rows are removed locally instead of being fetched again. removeAll
                    // matches with equals, so CartItem's equality decides which rows go.
                    card.removeAll(adapter.getSelectedItems());
                    // rendShop replaces the adapter field with a new adapter that has every row
                    // checked, and the next lines clear that selection on the new adapter.
                    rendShop(card);
                    showBlankCart(card);
                    // The edit button stays hidden after every successful delete, overriding what
                    // showBlankCart set for a non-empty cart.
                    editBtn.setVisibility(View.GONE);
                    checkAll.setChecked(false);
                    adapter.checkBoxAll(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });

    }
    /**
     * 查询购物车
     */

    public void load() {
        // Only a logged-in user triggers a fetch. With no user, card and the list are left as they
        // are.
        User user = GlobalEnvironment.getEnv().getUser_2();
        if (user != null) {
        	// Emptying card before fetching keeps repeated loads from appending the same rows
        	// twice.
        	if(!card.isEmpty())
        		card.clear();
            showLoading();
            new CartService(getContext()).getCartItems(new TaskCallBack<List<CartItem>>() {
                @Override
                public void callback(List<CartItem> items) {
                	hideLoading();
                    if (items != null) {
                    	// Runs for an empty result too, switching to the empty-state layout.
                    	// rendShop is called only when items exist, so an empty reply keeps the
                    	// previous adapter.
                    	showBlankCart(items);
                    	if(items.size()>0){
	                        card.addAll(items);
	                        rendShop(card);                    		
                    	}
                    } else {
                        // A null result counts as failure: a tip is shown and whatever card holds,
                        // empty after the clear above, is rendered.
                        tips(getString(R.string.fail_data));
                        rendShop(card);
                    }
                }
            });
        }
        // card was emptied above or by the caller: the shown list must know before its next layout
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }

    public void showBlankCart(List<CartItem> items){
    	// An empty cart hides every control and shows the blank panel, and it also leaves edit
    	// mode the way the complete button does.
    	if(items.size()==0){
    		// 购物车为空时退出编辑模式，同完成按钮
    		flag=0;
    		blankInfo.setVisibility(View.VISIBLE);
    		editBtn.setVisibility(View.GONE);
    		completeBtn.setVisibility(View.GONE);
    		shop_delet_product_layout.setVisibility(View.GONE);
    		shop_post_order_layout.setVisibility(View.GONE);
    		checkAll.setVisibility(View.GONE);
    		listView.setVisibility(View.GONE);
    		custom_service.setVisibility(View.GONE);
    	}else{
    		blankInfo.setVisibility(View.GONE);
    		// In edit mode this branch leaves the delete footer's visibility as the edit button
    		// set it.
    		if(flag==0){
    			editBtn.setVisibility(View.VISIBLE);
    			completeBtn.setVisibility(View.GONE);
    			shop_post_order_layout.setVisibility(View.VISIBLE);
    		}else{
    			editBtn.setVisibility(View.GONE);
    			completeBtn.setVisibility(View.VISIBLE);
    		}
    		post_order.setVisibility(View.VISIBLE);
    		checkAll.setVisibility(View.VISIBLE);
    		listView.setVisibility(View.VISIBLE);
    		custom_service.setVisibility(View.VISIBLE);
    	}
    }
    /**
     * 渲染UI
     */
    public void rendShop(List<CartItem> info) {
    	
        // The adapter always wraps card, whatever is passed in. info only decides whether
        // everything starts checked and the list is shown.
        adapter = new ShoppingCartAdapter(getContext(), card);
    	if(info!=null&&info.size()>0){
            checkAll.setChecked(true);
            adapter.checkBoxAll(true);
    		listView.setVisibility(View.VISIBLE);
    	}
        // Each time a row's selection changes, the adapter reports back here, and the select-all
        // box is synced with ada.isAllSelected().
        adapter.setCallback(new TaskCallBack<ShoppingCartAdapter>() {
            @Override
            public void callback(ShoppingCartAdapter ada) {
                checkAll.setChecked(ada.isAllSelected());
                if(ada.getSelectedCount() > 0){
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                //刷新数据
                card.clear();
                load();
            }
        });
        // Ends the pull-to-refresh indicator once the new adapter is in place.
        listView.onRefreshComplete();
    }

    @Override
    public MainActivity.MainTab getLab() {
        return MainActivity.MainTab.SHOPPING;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with StatService.onPause in onPause for page statistics.
        StatService.onResume(this);
        // Every return to the screen after the first empties card and fetches again, picking up
        // cart changes made on other screens.
        if(!firstLoad){
            card.clear();
            load();
        }
        firstLoad = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

}
