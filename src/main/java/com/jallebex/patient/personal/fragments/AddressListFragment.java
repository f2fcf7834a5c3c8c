/*
 * Lists the user's saved delivery addresses in a pull-to-refresh list, either to pick one for an
 * order or to open one for editing. An "isSelect" argument of "1" selects pick mode; the province
 * and city codes also come from the arguments. Each load or refresh fetches addresses through
 * PersonalService, adds them to addressList and rebuilds the adapter. In pick mode a tapped
 * address is saved to local storage under GET_ADDR and the host activity finishes; otherwise the
 * tap, like the add button, opens AddressNewFragment.
 */
package com.jallebex.patient.personal.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.R;
import com.jallebex.patient.common.fragment.BaseFragment;
import com.jallebex.patient.common.model.LogisticTransferData;
import com.jallebex.patient.personal.adapter.AddressAdapter;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.Address;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.ArrayList;
import java.util.List;

public class AddressListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener {

    private PullToRefreshListView listView;
    private LinearLayout add_new_btn;
    AddressAdapter adapter;
    private List<Address> addressList;
    private String provinceCode = "";
    private String cityCode = "";
    /**
     * The storage key under which the picked address is written, for the screen that started the
     * pick to read back.
     */
    public static String GET_ADDR = "get_address";
    private Boolean isSelect = false;
    /**
     * Reused for every pick; only its address is set before it is written out.
     */
    LogisticTransferData trans;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.address_list_layout, null);
        trans=new LogisticTransferData();

        initUi(view);

        return view;

    }

    private void initUi(View parent) {
        addressList = new ArrayList<Address>();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Only the exact string "1" turns on pick mode; any other value, or a missing one,
            // leaves browsing mode.
            if ("1".equals(bundle.getString("isSelect"))) {
                isSelect = true;
            }
            // These may be null when the arguments lack the keys, and they are passed on unchanged
            // to AddressNewFragment.
            provinceCode = bundle.getString("provinceCode");
            cityCode = bundle.getString("cityCode");
        } else {
            cityCode = "";
        }

        listView = (PullToRefreshListView) parent.findViewById(R.id.addrs_list);
        add_new_btn = (LinearLayout) parent.findViewById(R.id.add_new_btn);
        add_new_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                AddressNewFragment adderssFragment = new AddressNewFragment();
                Bundle bundle = new Bundle();
                bundle.putString("provinceCode", provinceCode);
                bundle.putString("cityCode", cityCode);
                // The new-address form gets blank province and city names, and the same mode flag
                // so it can act on pick mode.
                bundle.putString("provinceName", "");
                bundle.putString("cityName", "");
                bundle.putString("isSelect", isSelect ? "1" : "0");
                adderssFragment.setArguments(bundle);
                ft.replace(R.id.main_contrainer, adderssFragment,
                        "addressNewFragment").addToBackStack("addressNewFragment");
                ft.commit();
            }
        });
        loadData();
    }

    private void loadData() {
        // In browsing mode the city filter is cleared to null, and that null remains in cityCode
        // afterwards, so later add-button taps and the adapter also get null.
        if (!isSelect) {
            cityCode = null;
        }
        showLoading();
        new PersonalService(getContext(), Address.class).fetchAddresses(cityCode, new TaskCallBack<List<Address>>() {

            @Override
            public void callback(List<Address> addresses) {
                hideLoading();
                // addressList is only appended to; a refresh clears it first, so repeated loads do
                // not duplicate entries.
                if (addresses.isEmpty()) {
                    listView.onRefreshComplete();
                    tips(getString(R.string.tips_no_more));
                } else {
                    listView.onRefreshComplete();
                    addressList.addAll(addresses);
                }
                // A new adapter is built and its listeners are reattached on every load, even when
                // nothing new arrived.
                render(addressList, cityCode);
            }
        });
    }

    private void render(List<Address> addresses, String code) {

        adapter = new AddressAdapter(getActivity(), addresses, code, isSelect) {
            // Left empty, so the adapter's modify action does nothing on this screen.
            @Override
            public void modifyUser(Address addr) {

            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                addressList.clear();
                loadData();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
        JPushInterface.onResume(getContext());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isSelect) {
        	AddressAdapter.ViewHolder holder = (AddressAdapter.ViewHolder) parent.getTag();
            // The pull-to-refresh list puts a header row at position 0, so list positions are one
            // more than indices in addressList.
            Address address = addressList.get(position - 1);
            trans.setAddress(address);
            // After the address is written, the activity is finished so that the screen that asked
            // for an address can read it under GET_ADDR.
            LogisticTransferData.writeToLocalStorage(trans, GET_ADDR,
                    getContext());
            getActivity().finish();
        } else {
            AddressAdapter.ViewHolder holder = (AddressAdapter.ViewHolder) parent.getTag();
            Address address = addressList.get(position - 1);
            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            AddressNewFragment f4 = new AddressNewFragment();
            Bundle bundle = new Bundle();
            // Passing the address as "addr" opens AddressNewFragment to edit it, not to create a
            // new one.
            bundle.putParcelable("addr", address);
            f4.setArguments(bundle);
            ft.replace(R.id.main_contrainer, f4, "fourth").addToBackStack("fourth");
            ft.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
        JPushInterface.onPause(getContext());
    }

}
