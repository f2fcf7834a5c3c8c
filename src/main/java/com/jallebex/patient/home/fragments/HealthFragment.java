/*
 * Shows a paged, pull-to-refresh list of health entries for one manner type and opens
 * HealthInfoActivity for the tapped entry. onCreateView wires the list, reads type from the
 * arguments and calls loadData. Each loadData call, whether initial or from a pull, requests page
 * pageNo, appends a non-empty result to healthList, rebuilds the adapter and advances pageNo, so
 * pulling loads the next page instead of reloading. lastPosition keeps the scroll at the first
 * newly added item.
 */
package com.jallebex.patient.home.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.R;
import com.jallebex.patient.common.fragment.BaseV4Fragment;
import com.jallebex.patient.home.activity.HealthInfoActivity;
import com.jallebex.patient.home.adapter.HealthAdapter;
import com.jallebex.patient.home.data.HealthService;
import com.jallebex.patient.home.model.Health;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.ArrayList;
import java.util.List;

public class HealthFragment extends BaseV4Fragment implements AdapterView.OnItemClickListener{
    private PullToRefreshListView listView;
    private HealthAdapter healthAdapter;
    /**
     * Accumulates every loaded page and is handed straight to each new adapter, so adapter and
     * fragment share one list.
     */
    private List<Health> healthList = new ArrayList<>();
    private HealthService healthService;
    private String type;
    /**
     * Starts at 1 and advances only after a non-empty page, so an empty or failed response makes
     * the next pull ask for the same page again.
     */
    private int pageNo = 1;
    private int lastPosition = 0;
    Context mContext;
    /**
     * The system recreates fragments through this empty constructor; mContext then stays null and
     * type is read from the arguments in onCreateView.
     */
    public HealthFragment(){
    }

    public HealthFragment(Context context,String type){
        this.mContext = context;
        this.type = type;
        // Kept in the arguments too, so the fragment the system recreates loads the same manner.
        Bundle args = new Bundle();
        args.putString("type", type);
        setArguments(args);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.box_frame_layout,null);
        listView = (PullToRefreshListView)view.findViewById(R.id.medical_list);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
        // The service is built from getContext here rather than from mContext, which the empty
        // constructor leaves null.
        healthService = new HealthService(getContext());
        // Requires arguments that contain type; a fragment made with the empty constructor and no
        // arguments would fail here.
        type = getArguments().getString("type");
        loadData();
        return view;
    }

    public void loadData(){
        showLoading();
        healthService.fetchHealthData(type, "" + pageNo, new TaskCallBack<List<Health>>() {
            @Override
            public void callback(List<Health> healths) {
                hideLoading();
                // The refresh indicator is stopped on every response, including empty or failed
                // ones, so a pull never stays stuck.
                listView.onRefreshComplete();
                // Recorded before appending, so it is the index of the first new item: with 10
                // items loaded and page 2 adding 10, lastPosition is 10 and the selection jumps to
                // the eleventh row.
                lastPosition = healthList.size();
                if (healths != null && healths.size() > 0) {
                    healthList.addAll(healths);
                    renderHealthData(healthList);
                    pageNo++;
                }
            }
        });
    }

    public void renderHealthData(List<Health> healthList) {
        // A new adapter is built over the same growing list each time, which also resets the list
        // position; the setSelection call below restores it.
        healthAdapter = new HealthAdapter(getContext(),healthList);
        listView.setAdapter(healthAdapter);
        listView.getRefreshableView().setSelection(lastPosition);
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View view, int position, long arg3) {
        // Positions include one leading header row of the pull-to-refresh list, so position 1 maps
        // to healthList index 0.
        Health health = healthList.get(position-1);
        Intent intent = new Intent();
        // Passing Health as an extra requires it to be Serializable or Parcelable.
        intent.putExtra("health",health);
        intent.setClass(getContext(), HealthInfoActivity.class);
        startActivity(intent);

    }
}
