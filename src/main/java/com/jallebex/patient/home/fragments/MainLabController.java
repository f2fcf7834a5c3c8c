/*
 * Base for fragments that act as tabs of MainActivity. Each subclass reports its
 * MainActivity.MainTab through getLab and may hold a TaskCallBack<View> and a holder View given
 * when it is constructed.
 */
package com.jallebex.patient.home.fragments;

import android.view.View;

import com.jallebex.patient.common.fragment.BaseFragment;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.tasks.TaskCallBack;

/**
 * MainTab Controller
 */
public abstract class MainLabController extends BaseFragment {
    protected TaskCallBack<View> callback;
    private View mHolder;

    public abstract MainActivity.MainTab getLab();

    public View getHolder() {
        return mHolder;
    }

    /**
     * The system recreates fragments through this constructor, which leaves callback and the
     * holder null.
     */
    public MainLabController() {
    }

    public MainLabController(TaskCallBack<View> adviser, View view) {
        this.callback = adviser;
        this.mHolder = view;
    }



    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    
    public MainActivity getMainActivity() {
        // Returns null when the fragment is detached or hosted by any activity other than
        // MainActivity, so callers must check the result.
        return getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
    }
}
