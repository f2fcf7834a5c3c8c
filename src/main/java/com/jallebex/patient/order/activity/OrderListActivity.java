/*
 * Shows the user's prescription orders split across four status tabs, each filled by its own
 * OrderFragment. onCreate reads an optional status extra, builds the tabs, selects the one
 * matching that status and loads it. After that, each tab switch goes through loadTab, which turns
 * the tab tag back into a status code and hands it to loadOrderFragment to swap a fresh fragment
 * into that tab's container. Filter pairs each list filter with the order states it stands for.
 */
package com.jallebex.patient.order.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.baidu.mobstat.StatService;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.order.fragments.OrderFragment;
import com.jallebex.patient.order.model.Order;
import com.jallebex.patient.order.model.OrderTabCode;
import com.jallebex.patient.utils.Tools;

/**
 * <p>
 *     描述 : 处方单列表
 * </p>
 * <p>
 *     功能列表:
 *     <ol>
 *         <li>按状态分页签加载处方单列表</li>
 *     </ol>
 * </p>
 */
public class OrderListActivity extends BaseActivity {

    /**
     * Each constant overrides aliasState to return a one-element array holding its matching
     * Order.State, so a caller gets the states a filter covers.
     */
    public enum Filter {
        ALL {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[] {Order.State.ALL};
            }
        },
        UNPROVED {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.UNAPPROVED};
            }
        },
        PROGRESS {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.IN_PROGRESS};
            }
        },
        CONFIRMED {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.CONFIRM};
            }
        },
        PID {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.PAID};
            }
        },
        PROGRESSFAIL {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.PROGRESSFAIL};
            }
        },
        EBSFIAL {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.EBSFIAL};
            }
        },
        UNAPPROVEDFAIL {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.UNAPPROVEDFAIL};
            }
        },
        USERCANCELED {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.USERCANCELED};
            }
        },
        PHARYCANCELED {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.PHARYCANCELED};
            }
        },
        USERREFUND {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.USERREFUND};
            }
        },USERREFUSE {
            @Override
            public Order.State[] aliasState() {
                return new Order.State[]{Order.State.USERREFUSE};
            }
        };

        /**
         * Fallback returning null for a constant without its own override; every constant above
         * supplies one.
         */
        public Order.State[] aliasState() {
            return null;
        }

    }


    private Spinner order_state_changer;

    private TabHost tabHost;

    private LinearLayout widget_tab_confirm;
    private LinearLayout widget_tab_pay;
    private LinearLayout widget_tab_evalute;

    private LinearLayout widget_tab_all;
    private View mview;
    /**
     * Status code from the launching intent, or null when the activity starts without extras; it
     * chooses which tab is shown first.
     */
    private String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so no saved view or fragment state is
        // restored and every creation rebuilds the tabs from scratch.
        super.onCreate(null);
        setContentView(R.layout.order_tab_layout);

        Bundle args = getIntent().getExtras();
        if(args != null){
            status =  args.getString("status");
            Log.i("status = " , status);
        }

        order_state_changer = (Spinner) findViewById(R.id.order_state_changer);
        widget_tab_confirm = (LinearLayout) findViewById(R.id.widget_tab_confirm);
        widget_tab_pay = (LinearLayout) findViewById(R.id.widget_tab_pay);
        widget_tab_evalute = (LinearLayout) findViewById(R.id.widget_tab_evalute);

        widget_tab_all = (LinearLayout) findViewById(R.id.widget_tab_all);

        RelativeLayout rel_back = (RelativeLayout) findViewById(R.id.back);
        rel_back.setVisibility(View.VISIBLE);
        tabHost = (TabHost) findViewById(R.id.mytab);
        // setup()跟findViewById是有顺序要求的,必须先这样做，再其他。应该找到TabHost,需要设置一下
        tabHost.setup();
        TabWidget tabWidget = tabHost.getTabWidget();
        // The four tabs are added only when fewer than four exist, so they are not added twice;
        // the tab style at the end of onCreate is applied either way.
        if(tabWidget.getTabCount() < 4) {

            int tabId = OrderTabCode.STATUS_05.getTabNo();
            // Each tab tag is "tab" followed by its tab number, which loadTab later parses back to
            // an int, so this format must stay in step with loadTab.
            TabHost.TabSpec spec0 = tabHost.newTabSpec("tab" + tabId);
            spec0.setIndicator(OrderTabCode.STATUS_05.getName());
            spec0.setContent(R.id.widget_tab_confirm);
            tabHost.addTab(spec0);

            tabId = OrderTabCode.STATUS_10.getTabNo();
            TabHost.TabSpec spec2 = tabHost.newTabSpec("tab" + tabId);
            spec2.setIndicator(OrderTabCode.STATUS_10.getName());
            spec2.setContent(R.id.widget_tab_pay);
            tabHost.addTab(spec2);

            tabId = OrderTabCode.STATUS_20.getTabNo();
            TabHost.TabSpec spec1 = tabHost.newTabSpec("tab" + tabId);
            spec1.setIndicator(OrderTabCode.STATUS_20.getName());
            spec1.setContent(R.id.widget_tab_evalute);
            tabHost.addTab(spec1);

            tabId = OrderTabCode.STATUS_ALL.getTabNo();
            TabHost.TabSpec spec3 = tabHost.newTabSpec("tab" + tabId);
            spec3.setIndicator(OrderTabCode.STATUS_ALL.getName());
            spec3.setContent(R.id.widget_tab_all);
            tabHost.addTab(spec3);

            // setCurrentTab takes a zero-based index, so the tab number is shifted down by one: a
            // tab number of 3 selects index 2, the third tab added. loadTab is called directly
            // because the change listener is not registered yet, so this first selection would
            // otherwise load no fragment.
            int tabNo = OrderTabCode.getTabNo(status);
            tabHost.setCurrentTab(tabNo - 1);
            loadTab("tab" + tabNo);

            // 设置选项卡切换处理事件
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String s) {
                    //处理选项卡切换处理事件
                    Log.i("tabId =", s);
                    // Runs on every later tab switch with the tag of the newly selected tab, such
                    // as "tab2".
                    loadTab(s);
                }
            });


        }
        Tools.setCurrentTabStyle(tabHost, getResources());
    }

    private void loadTab(String tabId) {
        // Strips the "tab" prefix and parses the rest, so "tab2" becomes 2 and is mapped back to a
        // status code; a tag not ending in digits throws NumberFormatException. If the code
        // matches none of the four tab codes, no fragment is loaded, but the tab style is still
        // refreshed.
        String status = OrderTabCode.getCode(Integer.parseInt(tabId.replace("tab","")));
        if(OrderTabCode.STATUS_05.getCode().equals(status)) {
            loadOrderFragment(status,R.id.widget_tab_confirm);
        } else if(OrderTabCode.STATUS_10.getCode().equals(status)) {
            loadOrderFragment(status,R.id.widget_tab_pay);
        } else if(OrderTabCode.STATUS_20.getCode().equals(status)) {
            loadOrderFragment(status,R.id.widget_tab_evalute);
        }  else if(OrderTabCode.STATUS_ALL.getCode().equals(status)) {
            loadOrderFragment(status,R.id.widget_tab_all);
        }
        Tools.setCurrentTabStyle(tabHost, getResources());
    }

    /**
     * Builds a new OrderFragment carrying the status in its arguments and replaces whatever
     * fragment sits in the given container, so each tab visit loads its list into a fresh
     * fragment. The fragment tag is built from the status code, not the tab number.
     */
    private void loadOrderFragment(String status,int res) {
        FragmentManager fm = getFragmentManager();
        // 开启Fragment事务
        FragmentTransaction transaction = fm.beginTransaction();
        OrderFragment orderFagment = new OrderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        orderFagment.setArguments(bundle);
        transaction.replace(res, orderFagment, "tab" + status);
        // commit schedules the transaction to run later on the main thread rather than at once.
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the statistics service can time this page.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
