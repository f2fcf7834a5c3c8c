/*
 * Two-tab screen that pairs header tabs with a ViewPager. Page 0 is EmptionFragment and page 1 is
 * ConcernFragment. A tap on a header changes the page, and a swipe reports the new page back
 * through PageChangeListener. Both routes call tabChage, which moves the selected state and
 * switches which of txt1 and txt2 is visible. onResume and onPause pass the session to Baidu
 * StatService.
 */
package com.jallebex.patient.box.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.jallebex.patient.R;
import com.jallebex.patient.box.fragment.ConcernFragment;
import com.jallebex.patient.box.fragment.EmptionFragment;
import com.jallebex.patient.common.activity.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class MyMedicineBoxActivity extends BaseFragmentActivity {
    private RelativeLayout view_goumai;
    private RelativeLayout view_guanzhu;
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private ViewPager viewPager;
    /**
     * Its list is supplied later through setList, and it must be set before the adapter is
     * attached to the pager.
     */
    private FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager());
    private PageChangeListener onpageListener = new PageChangeListener();
    private TextView txt1;
    private TextView txt2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.box_tab_layout);
        // Must run first because it looks up viewPager, which initViewPage then gives the adapter.
        initViewText();
        initViewPage();
        viewPager.setCurrentItem(0);
        // Setting page 0 while already on page 0 may not fire onPageSelected, so the header state
        // is set directly here.
        tabChage(0);
    }
    private void initViewText(){
        view_goumai = (RelativeLayout) this.findViewById(R.id.express_yigoumai);
        view_guanzhu = (RelativeLayout) this.findViewById(R.id.taking_guanzhu);
        txt1 = (TextView)this.findViewById(R.id.txt1);
        txt2= (TextView)this.findViewById(R.id.txt2);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(onpageListener);
        // Click indices must match the order fragments are added in initViewPage: 0 for
        // EmptionFragment and 1 for ConcernFragment.
        view_goumai.setOnClickListener(new TextViewOnClick(0));
        view_guanzhu.setOnClickListener(new TextViewOnClick(1));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
        });
    }
    private void initViewPage(){
        EmptionFragment fragment1 = new EmptionFragment(getBaseContext());
        fragmentList.add(fragment1);
        ConcernFragment fragment2 = new ConcernFragment(getBaseContext());
        fragmentList.add(fragment2);
        // The adapter keeps this same list object, not a copy, so later changes to fragmentList
        // show through the adapter.
        adapter.setList(fragmentList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }
    /**
     * Named like its support-library superclass, so the superclass is written fully qualified.
     */
    public class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter{
        private List<Fragment> list;
        public FragmentPagerAdapter(FragmentManager fm){
            super(fm);
        }
        public void setList(List<Fragment> list) {
            this.list = list;
        }
        @Override
        public int getCount() {
            // Throws NullPointerException if setList has not been called.
            return list.size();
        }
        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }
    }
    public class TextViewOnClick implements View.OnClickListener{
        private int index = 0;
        public TextViewOnClick(int index){
            this.index = index;
        }
        @Override
        public void onClick(View v) {
            // The header is updated here and again by onPageSelected after the page changes. That
            // is harmless because tabChage only sets fixed states.
            tabChage(index);
            viewPager.setCurrentItem(index);
        }
    }
    private class PageChangeListener implements ViewPager.OnPageChangeListener{
        @Override  
        public void onPageScrolled(int arg0, float arg1, int arg2) {}
        @Override  
        public void onPageSelected(int position) {
            tabChage(position);
        }
        @Override  
        public void onPageScrollStateChanged(int arg0) {}
    }
    /**
     * Index 0 selects the first header and shows txt1, and index 1 selects the second and shows
     * txt2. Any other index changes nothing.
     */
    private void tabChage(int index){
        switch(index){
            case 0:
                view_goumai.setSelected(true);
        		txt1.setVisibility(View.VISIBLE);
        		txt2.setVisibility(View.GONE);
                view_guanzhu.setSelected(false);
                break;
            case 1:
            	view_goumai.setSelected(false);
                view_guanzhu.setSelected(true);
            	txt1.setVisibility(View.GONE);
            	txt2.setVisibility(View.VISIBLE);
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The onResume and onPause calls must stay paired so the statistics service sees matching
        // session start and end.
        StatService.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
