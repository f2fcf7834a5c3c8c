/*
 * Builds and refreshes the personal-center tab of the main screen. onCreateView inflates the
 * layout, looks up the widgets, maps the order-tab widget ids to order status codes, attaches
 * click handlers that open other activities, and loads data. Loading hides every count badge,
 * fetches the avatar asynchronously, then asks PersonalService for personal details; the callback
 * fills the name, verification label, counts, user code, amount and points, and copies several
 * values into the global User. A QR bitmap for the user code is built on a background thread and
 * cached in a field so the popup can reuse it. onResume reloads data each time, and when the top
 * activity is InstallActivity it first repeats the widget lookup and listener binding.
 */
package com.jallebex.patient.personal.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.box.activity.MyMedicineBoxActivity;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.home.activity.NewsListActivity;
import com.jallebex.patient.home.fragments.MainLabController;
import com.jallebex.patient.order.activity.OrderListActivity;
import com.jallebex.patient.order.model.OrderTabCode;
import com.jallebex.patient.personal.activity.AuthenticationEditActivity;
import com.jallebex.patient.personal.activity.AuthenticationInfoActivity;
import com.jallebex.patient.personal.activity.CompleteInfoActivity;
import com.jallebex.patient.personal.activity.FinanceListActivity;
import com.jallebex.patient.personal.activity.InsiderActivity;
import com.jallebex.patient.personal.activity.InstallActivity;
import com.jallebex.patient.personal.activity.LogisticsActivity;
import com.jallebex.patient.personal.activity.MyCuponesActivity;
import com.jallebex.patient.personal.activity.PositionActivity;
import com.jallebex.patient.personal.activity.ShareCuponseActivity;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.OrderCountData;
import com.jallebex.patient.personal.model.PersonalDetail;
import com.jallebex.patient.personal.model.PrsCountMapData;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.point.activity.PointListActivity;
import com.jallebex.patient.prescription.activity.PrescriptionActivity;
import com.jallebex.patient.prescription.model.PrsCheckStatus;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.utils.DataCache;
import com.jallebex.patient.utils.Tools;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.kymjs.kjframe.utils.StringUtils;

/**
 * Tab controller that getLab reports as MainActivity.MainTab.PERSONAL; showLoading and hideLoading
 * come from the MainLabController base.
 */
public class PersonalFragment extends MainLabController {

    /**
     * The QR popup, rebuilt on every showPop call, so it holds the most recent one only.
     */
    private PopupWindow popWindow;
    /**
     * qrcode caches the bitmap from qrcode() and is null until the first generation, which zxing
     * checks; user_img is the avatar set by loadPortraitImage's callback and is handed to
     * createQRImage, so it is null if the QR is built before the avatar arrives.
     */
    private Bitmap qrcode, user_img;

    /**
     * 我的个人主页UI
     */
    private TextView personal_center, useab_point, useab_amount, my_message_total_txt, my_couponse_total_txt, usercode_txt, my_point_total_txt, personal_username, presonal_location_text,
            level_txt, pending_prescription_num, confirm_prescription_num, pay_prescription_num, judge_order_num, user_validate_img, my_fin_txt;
    private LinearLayout amount_lay, add_usercart;
    private ImageView code_img, presonal_set, personal_user_image, pop_zxing;
    private FrameLayout personal_user_image_wrap;

    private RelativeLayout personal_point_controller, personal_pending_prescription, personal_confirm_prescription, personal_pay_prescription, personal_judge_order, personal_order_controller, personal_message_controller, personal_address_controller,
            personal_realname_controller, personal_share_controller, personal_charity_controller, finance_controller, personal_coupons_controller, personal_box_controller, personal_pres_controller;
    private TextView cancel;
    private String user_name;
    /**
     * Raw map from widget id (autoboxed int) to order status code, filled by initStatusMap and
     * read by the shared order-tab click listener; an id with no entry yields null, which
     * String.valueOf turns into "null".
     */
    private HashMap statusMap;
    //弹出窗口
    private View vPopWindow;

    private boolean firstLoad = false;
    /**
     * City picked in PositionActivity; once set, loadCity no longer starts automatic location.
     */
    private String cityName = null;
    /**
     * Root of the inflated layout, used as the popup anchor and passed again to initUI from
     * onResume.
     */
    private View view = null;

    /**
     * Empty constructor the framework uses when it re-creates the fragment.
     */
    public PersonalFragment() {
    }

    /**
     * When the framework re-creates the fragment it uses the empty constructor, so what this one
     * passes to the base is not restored then.
     */
    @SuppressLint("ValidFragment")
    public PersonalFragment(TaskCallBack<View> adviser, View view) {
        super(adviser, view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so root layout params from the XML are not resolved against
        // the container.
        this.view = inflater.inflate(R.layout.personal_layout, null);
        this.firstLoad = true;
        // initUI must run before bindEvent and loadData, which dereference the widget fields;
        // initStatusMap must run before any order-tab click.
        this.initUI(view);
        this.initStatusMap();
        this.loadData();
        this.bindEvent();
        return this.view;
    }

    /**
     * UI初始化
     *
     * @param view
     */
    private void initUI(View view) {
        this.personal_center = (TextView) view.findViewById(R.id.personal_center);
        this.my_message_total_txt = (TextView) view.findViewById(R.id.my_message_total_txt);
        this.my_couponse_total_txt = (TextView) view.findViewById(R.id.my_couponse_total_txt);

        this.presonal_set = (ImageView) view.findViewById(R.id.presonal_set);
        this.personal_username = (TextView) view.findViewById(R.id.personal_username_text);
        personal_user_image = (ImageView) view.findViewById(R.id.personal_user_image);

        this.pending_prescription_num = (TextView) view.findViewById(R.id.pending_prescription_num);
        this.confirm_prescription_num = (TextView) view.findViewById(R.id.confirm_prescription_num);
        this.pay_prescription_num = (TextView) view.findViewById(R.id.pay_prescription_num);
        this.judge_order_num = (TextView) view.findViewById(R.id.judge_order_num);
        this.user_validate_img = (TextView) view.findViewById(R.id.user_validate_img);

        this.presonal_location_text = (TextView) view.findViewById(R.id.presonal_location_text);
        this.personal_user_image_wrap = (FrameLayout) view.findViewById(R.id.personal_user_image_wrap);


        this.personal_pending_prescription = (RelativeLayout) view.findViewById(R.id.personal_pending_prescription);
        this.personal_confirm_prescription = (RelativeLayout) view.findViewById(R.id.personal_confirm_prescription);
        this.personal_pay_prescription = (RelativeLayout) view.findViewById(R.id.personal_pay_prescription);
        this.personal_judge_order = (RelativeLayout) view.findViewById(R.id.personal_judge_order);
        this.personal_order_controller = (RelativeLayout) view.findViewById(R.id.personal_order_controller);
        this.personal_message_controller = (RelativeLayout) view.findViewById(R.id.personal_message_controller);
        this.personal_address_controller = (RelativeLayout) view.findViewById(R.id.personal_address_controller);
        this.personal_realname_controller = (RelativeLayout) view.findViewById(R.id.personal_realname_controller);
        this.personal_share_controller = (RelativeLayout) view.findViewById(R.id.personal_share_controller);
        this.personal_charity_controller = (RelativeLayout) view.findViewById(R.id.personal_charity_controller);
        this.finance_controller = (RelativeLayout) view.findViewById(R.id.finance_controller);

        this.personal_coupons_controller = (RelativeLayout) view.findViewById(R.id.personal_coupons_controller);
        this.personal_box_controller = (RelativeLayout) view.findViewById(R.id.personal_box_controller);
        this.personal_pres_controller = (RelativeLayout) view.findViewById(R.id.personal_pres_controller);
        this.personal_point_controller = (RelativeLayout) view.findViewById(R.id.personal_point_controller);
        this.my_point_total_txt = (TextView) view.findViewById(R.id.my_point_total_txt);

        this.add_usercart = (LinearLayout) view.findViewById(R.id.add_usercart);
        this.level_txt = (TextView) view.findViewById(R.id.level_txt);

        this.pop_zxing = (ImageView) view.findViewById(R.id.pop_zxing);
        this.usercode_txt = (TextView) view.findViewById(R.id.usercode_txt);
        this.my_fin_txt = (TextView) view.findViewById(R.id.my_fin_txt);


    }

    /**
     * 弹出二维码，为了局部变暗，使用该页面为一个成员吧
     */
    public void showPop() {
        // A new popup view is inflated on every call, so cancel and code_img always point at the
        // latest popup's widgets.
        vPopWindow = ((LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.zxing_layout, null, false);
        // Alpha 100 on the 0 to 255 scale makes the popup background about 39 percent opaque.
        vPopWindow.getBackground().setAlpha(100);
        // Focusable is true so the popup takes input; together with the background drawable set
        // below it closes on outside touches.
        popWindow = new PopupWindow(vPopWindow, LinearLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        this.cancel = (TextView) vPopWindow.findViewById(R.id.cancel);
        this.code_img = (ImageView) vPopWindow.findViewById(R.id.code_img);
        //有用户编码时才显示用户二维码
        User user = GlobalEnvironment.getEnv().getUser_2();
        if (!StringUtils.isEmpty(user.getUserCode())) {
            zxing();
        }

        // Dims the host window to 0.8 while the popup is open; the dismiss listener below restores
        // 1.
        setAlpha(0.8f);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popWindow.dismiss();
            }
        });
        popWindow.setTouchable(true);
        // The interceptor only logs and returns false, so the popup's own touch handling,
        // including outside-touch dismissal, still runs.
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("lindev", "onTouch : ");
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setAlpha(1f);
            }
        });
        // A background drawable is what lets a PopupWindow dismiss on outside touch on older
        // Android releases.
        popWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_back));
        // Centered over the root view, which must already be attached to a window.
        popWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * Changes the alpha of the whole activity window, range 0.0 to 1.0; the popup has its own
     * window and is not dimmed by it.
     */
    public void setAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = bgAlpha;  //0.0-1.0
        getActivity().getWindow().setAttributes(lp);
    }

    /**
     * 事件绑定
     */
    public void bindEvent() {

        // Shared by the four order widgets: the clicked id is looked up in statusMap and sent as
        // the "status" extra, e.g. personal_pay_prescription sends the string form of
        // OrderTabCode.STATUS_10's code.
        View.OnClickListener orderTabClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                Object statusCode = statusMap.get(id);
                Intent intent = new Intent();
                intent.setClass(getContext(), OrderListActivity.class);
                intent.putExtra("status", String.valueOf(statusCode));
                // NEW_TASK is set because the activity is started through the context rather than
                // the fragment.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);

            }
        };

        this.pop_zxing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPop();
            }
        });
        this.personal_point_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int id = view.getId();
                // The points list always receives an empty "status" extra, since
                // String.valueOf("") is "".
                Object statusCode = "";
                Intent intent = new Intent();
                intent.setClass(getContext(), PointListActivity.class);
                intent.putExtra("status", String.valueOf(statusCode));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
        this.personal_pending_prescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PrescriptionActivity.class);
                // Opens the prescription list filtered to the waiting status; the
                // all-prescriptions entry further down passes STATUS_ALL instead.
                intent.putExtra("status", PrsCheckStatus.STATUS_WAIT.getCode());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
        presonal_location_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PositionActivity.class);
                intent.putExtra("cityName", presonal_location_text.getText().toString());
                // Started through the fragment with request code 1, so the chosen city returns to
                // this fragment's onActivityResult, which checks that same code.
                startActivityForResult(intent, 1);
            }
        });
        personal_user_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CompleteInfoActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        presonal_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity().getBaseContext(), InstallActivity.class);
                startActivity(intent);

            }
        });
        this.finance_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences preferences1 = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
                String token = preferences1.getString("token", "");
                Intent intent = new Intent(getContext(), FinanceListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        add_usercart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), InsiderActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        personal_charity_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The token comes from the "data" preferences, defaulting to an empty string, and
                // is URL-encoded into the query; the inner target address is appended without
                // encoding.
                SharedPreferences preferences = getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
                String token = preferences.getString("token", "");
                Intent intent = new Intent(getContext(), CharityEventActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("title", getString(R.string.charity_txt));
                try {
                    String targetUrl = "https://wx.medshop.example/wechatAuth/createCookieFromApp?token=" + URLEncoder.encode(token, "utf-8") + "&targetUrl=" +
                            "https://wx.medshop.example/cishan/charity_1.html";
                    intent.putExtra("link_url", targetUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                getContext().startActivity(intent);
            }
        });

        personal_coupons_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyCuponesActivity.class);
                // "action_see" opens the coupon list for viewing.
                intent.putExtra("action", "action_see");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        personal_box_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MyMedicineBoxActivity.class);
                startActivity(intent);
            }
        });

        personal_message_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NewsListActivity.class);
                startActivity(intent);
            }
        });


        personal_address_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LogisticsActivity.class);
                // Opens the address list with isSelect "0".
                intent.putExtra("flag", LogisticsActivity.addressesList);
                intent.putExtra("isSelect", "0");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        personal_realname_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The edit screen opens only when a user exists and its stored validation flag is
                // "0"; a null user or any other value, such as "1", opens the info screen.
                // getItemNum stores this flag as a string.
                User user = GlobalEnvironment.getEnv().getUser_2();
                Intent intent;
                if (user != null && user.getIsValidate().equals("0")) {
                    intent = new Intent(getActivity(), AuthenticationEditActivity.class);
                } else {
                    intent = new Intent(getActivity(), AuthenticationInfoActivity.class);
                }
                startActivity(intent);
            }
        });


        personal_share_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShareCuponseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // The confirm, pay, judge and all-orders widgets share orderTabClick and differ only
        // through their statusMap entries; the pending-prescription widget has its own handler.
        this.personal_confirm_prescription.setOnClickListener(orderTabClick);
        this.personal_pay_prescription.setOnClickListener(orderTabClick);
        this.personal_judge_order.setOnClickListener(orderTabClick);
        this.personal_order_controller.setOnClickListener(orderTabClick);
        personal_pres_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PrescriptionActivity.class);
                intent.putExtra("status", PrsCheckStatus.STATUS_ALL.getCode());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

    }

    /**
     * Reuses the bitmap the background thread already built; if that has not finished, it builds
     * the QR synchronously on the UI thread. code_img must come from showPop, so it is called only
     * after the popup is inflated.
     */
    public void zxing() {
        if (qrcode != null) {
            code_img.setImageBitmap(qrcode);
        } else {
            User user = GlobalEnvironment.getEnv().getUser_2();
            this.qrcode(user.getUserCode());
            code_img.setImageBitmap(qrcode);
        }
    }

    /**
     * Keys are widget ids, values are the codes OrderListActivity receives; a widget added to
     * orderTabClick needs an entry here too.
     */
    public void initStatusMap() {
        this.statusMap = new HashMap();
        statusMap.put(R.id.personal_confirm_prescription, OrderTabCode.STATUS_05.getCode());
        statusMap.put(R.id.personal_pay_prescription, OrderTabCode.STATUS_10.getCode());
        statusMap.put(R.id.personal_judge_order, OrderTabCode.STATUS_20.getCode());
        statusMap.put(R.id.personal_order_controller, OrderTabCode.STATUS_ALL.getCode());
    }

    /**
     * 拉取个人中心绘制数据
     */
    public void getItemNum() {
        final User user = GlobalEnvironment.getEnv().getUser_2();
        if (user != null) {
            showLoading();
            new PersonalService(getContext()).getPersonalInfo(new TaskCallBack<PersonalDetail>() {
                @Override
                public void callback(final PersonalDetail personalDetail) {
                    // The spinner is hidden before the null check, so it also closes when the
                    // request returns no detail.
                    hideLoading();
                    if (personalDetail != null) {

                        //昵称
                        personal_username.setVisibility(View.VISIBLE);
                        personal_username.setText(personalDetail.getDisplayName());
                        // The name, validation flag, user code and sex are written into the global
                        // User so the realname handler and showPop see fresh values.
                        user.setDisplayName(personalDetail.getDisplayName());
                        user_name = personalDetail.getDisplayName();

                        //判断实名状态
                        if (personalDetail.getIsValidate() == 0) {
                            user_validate_img.setText(getString(R.string.renzheng_txt));
                            user_validate_img.setTextColor(getResources().getColor(R.color.orange));
                        } else if (personalDetail.getIsValidate() == 1) {
                            user_validate_img.setText(getString(R.string.renzheng_txt1));
                            user_validate_img.setTextColor(getResources().getColor(R.color.black));
                        } else if (personalDetail.getIsValidate() == 2) {
                            user_validate_img.setText(getString(R.string.renzheng_txt2));
                            user_validate_img.setTextColor(getResources().getColor(R.color.orange));
                        } else if (personalDetail.getIsValidate() == 3) {
                            user_validate_img.setText(getString(R.string.renzheng_txt3));
                            user_validate_img.setTextColor(getResources().getColor(R.color.orange));
                        }

                        setTipsInfo(personalDetail);
                        DataCache.setIsValidate(personalDetail.getIsValidate());
                        // Stored as a string, e.g. 2 becomes "2", which the realname click
                        // compares with "0".
                        user.setIsValidate(personalDetail.getIsValidate() + "");
                        user.setUserCode(personalDetail.getUserCode());
                        user.setSex(personalDetail.getSex());

                        if (!StringUtils.isEmpty(personalDetail.getUserCode())) {
                            //有用户编码时显示二维码入口并后台生成二维码
                            pop_zxing.setVisibility(View.VISIBLE);
                            pop_zxing.setClickable(true);
                            add_usercart.setVisibility(View.GONE);
                            // Builds the QR off the UI thread and stores it in qrcode, overlaying
                            // whatever avatar user_img holds at that moment.
                            new Thread() {
                                public void run() {
                                    super.run();
                                    qrcode(personalDetail.getUserCode());
                                }
                            }.start();
                            // Codes starting with "V" or "v" hide the code and grade and show the
                            // add-card entry; e.g. "A123" shows "NO:" plus Tools.splitStr's form
                            // of the code, and the grade name when non-empty.
                            String usercode = user.getUserCode();
                            boolean sw = usercode.startsWith("V");
                            boolean sw1 = usercode.startsWith("v");
                            if (sw == true || sw1 == true) {
                                usercode_txt.setVisibility(View.GONE);
                                add_usercart.setVisibility(View.VISIBLE);
                                level_txt.setVisibility(View.GONE);
                            } else {
                                usercode_txt.setVisibility(View.VISIBLE);
                                usercode_txt.setText("NO:" + Tools.splitStr(personalDetail.getUserCode()));
                                if (!StringUtils.isEmpty(personalDetail.getGradeName())) {
                                    level_txt.setVisibility(View.VISIBLE);
                                    level_txt.setText(personalDetail.getGradeName());
                                } else {
                                    level_txt.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            pop_zxing.setClickable(false);
                            pop_zxing.setVisibility(View.GONE);
                            level_txt.setVisibility(View.GONE);
                            usercode_txt.setVisibility(View.GONE);
                            add_usercart.setVisibility(View.VISIBLE);
                        }
                        // The finance flag is copied only when the detail carries a non-empty
                        // value.
                        if (!StringUtils.isEmpty(personalDetail.getIsFinanceUser())) {
                            user.setIsFinanceUser(personalDetail.getIsFinanceUser());
                        }
                        // The string built from the amount is never empty, so visibility depends
                        // on a nonzero amount: 0 hides the text, and any other value is formatted
                        // with formatCurrency.
                        if (!StringUtils.isEmpty(personalDetail.getUsableAmount() + "") && personalDetail.getUsableAmount() != 0) {
                            my_fin_txt.setVisibility(View.VISIBLE);
                            my_fin_txt.setText(com.jallebex.base.utils.StringUtils.formatCurrency(Integer.valueOf(personalDetail.getUsableAmount())));
                        } else {
                            my_fin_txt.setVisibility(View.GONE);
                        }
                        // Same rule for points, formatted with Tools.dataFormat.
                        if (!StringUtils.isEmpty(personalDetail.getUserPoint() + "") && personalDetail.getUserPoint() != 0) {
                            my_point_total_txt.setVisibility(View.VISIBLE);
                            my_point_total_txt.setText(Tools.dataFormat(Integer.valueOf(personalDetail.getUserPoint())));
                        } else {
                            my_point_total_txt.setVisibility(View.GONE);
                        }

                    }

                }
            });
            // Runs right after the request is sent, without waiting for its callback.
            loadCity();
        }
    }

    /**
     * Badges are only made visible here for positive counts, never hidden, so this relies on
     * setDefaultNumImg having hidden them earlier in loadData. For example, a CountStatus10 of 3
     * shows "3" on the pay badge. The message count is the only one hidden again when zero.
     */
    public void setTipsInfo(PersonalDetail personalDetail) {
        PrsCountMapData prsCountMap = personalDetail.getPrsCountMap();
        if (prsCountMap != null) {
            if (prsCountMap.getCheckStatus0() > 0) {
                this.pending_prescription_num.setVisibility(View.VISIBLE);
                this.pending_prescription_num.setText(String.valueOf(prsCountMap.getCheckStatus0()));
            }

        }
        OrderCountData orderCountData = personalDetail.getOrderCount();
        if (orderCountData != null) {
            if (orderCountData.getCountStatus05() > 0) {
                this.confirm_prescription_num.setVisibility(View.VISIBLE);
                this.confirm_prescription_num.setText(String.valueOf(orderCountData.getCountStatus05()));
            }
            if (orderCountData.getCountStatus10() > 0) {
                this.pay_prescription_num.setVisibility(View.VISIBLE);
                this.pay_prescription_num.setText(String.valueOf(orderCountData.getCountStatus10()));
            }
            if (orderCountData.getCountStatus50() > 0) {
                this.judge_order_num.setVisibility(View.VISIBLE);
                this.judge_order_num.setText(String.valueOf(orderCountData.getCountStatus50()));
            }

        }
        if (personalDetail.getCouponsNum() > 0) {
            this.my_couponse_total_txt.setVisibility(View.VISIBLE);
            this.my_couponse_total_txt.setText(String.valueOf(personalDetail.getCouponsNum()));
        }
        // The validation label is made visible only for value 1 and is not hidden here for other
        // values.
        if (personalDetail.getIsValidate() == 1) {
            user_validate_img.setVisibility(View.VISIBLE);
        }

        if (personalDetail.getMessageCount() > 0) {
            this.my_message_total_txt.setVisibility(View.VISIBLE);
            this.my_message_total_txt.setText(String.valueOf(personalDetail.getMessageCount()));
        } else {
            this.my_message_total_txt.setVisibility(View.GONE);
        }

    }


    /**
     * Hides the count badges before each load, so counts from an earlier load vanish when the new
     * count is zero.
     */
    public void setDefaultNumImg() {
        this.pending_prescription_num.setVisibility(View.GONE);
        this.confirm_prescription_num.setVisibility(View.GONE);
        this.pay_prescription_num.setVisibility(View.GONE);
        this.judge_order_num.setVisibility(View.GONE);
        this.my_couponse_total_txt.setVisibility(View.GONE);
        this.my_message_total_txt.setVisibility(View.GONE);

    }
    //个人中心二维码
    public void qrcode(String code) {
        User user = GlobalEnvironment.getEnv().getUser_2();
        qrcode = new PersonalService(getContext()).createQRImage(getContext(), code, user_img);
        user.setQrcodemap(qrcode);
    }

    @Override
    public MainActivity.MainTab getLab() {
        return MainActivity.MainTab.PERSONAL;
    }

    /**
     * 数据加载
     */
    public void loadData() {
        setDefaultNumImg();
        loadPortraitImage();
        this.getItemNum();
    }


    /**
     * A saved city wins and is shown through Tools.getCityName. Without one, automatic location
     * starts only when the user has no location and no city was picked; its callback reads the new
     * location from the global User, shows it, and saves it. When the user already has a location,
     * the text set by loadPortraitImage stays.
     */
    public void loadCity() {
        String city = Tools.getCity(getContext());
        if (city != null) {
            String cityName = Tools.getCityName(city);
            presonal_location_text.setText(cityName);
        } else {
            //获取当前定位的位置
            User sysUser = GlobalEnvironment.getEnv().getUser_2();
            if ((sysUser == null || sysUser.getLocation() == null) && cityName == null) {
                //定位城市
                Tools.localMine(getContext(), new TaskCallBack() {
                    @Override
                    public void callback(Object result) {
                        User user = GlobalEnvironment.getEnv().getUser_2();
                        if (result != null && user != null) {
                            String cityName = Tools.getCityName(user.getLocation());
                            presonal_location_text.setText(cityName);
                            Tools.saveCity(getContext(), user.getLocation());
                        }
                    }
                });
            }
        }
    }

    /**
     * 加载头像
     */
    public void loadPortraitImage() {
        final User user = GlobalEnvironment.getEnv().getUser_2();
        if (user == null) {
            unSignCheck();
            return;
        } else {
            // Shows the user's raw location; loadCity, which runs later in loadData, may replace
            // it with the saved city name.
            presonal_location_text.setText(user.getLocation());
            ImageDownloader imageDownloader = new ImageDownloader(new TaskCallBack<Bitmap>() {
                @Override
                public void callback(Bitmap bitmap) {
                    // A null bitmap falls back to the bundled default image, decoded separately
                    // for the view and for user_img.
                    if (bitmap != null) {
                        personal_user_image.setImageBitmap(bitmap);
                        user_img = bitmap;
                    } else {
                        personal_user_image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_image));
                        user_img = BitmapFactory.decodeResource(getResources(), R.drawable.default_image);
                    }
                }
            });
            // Runs on the shared thread-pool executor with the user's thumbnail path as the only
            // argument.
            imageDownloader.executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, new String[]{user.getThumbnailPath()});
        }
    }

    /*
     *未登录状态的处理
     */
    private void unSignCheck() {
        personal_username.setText("");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(PersonalFragment.class.getSimpleName(), "onActivityResultrequestCode" + requestCode + "\n resultCode=" + resultCode);
        // Accepts only request code 1 from the location click with RESULT_OK; a non-empty name is
        // shown, saved, and kept in cityName, which then blocks automatic location in loadCity.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            cityName = data.getStringExtra("cityName");
            if (!StringUtils.isEmpty(cityName)) {
                presonal_location_text.setText(cityName);
                Tools.saveCity(getContext(), cityName);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * loadData runs on every resume, including the first one right after onCreateView, so the data
     * loads twice on first display.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 百度统计页面跳转
        StatService.onResume(this);

        ActivityManager am = (ActivityManager) getContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        // get the info from the currently running task
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        // Branches on the class name of the top activity in the current task; only InstallActivity
        // re-runs the lookup and binding, and the CompleteInfoActivity branch and the default
        // branch both just reload data.
        ComponentName topActivity = taskInfo.get(0).topActivity;
        String name = topActivity.getClassName();
        if (name.equals(InstallActivity.class.getName())) {
            initUI(view);
            this.initStatusMap();
            this.bindEvent();
            this.loadData();
        } else if (name.equals(CompleteInfoActivity.class.getName())) {
            this.loadData();
        } else {
            this.loadData();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // 百度统计页面跳转
        StatService.onPause(this);

    }

}
