/*
 * Shows the user's real-name verification status as a banner and picture, lists their
 * identification records in a pull-to-refresh list, and offers a button into
 * AuthenticationEditActivity. The status comes from DataCache when it is cached; otherwise
 * loadAuthStatus fetches personal details first, stores the status in both DataCache and the
 * global User, and then calls loadData. loadData queries the identification list, and its callback
 * picks the banner from isValidate before renderItems binds the rows. Android calls onResume after
 * onCreate, so the first display also fetches the status again, and every later return to the
 * screen repeats that fetch and reload.
 */
package com.jallebex.patient.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.personal.adapter.RealnameItemAdapter;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.PersonalDetail;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.personal.model.UsrIdentificationModel;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.DataCache;

import java.util.List;

public class AuthenticationInfoActivity extends BaseActivity {
    private List<UsrIdentificationModel> nameList;
    private TextView realname_null_1, realname_null_2, realname_null_3;
    private PullToRefreshListView real_info_list;
    private RelativeLayout authentication_btn;
    private LinearLayout info_null;
    private ImageView man_pic;
    /**
     * Verification status shared by the callbacks. -1 means not known yet, and loadData reacts to
     * 1 (passed, with a non-empty list), 2 (pending) and 3 (rejected); any other value leaves the
     * banner views untouched.
     */
    private int isValidate = -1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_name_list_layout);
        authentication_btn = (RelativeLayout) findViewById(R.id.authentication_btn);
        info_null = (LinearLayout) findViewById(R.id.info_null);
        realname_null_1 = (TextView) findViewById(R.id.realname_null_1);
        realname_null_2 = (TextView) findViewById(R.id.realname_null_2);
        realname_null_3 = (TextView) findViewById(R.id.realname_null_3);
        man_pic = (ImageView) findViewById(R.id.man_pic);
        real_info_list = (PullToRefreshListView) findViewById(R.id.real_info_list);
        initUI();
        //通过缓存获取认证状态
        isValidate = DataCache.getIsValidate() == null ? -1: DataCache.getIsValidate();
        if (isValidate < 0) {
            loadAuthStatus();
        } else {
            loadData();
        }
    }
    /**
     * Hides all three status lines so none shows before the list callback chooses one.
     */
    private void initUI() {
        realname_null_1.setVisibility(View.GONE);
        realname_null_2.setVisibility(View.GONE);
        realname_null_3.setVisibility(View.GONE);
    }
    
    /**
     * 加载认证状态
     */
    private void loadAuthStatus(){
        // If the fetch yields null, isValidate keeps its previous value, cached or -1, and
        // loadData still runs; with -1 no banner branch matches.
        new PersonalService(getApplicationContext(),PersonalDetail.class).getPersonalInfo(new TaskCallBack<PersonalDetail>() {
            @Override
            public void callback(PersonalDetail t) {
                if(t!=null){
                    isValidate = t.getIsValidate();
                    DataCache.setIsValidate(isValidate);
                    // 更新当前用户的认证状态和性别
                    User user = GlobalEnvironment.getEnv().getUser_2();
                    if (user != null) {
                        // Stored as a string on the User; CompleteInfoActivity compares it with
                        // "1" to lock the nickname field.
                        user.setIsValidate(String.valueOf(isValidate));
                        user.setSex(t.getSex());
                    }
                }
                //刷新页面
                loadData();
            }
        });
    }

    /*
     * 用户身份证信息（实名列表）
     */
    private void loadData() {
        // Paired with hideLoading at the start of the callback.
        showLoading();
        new PersonalService(getApplicationContext(),
                UsrIdentificationModel.class)
                .queryUserIdentificationList(new TaskCallBack<List<UsrIdentificationModel>>() {

                    @Override
                    public void callback(List<UsrIdentificationModel> realNames) {
                        hideLoading();
                        // Status 1 shows the passed banner only when there is at least one record.
                        // With an empty list no branch below matches either, so the banner stays
                        // as it was. This branch leaves authentication_btn's visibility unchanged.
                        if (isValidate == 1 && !realNames.isEmpty()) {
                            man_pic.setBackgroundResource(R.drawable.man9);
                            info_null.setVisibility(View.VISIBLE);
                            realname_null_1.setVisibility(View.GONE);
                            realname_null_2.setVisibility(View.GONE);
                            realname_null_3.setVisibility(View.VISIBLE);
                            realname_null_3.setText("实名认证已通过");
                            nameList = realNames;
                        } else if (isValidate == 2) {
                            man_pic.setBackgroundResource(R.drawable.man5);
                            info_null.setVisibility(View.VISIBLE);
                            realname_null_3.setVisibility(View.VISIBLE);
                            realname_null_3.setText(getResources().getString(
                                    R.string.realname_submsg));
                            realname_null_1.setVisibility(View.GONE);
                            realname_null_2.setVisibility(View.GONE);
                            // 实名认证待审核时不显示认证按钮
                            authentication_btn.setVisibility(View.GONE);
                        } else if (isValidate == 3) {
                            man_pic.setBackgroundResource(R.drawable.man8);
                            info_null.setVisibility(View.VISIBLE);
                            realname_null_3.setVisibility(View.VISIBLE);
                            realname_null_1.setVisibility(View.GONE);
                            realname_null_2.setVisibility(View.GONE);
                            realname_null_3
                                    .setText("您的实名认证被拒绝\n 请重新认证");
                            // 认证失败的显示认证按钮
                            authentication_btn.setVisibility(View.VISIBLE);
                        }
                        // Runs for every status, so the list is rebound even when no banner branch
                        // matched.
                        renderItems(realNames);
                    }

                });
        // Registered again on each load; setOnClickListener replaces the earlier listener, so only
        // one is active. finish() keeps this screen off the back stack behind the edit screen.
        authentication_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getBaseContext(),
                        AuthenticationEditActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadAuthStatus();
    }

    @Override
    public void backHistory(View view){
        finish();
    }
    /**
     * 初始化实名列表的数据
     * 
     * @param realNames
     */
    private void renderItems(List<UsrIdentificationModel> realNames) {
        // Builds a new adapter on each load; the adapter also serves as the item click listener.
        nameList = realNames;
        RealnameItemAdapter adapter = new RealnameItemAdapter(
                getApplicationContext(), realNames);
        real_info_list.setAdapter(adapter);
        real_info_list.setOnItemClickListener(adapter);
        // 为listview添加PullToRefresh的刷新功能。
        real_info_list
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Empties the list object the current adapter still holds; loadData's
                        // callback then binds a fresh adapter with the new results.
                        nameList.clear();
                        loadData();
                    }
                });
        // Ends the pull-to-refresh indicator once fresh data is bound.
        real_info_list.onRefreshComplete();
    }
}
