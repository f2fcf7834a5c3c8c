/*
 * Shows the user's coupons in a pull-to-refresh list, in one of two modes chosen by the "action"
 * extra. ACTION_SEE lists all coupons and offers sharing through WeChat or SMS, while
 * ACTION_SELECT lists coupons usable for the "total" amount and lets the user decline one.
 * loadData requests one page through PersonalService, and renderItems appends it to the coupons
 * list and rebuilds the adapter. Pulling the list increments pageCount to fetch the next page, and
 * every load also fetches invitation codes into usernew. StatService is told of resume and pause
 * for session statistics.
 */
package com.jallebex.patient.personal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.personal.adapter.MyCuponesItemAdapter;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.LogisticTransferData;
import com.jallebex.patient.personal.model.MyCoupons;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCuponesActivity extends BaseActivity {
    /**
     * Starts at 1 and only increases, so each pull requests the following page rather than
     * reloading the first.
     */
    private int pageCount = 1;
    private PullToRefreshListView my_cupones_list;
    private MyCuponesItemAdapter adapter;
    /**
     * Accumulates every page loaded so far; renderItems appends and never clears, so the list
     * grows with each refresh.
     */
    private List<MyCoupons> coupons = new ArrayList<MyCoupons>();
    private RelativeLayout my_coupon_valid;
    private TextView my_coupon_num;
    /**
     * Amount string from the intent, passed unchanged to getCanUseCoupons in select mode.
     */
    private String total;
    /**
     * Receives the invitation code parsed in loadData; it is separate from the logged-in user in
     * GlobalEnvironment.
     */
    private User usernew = new User();
    private IWXAPI wxApi;
    private RelativeLayout share_layout;
    private ImageView share_icon;
    private RelativeLayout my_coupon_title;
    LinearLayout btn_not_use;
    RelativeLayout share_wx;
    RelativeLayout share_wx_friend;
    RelativeLayout share_msg;
    /**
     * Share panel state: 0 means hidden and 1 means shown, flipped on each tap of share_icon.
     */
    private int flag = 0;
    private String action;
    /**
     * Values of the "action" extra that initUI and loadData compare against; each one picks a
     * different coupon request and view setup.
     */
    public static final String ACTION_SELECT = "action_select";
    public static final String ACTION_SEE = "action_see";
    /**
     * Key under which LogisticTransferData.writeToLocalStorage saves the coupon choice in select
     * mode.
     */
    public static final String SELECT_COUP = "select_coup";
    public static final String SHARE_MYCUPONES = "share_myCupones";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_coupons);
        //接收action
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            action = bundle.getString("action");
            total = bundle.getString("total");
        }
        Log.i("action = ", action);
        initUI();

    }

    private void initUI() {
        my_coupon_valid = (RelativeLayout) findViewById(R.id.my_coupon_valid);
        my_coupon_num = (TextView) findViewById(R.id.my_coupon_num);
        my_cupones_list = (PullToRefreshListView) findViewById(R.id.my_cupones_list);
        share_icon = (ImageView) findViewById(R.id.share_icon);
        my_coupon_title = (RelativeLayout) findViewById(R.id.my_coupon_title);
        share_layout = (RelativeLayout) findViewById(R.id.share_layout);
        btn_not_use = (LinearLayout) findViewById(R.id.btn_not_use);

        my_cupones_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                pageCount++;
                loadData(pageCount);
            }

        });

        // The first page is requested before the mode-specific views are set up; both steps read
        // the same action field.
        loadData(pageCount);

        if (ACTION_SELECT.equals(action)) {
            share_layout.setVisibility(View.GONE);
            my_coupon_valid.setVisibility(View.GONE);
            // Placeholder count, replaced by loadData once a non-empty page of usable coupons
            // arrives.
            my_coupon_num.setText("0张可用");
            btn_not_use.setVisibility(View.VISIBLE);
            //不使用优惠券
            btn_not_use.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogisticTransferData logisticTransferData = new LogisticTransferData();
                    // Declining stores a null coupon id with amount "0" under SELECT_COUP, then
                    // closes the screen.
                    logisticTransferData.setMyCoupon_id(null);
                    logisticTransferData.setMyCoupon_amount("0");
                    LogisticTransferData.writeToLocalStorage(logisticTransferData,SELECT_COUP,MyCuponesActivity.this.getApplicationContext());
                    finish();
                }
            });
        } else if (ACTION_SEE.equals(action)) {
            share_wx = (RelativeLayout) findViewById(R.id.share_wx);
            share_wx_friend = (RelativeLayout) findViewById(R.id.share_wx_friend);
            share_msg = (RelativeLayout) findViewById(R.id.share_msg);
            share_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between 0 and 1: the first tap goes 0→1 and shows the panel, the
                    // second goes 1→0 and hides it.
                    flag = (flag == 0) ? 1 : 0;
                    if (flag == 1) {
                        share_layout.setVisibility(View.VISIBLE);
                    } else {
                        share_layout.setVisibility(View.GONE);
                    }
                }
            });


            // Must run before any share click, because those handlers use wxApi.
            initWx();
            share_wx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // checkWx only shows a toast when WeChat is missing; wechatShare is still
                    // called afterwards.
                    checkWx();
                    wechatShare(0);
                }
            });
            share_wx_friend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkWx();
                    wechatShare(1);
                }
            });
            share_msg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The SMS body is the share description and the web URL joined by a comma.
                    sendSMS(getString(R.string.coupones_wx_description) + "," + getString(R.string.coupones_wx_weburl));
                }
            });
            my_coupon_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), MyCuponesConvertActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

        }
    }

    /**
     * 数据加载
     *
     * @param pageCount
     */
    private void loadData(int pageCount) {
        // Without a logged-in user nothing is requested and the loading indicator is never shown.
        User user = GlobalEnvironment.getEnv().getUser_2();
        if (user != null) {
            showLoading();
            if (action.equals(ACTION_SEE)) {

                //请求优惠券信息，分页数据加载
                new PersonalService(getApplicationContext(), MyCoupons.class).getCoupons(pageCount, new TaskCallBack<List<MyCoupons>>() {

                    @Override
                    public void callback(List<MyCoupons> myCouponses) {
                        hideLoading();
                        renderItems(myCouponses);
                    }
                });
            } else if (action.equals(ACTION_SELECT)) {
                //请求可使用优惠券信息，分页加载
                new PersonalService(getApplicationContext(), MyCoupons.class).getCanUseCoupons(total, pageCount, new TaskCallBack<List<MyCoupons>>() {

                    @Override
                    public void callback(List<MyCoupons> myCouponses) {
                        hideLoading();
                        renderItems(myCouponses);
                        if (!myCouponses.isEmpty()) {
                            // Shows the accumulated total, not the page size. For example, after
                            // pages of 10 and 4 coupons it reads "14张可用". An empty page leaves the
                            // earlier text in place.
                            my_coupon_num.setText(coupons.size() + "张可用");
                        }
                    }
                });
            }

            //请求分享优惠券信息

            new PersonalService(getApplicationContext()).getVerifyInvitation(new TaskCallBack<String>() {

                @Override
                public void callback(String t) {
                    if (t != null) {
                        try {

                            JSONArray jsonArray = new JSONArray(t);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                usernew.setInvite_code(jsonObject.getString("invitationCode"));
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            });


        }
    }

    /**
     * Stops the pull-to-refresh animation first, then appends the page and replaces the adapter
     * with a new one over the whole accumulated list.
     */
    private void renderItems(List<MyCoupons> myCouponses) {
        my_cupones_list.onRefreshComplete();
        if (!myCouponses.isEmpty())
            coupons.addAll(myCouponses);
        adapter = new MyCuponesItemAdapter(my_cupones_list.getContext(), coupons, action, this);
        my_cupones_list.setAdapter(adapter);
    }


    //以下微信分享代码
    private void initWx() {
        // The same app id string is used both to create the API object and to register the app.
        final String apiId = getString(R.string.coupones_wx_apiId_test1);

        wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), apiId);
        wxApi.registerApp(apiId);
    }

    /**
     * 判断微信
     */
    public void checkWx() {
        if (!wxApi.isWXAppInstalled()) {
            Toast.makeText(getApplicationContext(), getString(R.string.coupones_wx_check), Toast.LENGTH_SHORT).show();
        }
    }

    private void wechatShare(int flag) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = getString(R.string.coupones_wx_weburl);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getString(R.string.coupones_wx_title);
        msg.description = getString(R.string.coupones_wx_description);
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Uses the current time in milliseconds as the request's transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // flag 0 (share_wx) sends to a chat session; any other value, such as 1 from
        // share_wx_friend, posts to the timeline.
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * 发短信
     */
    private void sendSMS(String smsBody) {
        // An "smsto:" URI with no number opens an SMS composer without a recipient, prefilled from
        // the sms_body extra.
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(
                android.content.Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", smsBody);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        //百度统计会话统计
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
        //百度统计会话统计
    }
}
