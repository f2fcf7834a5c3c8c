/*
 * Shows a pending order so the user can review and confirm it, starting from the "orderId" extra
 * of the launching intent. loadData fetches the order, shows it, and turns its detail lines into
 * checkable CartItem rows; a second request then sets the payment method, the user's points and
 * the default address. loadExchang separately stores the points exchange ratio on the shared User.
 * calcMoney rebuilds the totals from the checked rows and from the amounts shown in text views,
 * and setPoint_text applies any point deduction and writes the amount to pay. Address and coupon
 * picks made on other screens are read back in onResume, and subOrder1 checks the form before
 * subOrder2 posts the confirmation.
 */
package com.jallebex.patient.order.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.mobstat.StatService;
import com.google.gson.reflect.TypeToken;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.cart.adapter.ShoppingCartConfirmAdapter;
import com.jallebex.patient.cart.model.CartItem;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.LogisticTransferData;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.home.data.HomeService;
import com.jallebex.patient.order.data.OrderService;
import com.jallebex.patient.order.model.LineItem2;
import com.jallebex.patient.order.model.OrderConfirmParam;
import com.jallebex.patient.order.model.OrderDetailModel;
import com.jallebex.patient.order.model.OrderDetailsDt;
import com.jallebex.patient.order.model.OrderPayMethod;
import com.jallebex.patient.order.model.OrderViewModel;
import com.jallebex.patient.personal.activity.LogisticsActivity;
import com.jallebex.patient.personal.activity.MyCuponesActivity;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.fragments.AddressListFragment;
import com.jallebex.patient.personal.model.Address;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.prescription.activity.PrescriptionViewActivity;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.ExpandableHeightListView;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.ui.WheelView;
import com.jallebex.patient.utils.DataCache;
import com.jallebex.patient.utils.Tools;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmActivity extends BaseActivity implements View.OnClickListener {
    /**
     * pay_account holds the final amount to pay; subOrder2 parses it back as the submitted order
     * amount. point_txt holds the number of points to spend, and point_txt2 and point_account hold
     * the money those points are worth.
     */
    private TextView pay_txt,point_txt,pay_card, pay_fin, pay_money, receiver_name, receiver_mobile, receiver_addr,
            sendTime_text, order_id_txt, sendTime, view_prs;
    private LinearLayout logistics_content, sendTime_layout,point_lay,coupose_lay ;
    private TextView coup_count, total_account, pay_account, logistics_txt, special_account,point_txt2,
            coupons_account,point_account;
    private ExpandableHeightListView order_items_list;
    private ShoppingCartConfirmAdapter adapter;
    private RelativeLayout logistics_container, coupon_container, point_container, post_order, sendTime_contrl;
    private TextView post_order_btn,phone_call;
    private CheckBox checkAll;
    private ToggleButton mTogBtn;
    /**
     * Rows built from the order's detail lines; the list is reused and cleared rather than
     * replaced when the order is loaded.
     */
    private List<CartItem> card;
    /**
     * Set in the loadData callback; subOrder2 reads the order number and id from it, so it is null
     * until the first fetch succeeds.
     */
    private OrderViewModel orderData;
    /**
     * payment_method, sendDateAndTime, address_id and coupon_id go straight into
     * OrderConfirmParam; coupon_id is null when no coupon is applied.
     */
    private String orderId, appId,payment_method, sendDateAndTime, address_id, coupon_id;
    private List<String> sendDateList;
    private List<String> sendTimeList;
    private LayoutInflater mInflater;
    /**
     * Original detail models. calcMoney reads each line's ordered amount from here to spread the
     * line discount across the quantity actually checked.
     */
    private List<OrderDetailModel> orderList = new ArrayList<>();
    /**
     * True only between onCreate and the first onResume, so that first resume does not read
     * transfer data while the order is still loading.
     */
    private Boolean isFirstLoad = false;
    /**
     * totalAmount is assigned only in calcMoney, so it stays null until the first recalculation;
     * payAccount starts from the server's actual amount in renderInfo.
     */
    private BigDecimal totalAmount,orderTotalAmount = new BigDecimal(0),payAccount= new BigDecimal("0");
    /**
     * Receives messages from the adapter it is handed to in bindOrders. A message with what == 1
     * and a non-null "lidata" CartItem drops the chosen coupon, shows zero coupon money, and
     * recalculates.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CartItem data = (CartItem) msg.getData().getSerializable("lidata");
            if (data != null) {
                if (msg.what == 1) {
                    coup_count.setText("请选择优惠券");
                    coupon_id = null;
                    // calcMoney re-reads the coupon from coupons_account, so writing zero here is
                    // what actually removes the coupon from the total.
                    BigDecimal cupon = new BigDecimal(0);
                    coupons_account.setText("-" + StringUtils.formatCurrencyForOrder(cupon));
                    calcMoney();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the framework restores no saved state,
        // so the screen is always rebuilt from the fetch in loadData.
        super.onCreate(null);
        setContentView(R.layout.order_confirmed_layout);
        // Makes the first onResume skip the transfer-data reads.
        isFirstLoad = true;
        mInflater = LayoutInflater.from(this);
        order_items_list = castFromContentView(R.id.order_items_list, ExpandableHeightListView.class);
        sendTime_layout = (LinearLayout) findViewById(R.id.sendTime_layout);
        logistics_content = (LinearLayout) findViewById(R.id.logistics_content);
        logistics_txt = (TextView) findViewById(R.id.logistics_txt);
        order_id_txt = (TextView) findViewById(R.id.order_id_txt);
        view_prs = (TextView)findViewById(R.id.view_prs);
        pay_txt = (TextView) findViewById(R.id.pay_txt);
        pay_card = (TextView) findViewById(R.id.pay_card);
        pay_fin = (TextView) findViewById(R.id.pay_fin);
        pay_money = (TextView) findViewById(R.id.pay_money);
        receiver_name = (TextView) findViewById(R.id.receiver_name);
        receiver_mobile = (TextView) findViewById(R.id.receiver_mobile);
        receiver_addr = (TextView) findViewById(R.id.receiver_addr);
        sendTime_text = (TextView) findViewById(R.id.sendTime_text);
        sendTime = (TextView) findViewById(R.id.sendTime);
        sendTime_contrl = (RelativeLayout) findViewById(R.id.sendTime_contrl);
        coup_count = (TextView) findViewById(R.id.coup_count);
        total_account = (TextView) findViewById(R.id.total_account);
        pay_account = (TextView) findViewById(R.id.pay_account);
        special_account = (TextView) findViewById(R.id.special_account);
        coupons_account = (TextView) findViewById(R.id.coupons_account);
        point_container = (RelativeLayout) findViewById(R.id.point_container);
        coupose_lay = (LinearLayout) findViewById(R.id.coupose_lay);
        point_lay = (LinearLayout) findViewById(R.id.point_lay);
        point_txt = (TextView) findViewById(R.id.point_txt);
        point_txt2 = (TextView) findViewById(R.id.point_txt1);
        point_account = (TextView) findViewById(R.id.point_account);
        logistics_container = (RelativeLayout) findViewById(R.id.logistics_container);
        coupon_container = (RelativeLayout) findViewById(R.id.coupon_container);
        post_order = (RelativeLayout) findViewById(R.id.post_order);
        checkAll = (CheckBox) findViewById(R.id.checkAll);
        phone_call = (TextView) findViewById(R.id.phone_call);
        post_order_btn = (TextView) findViewById(R.id.post_order_btn);
        mTogBtn = (ToggleButton) findViewById(R.id.point_button);
        // The launching intent must carry extras with "orderId"; getExtras() returns null when
        // there are none.
        orderId = getIntent().getExtras().getString("orderId");
        Log.i("orderId = ", orderId);

        // appId is filled in only by the loadData callback, so a tap before the order loads passes
        // a null appId.
        view_prs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PrescriptionViewActivity.class);
                intent.putExtra("appId",appId);
                intent.putExtra("from","order");
                // An activity started from the application context needs FLAG_ACTIVITY_NEW_TASK,
                // since that context has no task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });
        phone_call.setOnClickListener(new LoginEvent() {
            @Override
            public boolean needLogin() {
                return true;
            }

            @Override
            public void eventClick(View v) {
                Tools.showPhoneInfo(getContext());
            }
        });
        // Passes the current checked total as a string. onResume later reads the chosen coupon
        // from the "select_coup" transfer data.
        coupon_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), MyCuponesActivity.class);
                intent.putExtra("action", "action_select");
                intent.putExtra("total", totalAmount.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Only the card and cash tabs get listeners here; the third method can only be set from
        // the loaded order details.
        pay_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPayButton(OrderPayMethod.PAY_CARD.getCode());
            }
        });

        pay_money.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPayButton(OrderPayMethod.PAY_MONEY.getCode());
            }
        });

        post_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subOrder1();
            }
        });

        // Checks or unchecks every row in the adapter, then recomputes all amounts from the new
        // selection.
        checkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                adapter.checkBoxAll(checkAll.isChecked());
                calcMoney();
            }
        });

        // flag is 1 while points are to be spent. setPoint_text uses it to decide whether the
        // deduction is subtracted, and subOrder2 uses it to decide whether consumePoint is sent.
        mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    flag = 1;
                    calcMoney();
                } else {
                    flag = 0;
                    calcMoney();
                }
            }
        });

        // These two requests are independent and their callbacks can arrive in either order;
        // calcMoney reads the user's ratio and points whenever it runs.
        loadData();
        loadExchang();

    }

    //绑定送货时间选择事件
    private void bindEventOfShiptime(String defaultTime) {
        // The dates start tomorrow: the calendar is moved one day ahead before the loop and one
        // more day after each entry, which gives seven dates running from one to seven days ahead.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        sendDateList = new ArrayList<>();
        c.add(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 7; i++) {
            sendDateList.add(sdf.format(new Date(c.getTimeInMillis())));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The slot indexes are fixed at 0, 1 and 2; the dialog stores the slot text, not its
        // index.
        sendTimeList = new ArrayList<>();
        sendTimeList.add(0, "11点之前");
        sendTimeList.add(1, "11:00~15:00");
        sendTimeList.add(2, "15:00~17:00");
        // Each tap inflates a fresh pair of wheels filled from the lists, so nothing from an
        // earlier dialog is kept apart from sendDateAndTime.
        sendTime_contrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                View outerView = mInflater.inflate(R.layout.order_confirmed_shiptime_layout, null);
                WheelView dateView = (WheelView) outerView.findViewById(R.id.ship_date);
                WheelView timeView = (WheelView) outerView.findViewById(R.id.ship_time);
                dateView.setItems(sendDateList);
                if (sendDateList.size() > 0)
                    dateView.setSeletion(0);
                timeView.setItems(sendTimeList);
                if (sendTimeList.size() > 0)
                    timeView.setSeletion(0);
                // defaultTime is the predicted freight time captured when the listener was bound,
                // not the last slot the user chose, so reopening the dialog preselects that
                // original value.
                if (!StringUtils.isEmpty(defaultTime)) {
                    // defaultTime is expected as "date slot" with a single space, the same shape
                    // the dialog's positive button below builds. Without a space, ss[1] throws.
                    String[] ss = defaultTime.split("\\ ");
                    // getPostion returns 0 for an unknown value, so a predicted date outside the
                    // seven listed days selects tomorrow.
                    int di = getPostion(sendDateList, ss[0]);
                    int ti = getPostion(sendTimeList, ss[1]);
                    dateView.setSeletion(di);
                    timeView.setSeletion(ti);
                }

                new AlertDialog.Builder(OrderConfirmActivity.this)
                        .setTitle(getString(R.string.order_select_shiptime))
                        .setView(outerView)
                        .setNegativeButton(getString(R.string.btn_close), null)
                        .setPositiveButton(getString(R.string.btn_sure), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Builds the "date slot" string that subOrder1 requires to be
                                // non-empty and that is sent as the delivery time.
                                sendDateAndTime = dateView.getSeletedItem() + " " + timeView.getSeletedItem();
                                sendTime_text.setVisibility(View.GONE);
                                sendTime_layout.setVisibility(View.VISIBLE);
                                sendTime.setText(sendDateAndTime);
                            }
                        }).show();
            }
        });
    }

    /**
     * Linear search for the first entry equal to value. Not found returns 0, which callers cannot
     * tell apart from a match on the first entry.
     */
    private int getPostion(List<String> list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(value))
                return i;
        }
        return 0;
    }

    /**
     * Checks the address text shown on screen, not address_id. renderInfo fills that text from the
     * order, so the check passes before any address is picked. sendDateAndTime is likewise preset
     * from the predicted time.
     */
    private void subOrder1() {
        Log.i("TAG","orderId = "+orderId);
        if (StringUtils.isEmpty(receiver_addr.getText().toString())) {
            tips(getString(R.string.order_select_address));

        } else if (StringUtils.isEmpty(sendDateAndTime)) {
            tips(getString(R.string.order_select_shiptime));

        } else {
            subOrder2();
        }
    }

    /**
     * Sends one LineItem2 for every row in the adapter, not only the checked ones; an unchecked
     * row is sent with amount 0. For example, rows A (quantity 2, checked) and B (quantity 1,
     * unchecked) become A with amount 2 and B with amount 0.
     */
    private void subOrder2() {
        List<LineItem2> line_items = new ArrayList<>();
        List<CartItem> selectedItems = adapter.getSelectedItems();
        if (!selectedItems.isEmpty()) {
            List<CartItem> data = adapter.getData();
            CartItem selectItem = null;
            for (CartItem item : data) {
                LineItem2 lineItem2 = new LineItem2();
                lineItem2.setOrderNo(orderData.getOrderNo());
                lineItem2.setId(item.getId());
                selectItem = null;
                // Rows are matched to the checked items by id, and the first match supplies the
                // quantity.
                for (CartItem cartItem : selectedItems) {
                    if (item.getId().equals(cartItem.getId())) {
                        selectItem = cartItem;
                        break;
                    }
                }
                if (selectItem != null) {
                    lineItem2.setAmount(selectItem.getQuantity());
                } else {
                    lineItem2.setAmount(0);
                }
                line_items.add(lineItem2);
            }
            String sellerId = "";
            String shipment_method = "10";
            // The submitted amount is whatever setPoint_text last wrote to pay_account, with
            // separators and currency marks stripped by dealStr.
            final String ordAmount =  dealStr(pay_account.getText().toString());
            // The point count is sent only while the toggle is on; otherwise consumePoint is null.
            final String consumePoint = flag == 1 ? dealStr(point_txt.getText().toString()) : null;
            final OrderConfirmParam orderConfirmParam = new OrderConfirmParam(sellerId, line_items, address_id,
                    shipment_method, payment_method, sendDateAndTime, coupon_id,orderData.getOrderId(),ordAmount,consumePoint);
            showLoading();
            // The submit row stays disabled while the request runs so it cannot be posted twice,
            // and the callback turns it back on before it looks at the result.
            post_order.setClickable(false);
            post_order.setEnabled(false);
            new OrderService(getApplicationContext()).confirmOrder(orderConfirmParam, new TaskCallBack<ReturnData>() {
                @Override
                public void callback(ReturnData t) {
                    hideLoading();
                    post_order.setClickable(true);
                    post_order.setEnabled(true);
                    // On success the confirmed-order screen gets the submitted amount under
                    // "pointamount" and this screen finishes. On failure the server's message is
                    // shown if it has one, else a generic failure text.
                    if (t != null && t.isOk()) {
                        tips(getResources().getString(R.string.order_confirm_success));
                        Intent intent = new Intent(getBaseContext(), OrderConfirmedActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("pointamount",ordAmount);
                        startActivity(intent);
                        finish();
                    } else if (t != null && t.getMsg() != null) {
                        tips(t.getMsg());
                    } else {
                        tips(getResources().getString(R.string.order_confirm_fail));
                    }
                }
            });
        } else {
            tips(getString(R.string.need_select_drug));
        }
    }

    private void loadData() {

        // Nothing is loaded unless GlobalEnvironment holds a user; the screen then stays empty.
        final User user = GlobalEnvironment.getEnv().getUser_2();
        if (user != null) {
            showLoading();
            new OrderService(this, OrderViewModel.class).fetchOrderViewModel(orderId, "", new TaskCallBack<OrderViewModel>() {
                @Override
                public void callback(final OrderViewModel orderModel) {
                    hideLoading();

                    // A null model ends the screen after a retry hint.
                    if (orderModel == null) {
                        tips("获取数据失败,请重试");
                        finish();
                    } else {
                        List<OrderDetailModel> orderListModels = orderModel.getOrderDetails();
                        // The detail list is used without a null check, so the model must always
                        // carry a list, even an empty one.
                        Log.i("TAG","orders = "+orderListModels.size());
                        orderData = orderModel;
                        appId = orderModel.getAppId();
                        renderInfo(orderModel);
                        // Added to, not replaced; loadData runs once from onCreate, so the list
                        // holds a single copy of the details.
                        orderList.addAll(orderListModels);
                        if (card == null) {
                            card = new ArrayList<>();
                        } else {
                            card.clear();
                        }
                        // The nested callback ends in calcMoney, which reads adapter, so it relies
                        // on bindOrders below having already created the adapter.
                        new OrderService(getApplicationContext()).fetchOrderConfirmDetail(orderModel.getOrderNo(), new TaskCallBack<ReturnData>() {
                            @Override
                            public void callback(ReturnData t) {
                                if (t != null && t.isOk()) {
                                    // The data is a JSON array of details and only its first entry
                                    // is used; an empty array makes get(0) throw.
                                    OrderDetailsDt odt = gson.<List<OrderDetailsDt>>fromJson(t.getData(),
                                            new TypeToken<List<OrderDetailsDt>>() {
                                            }.getType()).get(0);
                                    String cityCode = odt.getCityCode();
                                    //设置支付方式
                                    if (!StringUtils.isEmpty(odt.getPayMethod())) {
                                        setPayButton(odt.getPayMethod());
                                    } else {
                                        payment_method = OrderPayMethod.PAY_MONEY.getCode();
                                        setPayButton(payment_method);
                                    }

                                    //积分数
                                    user.setUserPoint(odt.getUserPoint());

                                    //收货地址
                                    binderAddressBtn(odt.getProvinceCode(), cityCode);
                                    if (StringUtils.isEmpty(cityCode)) {
                                        cityCode = DataCache.getCityCode(getApplicationContext());
                                    }
                                    new PersonalService(getApplicationContext(), Address.class).fetchAddresses(
                                            cityCode, new TaskCallBack<List<Address>>() {
                                                @Override
                                                public void callback(List<Address> addresses) {
                                                    // Only the first returned address is considered, and
                                                    // it is applied only when it is flagged as default
                                                    // (getIsDefault() == 1).
                                                    if (!addresses.isEmpty()) {
                                                        Address address = addresses.iterator().next();
                                                        if (address.getIsDefault() == 1) {
                                                            //设置默认地址
                                                            setAddress(address);
                                                        }
                                                    }
                                                }
                                            });
                                }
                                // Runs whether or not the detail request succeeded, so the totals
                                // are always rebuilt from the checked rows.
                                calcMoney();
                            }
                        });

                        // Each detail line becomes one CartItem whose id is the detail id, the key
                        // subOrder2 and calcMoney match on. The quantity comes from intValue(), so
                        // a fractional amount is cut to a whole number.
                        for (OrderDetailModel listModel : orderListModels) {
                            CartItem item = new CartItem();
                            item.setId(listModel.getOrderDetailId());
                            item.setCommodityName(listModel.getMedName());
                            item.setImagePath(listModel.getImagePath());
                            item.setQuantity(listModel.getAmount().intValue());
                            item.setSku(listModel.getSku());
                            item.setSpec(listModel.getSpec());
                            item.setUnit(listModel.getUnit());
                            item.setProjectShortName(orderModel.getProjectShortName());
                            item.setPrice(listModel.getUnitPrice());
                            item.setDiscountAmount(listModel.getDiscountAmount());
                            card.add(item);
                        }

                        // Creates the adapter with every row checked.
                        bindOrders(card);

                        //绑定送货时间提示
                        bindEventOfShiptime(orderModel.getPredictFreightTime());

                    }
                }
            });
        }
    }

    //加载可兑换积分
    private void loadExchang() {
        // Reads exchangeRatioLimit and stores it as the user's exchange ratio, which setPoint_text
        // uses as money per point; for example 500 points at 0.01 are worth 5. A parse error is
        // only printed, and the ratio is then left unchanged.
        final User user = GlobalEnvironment.getEnv().getUser_2();
        new HomeService(getBaseContext()).fetvchPioint(new TaskCallBack<ReturnData>() {
            @Override
            public void callback(ReturnData t) {
                if (t != null && t.isOk()) {
                    try {
                        JSONObject obj = new JSONObject(t.getData());
                        BigDecimal exchangeRatio = new BigDecimal(obj.getString("exchangeRatio"));
                        BigDecimal exchangeRatioLimit = new BigDecimal(obj.getString("exchangeRatioLimit"));
                        user.setExchangeRatio(exchangeRatioLimit);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * The address row gets no listener until the detail request succeeds, so taps before then do
     * nothing. The picked address comes back through the AddressListFragment.GET_ADDR transfer
     * data in onResume.
     */
    private void binderAddressBtn(final String provinceCode, final String cityCode) {
        logistics_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LogisticsActivity.class);
                intent.putExtra("flag", LogisticsActivity.addressesList);
                intent.putExtra("isSelect", "1");
                intent.putExtra("provinceCode", provinceCode);
                intent.putExtra("cityCode", cityCode);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * setBackground needs API 16, hence the lint suppression. An unknown code changes nothing.
     * Cash and card disable the third tab and show the coupon and point rows; PAY_FIN disables the
     * cash and card tabs and hides those rows.
     */
    @SuppressLint("NewApi")
    private void setPayButton(String methodCode) {
        if (OrderPayMethod.PAY_MONEY.getCode().equals(methodCode)) {
            payment_method = OrderPayMethod.PAY_MONEY.getCode();
            pay_money.setBackground(getResources().getDrawable(R.drawable.tab_left_blue));
            pay_money.setTextColor(getResources().getColor(R.color.white));
            pay_card.setBackground(getResources().getDrawable(R.drawable.tab_middle_white));
            pay_card.setTextColor(getResources().getColor(R.color.somber));
            pay_fin.setBackground(getResources().getDrawable(R.drawable.tab_right_white));
            pay_fin.setTextColor(getResources().getColor(R.color.somber));
            // setClickable(false) after a listener has been set keeps the view from reacting, so
            // once the layout is in this state the disabled tab ignores taps.
            pay_fin.setClickable(false);
            layout_Visibile(true);
        } else if (OrderPayMethod.PAY_CARD.getCode().equals(methodCode)) {
            payment_method = OrderPayMethod.PAY_CARD.getCode();
            pay_money.setBackground(getResources().getDrawable(R.drawable.tab_left));
            pay_money.setTextColor(getResources().getColor(R.color.somber));
            pay_card.setBackground(getResources().getDrawable(R.drawable.tab_middle_bule));
            pay_card.setTextColor(getResources().getColor(R.color.white));
            pay_fin.setBackground(getResources().getDrawable(R.drawable.tab_right_white));
            pay_fin.setTextColor(getResources().getColor(R.color.somber));
            pay_fin.setClickable(false);
            layout_Visibile(true);
        } else if (OrderPayMethod.PAY_FIN.getCode().equals(methodCode)) {
            payment_method = OrderPayMethod.PAY_FIN.getCode();
            pay_money.setBackground(getResources().getDrawable(R.drawable.tab_left));
            pay_money.setTextColor(getResources().getColor(R.color.somber));
            pay_money.setClickable(false);
            pay_card.setBackground(getResources().getDrawable(R.drawable.tab_middle_white));
            pay_card.setTextColor(getResources().getColor(R.color.somber));
            pay_card.setClickable(false);
            pay_fin.setBackground(getResources().getDrawable(R.drawable.tab_right_bule));
            pay_fin.setTextColor(getResources().getColor(R.color.white));
            layout_Visibile(false);

        }
    }

    /**
     * Shows or hides the coupon and point rows and their summary lines together. Hiding them
     * leaves coupon_id and flag as they are.
     */
    public void layout_Visibile(boolean vis) {
        if (vis) {
            coupon_container.setVisibility(View.VISIBLE);
            point_container.setVisibility(View.VISIBLE);
            coupose_lay.setVisibility(View.VISIBLE);
            point_lay.setVisibility(View.VISIBLE);
        } else {
            coupon_container.setVisibility(View.GONE);
            point_container.setVisibility(View.GONE);
            coupose_lay.setVisibility(View.GONE);
            point_lay.setVisibility(View.GONE);
        }
    }

    /**
     * Seeds the amounts with the server's values; calcMoney later overwrites the shown totals. The
     * server coupon amount reaches the recalculation only through the coupons_account text written
     * here.
     */
    private void renderInfo(OrderViewModel orderModel) {
        this.orderTotalAmount = orderModel.getTotalAmount();
        this.payAccount = orderModel.getActualAmount();

        order_id_txt.setText(getString(R.string.order_id_txt) + orderModel.getOrderNo());
        receiver_name.setText(orderModel.getReceiver());
        receiver_mobile.setText(orderModel.getReceiverMobile());
        receiver_addr.setText(orderModel.getFullAddress());
        if (!StringUtils.isEmpty(orderModel.getPredictFreightTime())) {
            sendTime_text.setText(getString(R.string.recrive_time) + "：" + orderModel.getPredictFreightTime());
            // The predicted freight time counts as an already chosen slot, so subOrder1 accepts it
            // without the dialog.
            sendDateAndTime = orderModel.getPredictFreightTime();
        }
        setCoup_countText(orderModel.getCouponAmount());
        total_account.setText(StringUtils.formatCurrencyForOrder(orderModel.getTotalAmount()));
        special_account.setText("-" + StringUtils.formatCurrencyForOrder(orderModel.getSpecialAmount()));
        coupons_account.setText("-" + StringUtils.formatCurrencyForOrder(orderModel.getCouponAmount()));
        pay_account.setText(StringUtils.formatCurrencyForOrder(orderModel.getActualAmount()));

    }

    /**
     * With no rows, only a hint is shown and adapter stays null, so anything that calls calcMoney
     * afterwards depends on rows being present.
     */
    private void bindOrders(List<CartItem> cartItems) {
        if (cartItems.isEmpty()) {
            tips(getResources().getString(R.string.tips_no_more));
        } else {
            adapter = new ShoppingCartConfirmAdapter(this, mHandle, cartItems);
            if (cartItems.size() > 0) {
                checkAll.setChecked(true);
                adapter.checkBoxAll(true);
            }
            order_items_list.setAdapter(adapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatService.onResume(this);
        BigDecimal couponAmount = new BigDecimal(0);
        // The first resume follows onCreate, whose loads are still running. Later resumes, after
        // returning from the address or coupon screens, read those screens' transfer data.
        if (isFirstLoad) {
            isFirstLoad = false;
        } else {
            LogisticTransferData addData = LogisticTransferData.getData(getApplicationContext(), AddressListFragment.GET_ADDR);
            if (addData != null) {
                setAddress(addData.getAddress());
            }
            LogisticTransferData data = LogisticTransferData.getData(getApplicationContext(), "select_coup");
            if (data != null) {
                String myCoupon_amount = data.getMyCoupon_amount();
                // A coupon is applied only when an amount is present. Its id is stored for
                // submission, and its amount is written to coupons_account, where calcMoney reads
                // it.
                if (!StringUtils.isEmpty(myCoupon_amount)) {
                    BigDecimal cupon = StringUtils.getBigDecimal(myCoupon_amount, 0);
                    coupon_id = data.getMyCoupon_id();
                    setCoup_countText(cupon);
                    coupons_account.setText("-" + StringUtils.formatCurrencyForOrder(cupon));
                    calcMoney();
                }
            }
        }
    }

    /**
     * A null address is ignored. Otherwise the receiver fields are filled, the placeholder text is
     * swapped for the address block, and address_id is set for subOrder2.
     */
    private void setAddress(Address address) {
        if (address != null) {
            receiver_name.setText(address.getName());
            receiver_mobile.setText(address.getMobile());
            receiver_addr.setText(address.getFullAddress());
            logistics_txt.setVisibility(View.GONE);
            logistics_content.setVisibility(View.VISIBLE);
            address_id = address.getIdex();
        }
    }

    /**
     * A positive amount is shown as money; zero or below shows the "select coupon" prompt.
     */
    private void setCoup_countText(BigDecimal cupon) {

        if (cupon.compareTo(new BigDecimal(0)) > 0) {
            coup_count.setText(StringUtils.formatCurrencyForOrder(cupon));
        } else {
            coup_count.setText(getResources().getString(R.string.order_select_cupon));
        }

    }

    /**
     * Needs adapter to be set. For example, one checked row at price 10.00 × 3 with a line
     * discount of 6.00 over an ordered amount of 4 gives a total of 30.00 and a special amount of
     * 6/4 × 3 = 4.50. With a coupon text of "-5.00", the payable amount is 30 − 5 − 4.50 = 20.50,
     * floored at 0.
     */
    private void calcMoney() {
        BigDecimal totalAccount = new BigDecimal(0), specialAmount = new BigDecimal(0);
        List<CartItem> selectedItems = adapter.getSelectedItems();
        if (!selectedItems.isEmpty()) {
            for (CartItem cartItem : selectedItems) {
                BigDecimal itemCount = cartItem.getPrice().multiply(new BigDecimal(cartItem.getQuantity()));
                totalAccount = totalAccount.add(itemCount);
                if(cartItem.getDiscountAmount().compareTo(new BigDecimal(0))>0){
                    // Falls back to a quantity of 1 when no detail line has the row's id, so the
                    // whole line discount then counts per unit.
                    BigDecimal quantity = new BigDecimal(1);
                    for(OrderDetailModel data:orderList){
                        if(cartItem.getId().equals(data.getOrderDetailId())){
                            quantity = data.getAmount();
                            break;
                        }
                    }
                    // Dividing at scale 8 lets quotients that never end, such as 10 / 3, round
                    // instead of throwing; each line is then rounded to 2 places before it is
                    // added.
                    BigDecimal divide = cartItem.getDiscountAmount().divide(quantity, 8, BigDecimal.ROUND_HALF_UP);
                    specialAmount = specialAmount.add(divide.multiply(new BigDecimal(cartItem.getQuantity())).setScale(2,BigDecimal.ROUND_HALF_UP));
                }
            }
        }
        Log.i("TAG","totalAccount="+totalAccount);
        total_account.setText(StringUtils.formatCurrencyForOrder(totalAccount));
        new BigDecimal(specialAmount.intValue());
        special_account.setText("-" + StringUtils.formatCurrencyForOrder(specialAmount));
        // Coupon and special amounts are read back from their text views. dealStr keeps the
        // leading "-", so adding them subtracts.
        BigDecimal couponsAccount = StringUtils.getBigDecimal(dealStr(coupons_account.getText().toString()), -1);
        // With nothing checked, or a total of zero, the payable amount is zero, and a negative
        // result is clamped to zero.
        if (totalAccount.compareTo(new BigDecimal(0)) > 0) {
            payAccount = totalAccount.add(couponsAccount)
                    .add(StringUtils.getBigDecimal(dealStr(special_account.getText().toString()), 2));
            if (payAccount.compareTo(new BigDecimal(0)) < 0) {
                payAccount = new BigDecimal(0);
            }
        } else {
            payAccount = new BigDecimal(0);
        }

        // flag decides inside setPoint_text whether the point deduction lowers the payable amount.
        setPoint_text(payAccount, flag, totalAccount);

        // Kept for the coupon screen, which receives it as the order total.
        this.totalAmount = totalAccount;

    }

    /**
     * String.replace is literal, so the first call removes a backslash followed by a comma, not a
     * regex. Empty or null input is returned as is. For example, "¥1,234.50" becomes "1234.50".
     */
    private String dealStr(String s) {
        return !StringUtils.isEmpty(s) ? s.replace("\\,", "").replace(",", "").replace("￥", "").replace("¥", "").replace("元", "") : s;
    }

    /**
     * The point values are worked out and shown even when flagType is 0; only the amount to pay
     * depends on the flag. The deduction is at most the whole part of the actual amount minus half
     * the total rounded up, so the amount to pay never drops below that half.
     */
    private void setPoint_text(BigDecimal actualAmount, int flagType, BigDecimal totalAccount) {
        User user = GlobalEnvironment.getEnv().getUser_2();
        BigDecimal exchangRatio = new BigDecimal(0), pointAccount = new BigDecimal(0);
        int exchangeAmount = 0;
        if (user != null) {
            pointAccount = user.getUserPoint();
            exchangRatio = user.getExchangeRatio();
            // intValue truncates: 3005 points at 0.01 give 30.05, which becomes 30.
            exchangeAmount = pointAccount.multiply(exchangRatio).intValue();
        }
        // Halving always ends, so this divide cannot throw. For example, a total of 100 and an
        // actual amount of 60 leave amount = 60 − 50 = 10.
        double harf_totalAmount = totalAccount.divide(new BigDecimal(2)).doubleValue();
        double pay_amount = actualAmount.doubleValue();
        double amount = pay_amount - Math.ceil(harf_totalAmount);

        if (amount > 0) {
            // The cast truncates, so a room of 35.60 gives a deduction of 35. The points are cut to
            // whole points, so a ratio such as 0.07 (a quotient that never ends) does not throw.
            int intAmount = (int) amount;
            // Worked case: 3000 points at 0.01 give exchangeAmount 30, and amount 10 is below it,
            // so the deduction becomes 10 and the points 10 / 0.01 = 1000. With actual 80 instead,
            // amount is 30, not below 30, so the full 30 and 3000 points are used.
            if (amount < exchangeAmount) {
                exchangeAmount = intAmount;
                int point = new BigDecimal(intAmount).divide(exchangRatio, 0, BigDecimal.ROUND_DOWN).intValue();
                point_txt.setText(String.valueOf(point));
                point_txt2.setText(StringUtils.formatCurrencyForOrder(new BigDecimal(exchangeAmount)));
                point_account.setText("-" +StringUtils.formatCurrencyForOrder(new BigDecimal(exchangeAmount)));
            } else {
                // 抵扣只取整元，送出的积分也只取这部分
                point_txt.setText(String.valueOf(new BigDecimal(exchangeAmount).divide(exchangRatio, 0, BigDecimal.ROUND_DOWN).intValue()));
                point_account.setText("-" + StringUtils.formatCurrencyForOrder(new BigDecimal(exchangeAmount)));
                point_txt2.setText(StringUtils.formatCurrencyForOrder(new BigDecimal(exchangeAmount)));
            }

        } else {
            // When the actual amount does not exceed half the total, rounded up, no points are
            // used and all three point fields show zero.
            exchangeAmount = 0 ;
            pointAccount = new BigDecimal(0);
            point_txt.setText(pointAccount.toString());
            point_account.setText("-" + StringUtils.formatCurrencyForOrder(new BigDecimal(exchangeAmount)));
            point_txt2.setText(StringUtils.formatCurrencyForOrder(new BigDecimal(exchangeAmount)));
        }
        BigDecimal payTotalAmount;
        // Only with the toggle on is the deduction subtracted; the result feeds both the pay field
        // and the submit button text.
        if(flagType==1){
            payTotalAmount = actualAmount.subtract(new BigDecimal(exchangeAmount));
        }else{
            payTotalAmount = actualAmount;
        }
        pay_account.setText(StringUtils.formatCurrencyForOrder(payTotalAmount));
        post_order_btn.setText("("+StringUtils.formatCurrencyForOrder(payTotalAmount)+")  "+getString(R.string.commit_text1));
    }


    /**
     * 0 or 1, written only by the points toggle.
     */
    int flag = 0;

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with StatService.onResume in onResume.
        StatService.onPause(this);
    }

    /**
     * Each view set up in onCreate gets its own anonymous listener; this interface method has no
     * body.
     */
    @Override
    public void onClick(View view) {

    }
}
