/*
 * Hosts address fragments in one container, main_contrainer. onCreate copies province/city codes
 * and names plus an isSelect string from the launching intent, and the "flag" extra decides
 * whether AddressListFragment is shown. showAddressesFragment passes isSelect and the codes to the
 * list, while showNewAddressFragment passes codes and names to AddressNewFragment and always
 * pushes it on the back stack.
 */
package com.jallebex.patient.personal.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.personal.fragments.AddressListFragment;
import com.jallebex.patient.personal.fragments.AddressNewFragment;

public class LogisticsActivity extends BaseActivity {

    //fragment Tag
    public static String selectLogistics = "SelectLogisticsFragment";
    public static String addressesList = "AddressListFragment";
    public static String addressNew = "AddressNewFragment";

    private String provinceCode;
    private String cityCode;
    private String provinceName;
    private String cityName;

    /**
     * Kept as a String and forwarded unchanged to AddressListFragment.
     */
    private String isSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        this.setContentView(R.layout.common_logistics_main_layout);


        Intent intent = getIntent();
        String flag = intent.getStringExtra("flag");
        provinceCode = intent.getStringExtra("provinceCode");
        cityCode = intent.getStringExtra("cityCode");
        provinceName = intent.getStringExtra("provinceName");
        cityName = intent.getStringExtra("cityName");
        isSelect = intent.getStringExtra("isSelect");
        if (flag == null) {
            setDefaultFragment();
        } else {
            if (addressesList.equals(flag)) {
                showAddressesFragment(null);
            } else if (selectLogistics.equals(flag)) {
                // For selectLogistics, the list appears only when all four location extras are
                // present; if any is missing, or the flag matches neither tag, no fragment is
                // added.
                if (cityCode != null && provinceName != null && cityName != null && provinceCode != null) {
                    Log.i("TAG", "city_" + cityCode);
                    showAddressesFragment(null);
                }
            }
        }
    }

    private void setDefaultFragment() {
    }

    public void showAddressesFragment(View view) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        AddressListFragment addressListFragment = new AddressListFragment();

        Bundle bundle = new Bundle();
        bundle.putString("isSelect", isSelect);
        bundle.putString("provinceCode", provinceCode);
        bundle.putString("cityCode", cityCode);
        addressListFragment.setArguments(bundle);


        // replace removes whatever fragment was in main_contrainer and adds the list under the
        // addressesList tag, so findFragmentByTag can locate it.
        ft.replace(R.id.main_contrainer, addressListFragment, LogisticsActivity.addressesList);
        // onCreate passes null, so the first list stays off the back stack and Back leaves the
        // activity instead of returning to an empty container.
        if (view != null) {
            ft.addToBackStack(LogisticsActivity.addressesList);
        }
        ft.commit();

    }

    public void showNewAddressFragment(View view) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        AddressNewFragment addressNewFragment = new AddressNewFragment();

        Bundle bundles=new Bundle();
        bundles.putString("provinceCode", provinceCode);
        bundles.putString("provinceName", provinceName);
        bundles.putString("cityCode", cityCode);
        bundles.putString("cityName", cityName);
        addressNewFragment.setArguments(bundles);
        // Always added to the back stack under "third", so Back returns to the fragment it
        // replaced.
        ft.replace(R.id.main_contrainer, addressNewFragment, "third").addToBackStack("third").commit();
    }
}
