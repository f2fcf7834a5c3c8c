/*
 * Lets the user review an order. onCreate reads orderId, ordNo and statusN from the Intent, wires
 * the submit button and calls loadData. loadData fetches the order model when a user is logged in,
 * shows its medicines through bindOrders and builds the rating adapter from the order's review
 * models. Tapping submit sends orderId and the adapter's returned items through saveOrderReview,
 * then shows a success or failure tip and closes. Submit does nothing until the rating adapter
 * exists.
 */
package com.jallebex.patient.order.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.order.adapter.OrderEvaluteBarAdapter;
import com.jallebex.patient.order.adapter.OrderMedicineAdapter;
import com.jallebex.patient.order.data.OrderService;
import com.jallebex.patient.order.model.OrderDetailModel;
import com.jallebex.patient.order.model.OrderReviewModel;
import com.jallebex.patient.order.model.OrderViewModel;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.ExpandableHeightListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Title: OrderEvaluteActivity.java
 * </p>
 * <p>
 * Description: 订单评价
 * </p>
 */
public class OrderEvaluteActivity extends BaseActivity implements RatingBar.OnRatingBarChangeListener {
	private ExpandableHeightListView order_items_list;
	private ExpandableHeightListView evalute_list;
	private TextView order_id;

	private LinearLayout orderContent;
	private LinearLayout evaluteMainContent;
	private RelativeLayout evaluteContent;
	private RelativeLayout mainContent;
	private RelativeLayout buttonContent;

	private TextView subEvalute;
	private String orderId;
	private String ordNo;
	private String statusN;
	/**
	 * 药品列表 数据
	 */
	private List<OrderDetailModel> orderList = new ArrayList<OrderDetailModel>();
	private OrderMedicineAdapter orderMedicineAdapter;
	/**
	 * 评价列表 数据
	 */
	private OrderEvaluteBarAdapter orderEvaluteBarAdapter;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.jallebex.patient.common.activity.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class receives null instead of the saved bundle, so it starts as on a first
		// launch.
		super.onCreate(null);

		setContentView(R.layout.order_evalute_layout);
		// 获取页面元素
		evaluteContent = (RelativeLayout) findViewById(R.id.evaluteContent);
		mainContent = (RelativeLayout) findViewById(R.id.mainContent);
		buttonContent = (RelativeLayout) findViewById(R.id.buttonContent);
		orderContent = (LinearLayout) findViewById(R.id.orderContent);
		evaluteMainContent = (LinearLayout) findViewById(R.id.evaluteMainContent);
		order_id = (TextView) findViewById(R.id.order_id);
		order_items_list = castFromContentView(R.id.order_items_list, ExpandableHeightListView.class);
		evalute_list = castFromContentView(R.id.evalute_list, ExpandableHeightListView.class);
		subEvalute = (TextView) findViewById(R.id.subEvalute);

		// 解析上页面传值
		Bundle bundle = getIntent().getExtras();
		// orderId drives both the fetch and the submit, while ordNo is only shown and logged.
		orderId = bundle.getString("orderId");
		ordNo = bundle.getString("ordNo");

		statusN = bundle.getString("statusN");
		Log.i("ordNo = ", ordNo);
		// The label is shown only when orderId is present, but its text uses ordNo.
		if (orderId != null) {
			order_id.setText(getString(R.string.order_code) + ordNo);
		}
		Log.i("statusN = ", statusN);
		buttonContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubEvalute();

			}
		});
		loadData();
	}

	/**
	 * 提交评价数据
	 */
	private void doSubEvalute() {

		Log.i("orderId = ", "" + orderId);
		Log.i("ordNo = ", "" + ordNo);
		// 评价项还没载入（或没有登录，不会载入）：没有可提交的
		if (orderEvaluteBarAdapter == null) {
			return;
		}

		this.showLoading();
		// The button stays disabled while the request runs, so repeated taps cannot send a second
		// review; the callback enables it again before finishing.
		buttonContent.setClickable(false);
		buttonContent.setEnabled(false);
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("orderId", orderId);
		// The map holds the order key and the adapter's items as they stand when the button is
		// tapped.
		paramMap.put("orderReviewModels",orderEvaluteBarAdapter.getReturnItems());
		new OrderService(getApplicationContext()).saveOrderReview(paramMap, new TaskCallBack<ReturnData>() {
			@Override
			public void callback(ReturnData t) {
				OrderEvaluteActivity.this.hideLoading();
				buttonContent.setClickable(true);
				buttonContent.setEnabled(true);
				tips(StringUtils.getTipsMsg(t, getResources().getString(R.string.evalute_msg_success), getResources().getString(R.string.evalute_msg_fail)));
				// The screen closes after either result; StringUtils.getTipsMsg picks the success
				// or failure text from the returned data.
				finish();
			}
		});
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {

	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// 检查用户信息，如不存在，则不进行查询
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) {
			showLoading();
			new OrderService(this, OrderViewModel.class).fetchOrderViewModel(orderId, "", new TaskCallBack<OrderViewModel>() {
				@Override
				public void callback(final OrderViewModel orderModel) {
					// A null model or a null detail list counts as a load failure, which shows a
					// tip and closes the screen.
					List<OrderDetailModel> orderListModels = orderModel != null ? orderModel.getOrderDetails() : null;
					OrderEvaluteActivity.this.hideLoading();
					if (orderListModels != null) {
						// 加载订单药品列表
						for (int i = 0; i < orderListModels.size(); i++) {
							OrderDetailModel orderDetailModel = orderListModels.get(i);
							orderDetailModel.setProjectShortName(orderModel.getProjectShortName());
							OrderEvaluteActivity.this.orderList.add(orderDetailModel);
						}
						bindOrders(orderList);

						// 加载评论列表
						List<OrderReviewModel> orderReviewModels = orderModel.getOrderReviewModels();

						// Each review is stamped with the order's id before it is handed to the
						// adapter.
						for (OrderReviewModel orderReviewModel : orderReviewModels) {
							orderReviewModel.setOrderId(orderModel.getOrderId());
						}
						// Setting this field is what lets doSubEvalute go past its null check and
						// submit.
						orderEvaluteBarAdapter = new OrderEvaluteBarAdapter(getApplicationContext(), orderReviewModels);
						evalute_list.setAdapter(orderEvaluteBarAdapter);
					} else {
						tips(getString(R.string.fail_data));
						finish();
					}
				}
			});
		}
	}

	/**
	 * 渲染订单
	 * 
	 * @param orders
	 */
	public void bindOrders(List<OrderDetailModel> orders) {
		// An empty medicine list only shows the no-more tip and attaches no adapter, while the
		// review list still loads afterwards.
		if (orders.isEmpty()) {
			tips(getResources().getString(R.string.tips_no_more));
		} else {
			orderMedicineAdapter = new OrderMedicineAdapter(getBaseContext(), orders, false);
			order_items_list.setAdapter(orderMedicineAdapter);
		}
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
