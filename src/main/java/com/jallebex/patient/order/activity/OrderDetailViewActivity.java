/*
 * Shows one order's details. onCreate reads orderId and an optional from marker, initUi binds the
 * views, and loadData fetches the order model asynchronously, but only when a user is logged in.
 * The fetch callback fills the shared orderList, draws the delivery-progress strip through
 * rendGoodsState, shows or hides the discount and point rows through initPay, and writes text and
 * amounts through renderInfo. It then attaches the medicine list adapter and the full-prescription
 * link. If the fetch returns nothing, the screen shows a failure tip and closes, and Baidu
 * StatService is told of each resume and pause.
 */
package com.jallebex.patient.order.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.order.adapter.OrderMedicineAdapter;
import com.jallebex.patient.order.data.OrderService;
import com.jallebex.patient.order.model.OrderDetailModel;
import com.jallebex.patient.order.model.OrderTabCode;
import com.jallebex.patient.order.model.OrderViewModel;
import com.jallebex.patient.order.model.ProcessStepsModel;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.prescription.activity.PrescriptionViewActivity;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.ExpandableHeightListView;
import com.jallebex.patient.utils.Tools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * Title: OrderDetailViewActivity.java
 * </p>
 * <p>
 * Description: 订单详情
 * </p>
 */
public class OrderDetailViewActivity extends BaseActivity {
	/**
	 * Order key taken from the launching Intent; it is used for the fetch and for the logistics
	 * page address.
	 */
	private String orderId;
	/**
	 * Caller marker, read with an empty default; the value "prescription" hides the view_prs link
	 * in initUi.
	 */
	private String from;
	private TextView order_id_txt;
	private TextView pay_txt;
	private TextView receiver_name;
	private TextView receiver_mobile;
	private TextView receiver_addr;
	private TextView sendTime;
	private TextView logistics_txt;
	private TextView view_prs;
	private TextView coup_count;
	private TextView pay_account;
	private TextView special_account;
	private TextView coupons_account;
	private TextView total_account;
	private TextView point_count;
	private TextView point_account;
	
	private ExpandableHeightListView order_items_list;

	private ScrollView order_scrollview;
	private LinearLayout logistics_content;
	private LinearLayout send_process_content;
	/**
	 * Filled only in the fetch callback, where each detail gets the order's project short name
	 * before it is added; the medicine adapter is built over this same list.
	 */
	private List<OrderDetailModel> orderList = new ArrayList<OrderDetailModel>();

	private OrderMedicineAdapter orderMedicineAdapter;
	private LayoutInflater mInflater;
	private OrderViewModel mOrder;
	private RelativeLayout coupon_container;
	private RelativeLayout point_container;
	private LinearLayout coupse_amount;
	private LinearLayout point_amount;
	private TextView logist_txt;//查看物流

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class receives null instead of the saved bundle, so it starts as on a first
		// launch.
		super.onCreate(null);
		setContentView(R.layout.order_detail_view_layout);

		mInflater = getLayoutInflater();
		Bundle bundle = getIntent().getExtras();
		// The Intent must carry extras, and orderId is read with no default before it is logged on
		// the next lines.
		orderId = bundle.getString("orderId");
		from = bundle.getString("from", "");
		Log.i("orderId = ", this.orderId);
		initUi();
		loadData();
	}

	private void initUi() {
		send_process_content = castFromContentView(R.id.send_process_content, LinearLayout.class);
		logist_txt=castFromContentView(R.id.logist_txt, TextView.class);
		order_scrollview = castFromContentView(R.id.order_scrollview, ScrollView.class);
		order_items_list = castFromContentView(R.id.order_items_list, ExpandableHeightListView.class);
		order_id_txt = (TextView) findViewById(R.id.order_id_txt);
		view_prs = (TextView) findViewById(R.id.view_prs);
		pay_txt = (TextView) findViewById(R.id.pay_txt);
		receiver_name = (TextView) findViewById(R.id.receiver_name);
		receiver_mobile = (TextView) findViewById(R.id.receiver_mobile);
		receiver_addr = (TextView) findViewById(R.id.receiver_addr);
		sendTime = (TextView) findViewById(R.id.sendTime);
		logistics_txt = (TextView) findViewById(R.id.logistics_txt);
		logistics_content = (LinearLayout) findViewById(R.id.logistics_content);
		
		coup_count = (TextView) findViewById(R.id.coup_count);
		pay_account = (TextView) findViewById(R.id.pay_account);
		special_account = (TextView) findViewById(R.id.special_account);
		coupons_account = (TextView) findViewById(R.id.coupons_account);
		total_account = (TextView) findViewById(R.id.total_account);
		point_count = (TextView) findViewById(R.id.point_count);
		point_account = (TextView) findViewById(R.id.point_account);
		coupon_container= (RelativeLayout) findViewById(R.id.coupon_container);
		point_container= (RelativeLayout) findViewById(R.id.point_container);
		coupse_amount= (LinearLayout) findViewById(R.id.coupse_amount);
		point_amount= (LinearLayout) findViewById(R.id.point_amount);
		
		if ("prescription".equals(from)) {
			view_prs.setVisibility(View.GONE);
		}
	}

	/**
	 * 渲染配送状态表格
	 * 
	 * @param appOrderStatusCode
	 *            订单状态编码
	 * @param items
	 *            配送流程
	 */
	@SuppressWarnings("deprecation")
	private void rendGoodsState(String appOrderStatusCode, List<ProcessStepsModel> items) {
		// Builds one progress view per call and appends it to send_process_content, so each call
		// adds a strip instead of replacing one. A cancelled order (STATUS_40) uses the cancel
		// layout, which is read for only three steps, so the fourth-step views stay null there.
		View goodsView = null;
		TextView order_state_time4 = null;
		ImageView order_state4 = null;
		ImageView step3 = null;
		// 判断是否显示取消状态
		if (appOrderStatusCode.equals(OrderTabCode.STATUS_40.getCode())) {
			goodsView = mInflater.inflate(R.layout.order_goods_cancle_layout, null);
		} else {
			goodsView = mInflater.inflate(R.layout.order_goods_state_layout, null);
			order_state_time4 = (TextView) goodsView.findViewById(R.id.order_state_time4);
			order_state4 = (ImageView) goodsView.findViewById(R.id.order_state4);
			step3 = (ImageView) goodsView.findViewById(R.id.step3);
		}

		TextView order_state_time1 = (TextView) goodsView.findViewById(R.id.order_state_time1);
		TextView order_state_time2 = (TextView) goodsView.findViewById(R.id.order_state_time2);
		TextView order_state_time3 = (TextView) goodsView.findViewById(R.id.order_state_time3);
		ImageView order_state1 = (ImageView) goodsView.findViewById(R.id.order_state1);
		ImageView order_state2 = (ImageView) goodsView.findViewById(R.id.order_state2);
		ImageView order_state3 = (ImageView) goodsView.findViewById(R.id.order_state3);
		ImageView step1 = (ImageView) goodsView.findViewById(R.id.step1);
		ImageView step2 = (ImageView) goodsView.findViewById(R.id.step2);

		// Steps are matched to slots by position, so only the first four items are drawn and any
		// further items are ignored; fewer items leave the later slots at their layout defaults. A
		// step whose flag is "1" turns its time text orange, swaps in its step icon and sets the
		// connector before it to the "to" drawable. Example: flags "1","1","0" light slots 1 and
		// 2, set connector step1, and give slot 3 only its text.
		for (int i = 1; i <= items.size(); i++) {
			ProcessStepsModel step = items.get(i - 1);
			boolean flag = "1".equals(step.getFlag());
			switch (i) {
			case 1:
				order_state_time1.setText(getTimeformat(step));
				if (flag) {
					order_state_time1.setTextColor(getResources().getColor(R.color.orange));
					order_state1.setImageDrawable(getResources().getDrawable(R.drawable.step1));

				}
				break;
			case 2:
				order_state_time2.setText(getTimeformat(step));
				if (flag) {
					order_state_time2.setTextColor(getResources().getColor(R.color.orange));
					order_state2.setImageDrawable(getResources().getDrawable(R.drawable.step2));
					step1.setBackgroundResource(R.drawable.to);
				}
				break;
			case 3:
				order_state_time3.setText(getTimeformat(step));
				if (flag) {
					order_state_time3.setTextColor(getResources().getColor(R.color.orange));
					order_state3.setImageDrawable(getResources().getDrawable(R.drawable.step3));
					step2.setBackgroundResource(R.drawable.to);
				}
				break;
			case 4:
				// Skipped for cancelled orders because the cancel layout supplied no fourth-step
				// views, so these references are null.
				if (!appOrderStatusCode.equals(OrderTabCode.STATUS_40.getCode())) {
					order_state_time4.setText(getTimeformat(step));
					if (flag) {
						order_state_time4.setTextColor(getResources().getColor(R.color.orange));
						order_state4.setImageDrawable(getResources().getDrawable(R.drawable.step4));
						step3.setBackgroundResource(R.drawable.to);
					}
				}
				break;
			}
		}
		send_process_content.addView(goodsView);
	}

	private void  loadData() {
		// With no logged-in user there is no request and no loading indicator, and the screen
		// stays empty.
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) {
			showLoading();
			new OrderService(this, OrderViewModel.class).fetchOrderViewModel(orderId, "", new TaskCallBack<OrderViewModel>() {
				@Override
				public void callback(final OrderViewModel orderModel) {
					OrderDetailViewActivity.this.hideLoading();
					// A null model makes the screen show a tip and close; any non-null model is
					// rendered in full.
					if (orderModel != null) {
						OrderDetailViewActivity.this.mOrder = orderModel;
						final String appId = mOrder.getAppId();
						// 加载订单药品列表
						List<OrderDetailModel> orderListModels = orderModel.getOrderDetails();
						for (OrderDetailModel detial : orderListModels) {
							detial.setProjectShortName(orderModel.getProjectShortName());
							OrderDetailViewActivity.this.orderList.add(detial);
						}
						// 渲染配送阶段
						rendGoodsState(orderModel.getAppOrderStatusCode(), orderModel.getProcessStepsModels());
						// 渲染支付方式
						initPay(orderModel.getPayMethod());
						// 渲染订单信息
						renderInfo(orderModel);
						// Built only after orderList is filled, so the list shows every detail at
						// once.
						OrderDetailViewActivity.this.orderMedicineAdapter = new OrderMedicineAdapter(OrderDetailViewActivity.this.getBaseContext(), orderList, true);
						order_items_list.setAdapter(orderMedicineAdapter);
						
						//查看整方
						view_prs.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Sends appId, the "order" caller marker and the whole order model
								// to the prescription screen, started from the application context
								// with FLAG_ACTIVITY_NEW_TASK, which Android requires outside an
								// activity context.
								Intent intent = new Intent(getApplicationContext(), PrescriptionViewActivity.class);
								intent.putExtra("appId", appId);
								intent.putExtra("from", "order");
								//传递订单模型
								intent.putExtra("orderViewModel", orderModel);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								getApplicationContext().startActivity(intent);
								
							}
							
						});
					} else {
						tips(getString(R.string.fail_data));
						
						/* 无数据 关闭自身 */
						finish();
					}

				}
			});
		}
	}

	/**
	 * 渲染订单信息
	 */
	private void renderInfo(OrderViewModel orderModel) {
		order_id_txt.setText(getString(R.string.order_id_txt) + orderModel.getOrderNo());
		pay_txt.setText(orderModel.getPayMethod());
		receiver_name.setText(orderModel.getReceiver());
		receiver_mobile.setText(orderModel.getReceiverMobile());
		receiver_addr.setText(orderModel.getFullAddress());
		sendTime.setText(orderModel.getPredictFreightTime());
		// An empty address shows logistics_txt in place of the logistics block, and a non-empty
		// address shows the block instead.
		if (StringUtils.isEmpty(orderModel.getFullAddress())) {
			logistics_txt.setVisibility(View.VISIBLE);
			logistics_content.setVisibility(View.GONE);
		} else {
			logistics_txt.setVisibility(View.GONE);
			logistics_content.setVisibility(View.VISIBLE);
		}
		//点击查看物流跳转
		logist_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), CharityEventActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("title", getString(R.string.logistic_txt));
				String link = "";
				// The logistics page address is a fixed web page with this order's orderId
				// appended as a query value; it opens in CharityEventActivity under the logistic
				// title.
				link = "https://wx.pharmacy.example/#/logistics?orderId="+orderId;
				intent.putExtra("link_url", link);
				OrderDetailViewActivity.this.startActivity(intent);
			}
		});
		setCoup_countText(orderModel.getCouponAmount());
		// Amounts go through StringUtils.formatCurrencyForOrder, and the special and coupon
		// discounts get a leading minus sign; consumed points go through Tools.dataFormat and get
		// the 点 unit suffix.
		total_account.setText(StringUtils.formatCurrencyForOrder(orderModel.getTotalAmount()));
		special_account.setText("-" + StringUtils.formatCurrencyForOrder(orderModel.getSpecialAmount()));
		coupons_account.setText("-" + StringUtils.formatCurrencyForOrder(orderModel.getCouponAmount()));
		pay_account.setText(StringUtils.formatCurrencyForOrder(orderModel.getActualAmount()));
		point_count.setText(Tools.dataFormat(orderModel.getConsumePoint())+"点");
		point_account.setText(StringUtils.formatCurrencyForOrder(orderModel.getConsumeAmount()));
		
	}
	/**
	 * Only the exact pay-method label 金融支付 hides the coupon and point rows and their amounts; any
	 * other non-empty value shows all four.
	 */
	public void initPay(String pay){
		if(!org.kymjs.kjframe.utils.StringUtils.isEmpty(pay) && pay.equals("金融支付")){
			coupon_container.setVisibility(View.GONE);
			point_container.setVisibility(View.GONE);
			coupse_amount.setVisibility(View.GONE);
			point_amount.setVisibility(View.GONE);
		}else{
			coupon_container.setVisibility(View.VISIBLE);
			point_container.setVisibility(View.VISIBLE);
			coupse_amount.setVisibility(View.VISIBLE);
			point_amount.setVisibility(View.VISIBLE);
		}
		
	}
	private void setCoup_countText(BigDecimal cupon) {
		coup_count.setText(StringUtils.formatCurrencyForOrder(cupon));
	}

	/**
	 * 返回格式化的String
	 */
	private String getTimeformat(final ProcessStepsModel step) {
		// Returns the step name, a newline, then the process time, so each progress slot shows two
		// lines.
		return step.getStepName() + "\n" + step.getProcessTime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
