/*
 * Shows two health pages in a ViewPager, one HealthFragment per manner code, under two tab
 * headers. Selection stays in step both ways: tapping a header calls tabChage and moves the pager,
 * and a swipe fires onPageSelected, which also calls tabChage. tabChage marks one header selected
 * and shows only that tab's underline TextView. initViewPage must run before the pager is used,
 * because the adapter's list stays null until setList is called.
 */
package com.jallebex.patient.home.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseFragmentActivity;
import com.jallebex.patient.home.data.HealthService;
import com.jallebex.patient.home.fragments.HealthFragment;

import java.util.ArrayList;
import java.util.List;

public class HealthActivity extends BaseFragmentActivity {
    /**
     * Holds the pages in pager order, and the adapter keeps this same list object.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    private ViewPager viewPager;
    private FragmentPagerAdapter adapter = new FragmentPagerAdapter(
            getSupportFragmentManager());

    private PageChangeListener onpageListener = new PageChangeListener();

    LinearLayout health_knows, doctor_class;
    TextView health_line, doc_line;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_tab_layout);
        viewPager = (ViewPager) findViewById(R.id.health_viewpager);
        health_knows = (LinearLayout) findViewById(R.id.health_know);
        doctor_class = (LinearLayout) findViewById(R.id.doctor_class);
        health_line = (TextView) findViewById(R.id.txt1);
        doc_line = (TextView) findViewById(R.id.txt2);
        initViewPage();
        // The listener is attached only after this point, so the first tab is drawn as chosen by
        // calling tabChage(0) directly.
        health_knows.setSelected(true);
        viewPager.setCurrentItem(0);
        tabChage(0);
        viewPager.setOnPageChangeListener(onpageListener);

        // Indexes must match the fragment order in initViewPage: 0 is the HEALTH_KNOWLEDGE page, 1 the
        // HEALTH_CLASS page.
        health_knows.setOnClickListener(new TextViewOnClick(0));
        doctor_class.setOnClickListener(new TextViewOnClick(1));
    }

    private void initViewPage() {
        // These are the same manner codes HealthInfoActivity checks to choose its header text.
        HealthFragment knowFragment = new HealthFragment(getBaseContext(), HealthService.HEALTH_KNOWLEDGE);
        fragmentList.add(knowFragment);
        HealthFragment clssFragment = new HealthFragment(getBaseContext(), HealthService.HEALTH_CLASS);
        fragmentList.add(clssFragment);
        adapter.setList(fragmentList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    /**
     * Serves fragments straight from the list given to setList, so getCount and getItem need
     * setList to have been called first.
     */
    public class FragmentPagerAdapter extends
            android.support.v4.app.FragmentPagerAdapter {
        private List<Fragment> list;

        public FragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setList(List<Fragment> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);

        }
    }

    /**
     * Click handler for one header. It updates the headers at once and then moves the pager. If
     * the page changes, onPageSelected repeats the same tabChage call.
     */
    public class TextViewOnClick implements View.OnClickListener {
        private int index = 0;

        public TextViewOnClick(int index) {
            this.index = index;
        }

        public void onClick(View arg0) {
            tabChage(index);
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * Only page selection matters here, and scroll events are ignored.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int position) {
            tabChage(position);
        }

    }

    /**
     * Any index other than 0 or 1 leaves both headers as they are.
     */
    private void tabChage(int index) {
        switch (index) {
            case 0:
                health_knows.setSelected(true);
                health_line.setVisibility(View.VISIBLE);
                doc_line.setVisibility(View.GONE);
                doctor_class.setSelected(false);
                break;
            case 1:
                health_knows.setSelected(false);
                doctor_class.setSelected(true);
                health_line.setVisibility(View.GONE);
                doc_line.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Ends the activity and returns to the screen below it in the back stack.
     */
    public void backHistory() {
        finish();
    }

}
