/*
 * Shows one tab of the user's orders in a pull-to-refresh list, with the tab's status code taken
 * from the fragment arguments. Each page from OrderService is appended to orderList. After each
 * load the adapter is rebuilt over that list and the view jumps to the first new row. A pull asks
 * for the next page. Every resume except the first after onCreateView clears the list and reloads
 * from page 1; firstLoad skips that first one because onViewCreated already starts the page-1
 * load.
 */
package com.jallebex.patient.order.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.fragment.BaseFragment;
import com.jallebex.patient.order.activity.OrderListActivity;
import com.jallebex.patient.order.adapter.OrdersAdapter;
import com.jallebex.patient.order.data.OrderService;
import com.jallebex.patient.order.model.OrderListModel;
import com.jallebex.patient.order.model.OrderModel;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends BaseFragment {


    private PullToRefreshListView mListView;
    private OrderListActivity.Filter mfilters;
    private String status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_layout, null);

        // The arguments must be present and hold "status"; the value is sent as
        // appOrderStatusCode.
        status  = getArguments().getString("status");
        Log.i("status","status="+status);
        // Set here so the onResume that follows view creation does not repeat the load that
        // onViewCreated starts.
        firstLoad= true;
        return view;
    }

    /**
     * Collects rows across pages, and every new adapter is built over this same list.
     */
    private List<OrderListModel> orderList = new ArrayList<>() ;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mListView = (PullToRefreshListView) view.findViewById(R.id.orders_list);

        //设置PullToFreshListView在刷新的时候，改变显示的内容
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page number goes up before loading, so the first pull asks for page 2 and
                // its rows are appended.
                page++;
                loadData(page);
            };
        });
        loadData(page);
    }


    private boolean firstLoad = false;

    private OrderListActivity.Filter mFilter = OrderListActivity.Filter.ALL;

    /**
     * With no logged-in user, nothing is requested and the list keeps what it already shows.
     */
    private void loadData(int page) {
        User user = GlobalEnvironment.getEnv().getUser_2();
        if (user != null) {
            showLoading();

            new OrderService(getContext(),OrderModel.class).fetchOrderModel(status, page, new TaskCallBack<OrderModel>() {
                @Override
                public void callback(OrderModel orderModel) {
                    if (orderModel != null) {
                        // The row count before appending becomes the scroll target: with 10 rows
                        // shown and 10 more arriving, lastPosition is 10, the first row of the new
                        // page.
                        lastPosition = orderList.size();
                        List<OrderListModel> orderListModels = orderModel.getOrderListModels();
                        // getOrderListModels must be non-null here, because size() is called on
                        // it.
                        Log.i("TAG","orders = "+orderListModels.size());
                        hideLoading();
                        if(orderListModels.size()>0){
                            orderList.addAll(orderListModels);
                        }

                    } else {
                        hideLoading();
                    }
                    // Also runs when the result is null, so the list is redrawn and the refresh
                    // indicator stopped in that case too.
                    renderData(orderList);
                }
            });
        }

    }

    private void renderData(List<OrderListModel> orders) {

        // A new adapter over the same orderList on every load; its filter is mFilter, which starts
        // as ALL.
        OrdersAdapter adapter = new OrdersAdapter(mListView.getContext(), orders);
        adapter.setFilters(mFilter);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(adapter);
        //刷新结束
        mListView.onRefreshComplete();
        //为了解决：分页刷新到底部时，滑动到最上方。分页设置listview的当前选择索引为分页前listview索引的位置
        mListView.getRefreshableView().setSelection(lastPosition);

    }

    /**
     * Last page requested; it starts at 1 and goes back to 1 on every reload from onResume.
     */
    int page = 1;
    private int lastPosition = 0;

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        if(!firstLoad){
            // A later resume drops the accumulated rows and reloads from page 1. The shown list
            // reads orderList, so it is told at once, before its next layout or scroll.
            orderList.clear();
            ListAdapter shown = mListView.getRefreshableView().getAdapter();
            if (shown instanceof HeaderViewListAdapter) {
                ((BaseAdapter) ((HeaderViewListAdapter) shown).getWrappedAdapter()).notifyDataSetChanged();
            }
            page = 1;
            loadData(page);
        }
        // Cleared after the first resume, so every later resume reloads.
        firstLoad = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

}
