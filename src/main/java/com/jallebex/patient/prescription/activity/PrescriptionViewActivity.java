/*
 * Shows one prescription application, chosen by the "appId" extra: patient and check details, the
 * prescription images in a pager, the medicine lines, and the delivery progress of the linked
 * order. loadData fetches the detail; once an order id is known, it fetches that order separately
 * and draws its progress with rendGoodsState. Depending on the check and confirmation status, the
 * screen offers a button to confirm the order or one to view it. Opening confirmation sets
 * confirming, so onResume reloads everything on return. Both fetches are asynchronous, and each
 * fills its own views when it answers.
 */
package com.jallebex.patient.prescription.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.viewpagerindicator.CirclePageIndicator;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.order.activity.OrderConfirmActivity;
import com.jallebex.patient.order.activity.OrderDetailViewActivity;
import com.jallebex.patient.order.adapter.OrderMedicineAdapter;
import com.jallebex.patient.order.data.OrderService;
import com.jallebex.patient.order.model.OrderDetailModel;
import com.jallebex.patient.order.model.OrderTabCode;
import com.jallebex.patient.order.model.OrderViewModel;
import com.jallebex.patient.order.model.ProcessStepsModel;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.prescription.adapter.PrescriptionImgAdapter;
import com.jallebex.patient.prescription.data.PrescriptionService;
import com.jallebex.patient.prescription.model.ImageModel;
import com.jallebex.patient.prescription.model.PrsAppModel;
import com.jallebex.patient.prescription.model.PrsCheckStatus;
import com.jallebex.patient.prescription.model.PrsDetailAppModel;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.ExpandableHeightListView;

import java.util.List;

public class PrescriptionViewActivity extends BaseActivity {

	private OrderMedicineAdapter orderMedicineAdapter;
	private ViewPager recipe_img;
	private CirclePageIndicator recipe_indicator;
	private TextView patient_name;
	private TextView patient_sex;
	private TextView recipe_time;
	private TextView hosptial_name;
	private TextView department_name;
	private TextView doctor_name;
	private TextView diagnosis_result;
	private TextView examine_dortor;
	private TextView id_card_num;
	private TextView examine_time;
	private TextView examine_result;
	private TextView order_id_txt;
	private TextView view_order;
	private ExpandableHeightListView order_items_list;
	private LayoutInflater mInflater;
	private LinearLayout send_process_content;
	private String appId;
	/**
	 * Set on each load from the prescription or from the passed order, and used to fetch the
	 * order's progress steps.
	 */
	private String orderId;
	private String orderNo;
	/**
	 * Order handed in by the caller; its id is used only when the fetched detail has no
	 * PrsAppModel.
	 */
	private OrderViewModel orderViewModel;
	private TextView check_order;
	/**
	 * Caller tag, defaulting to ""; the value "order" hides both order buttons after every load.
	 */
	private String from;
	/** Set when this screen opens the order confirmation, so that coming back reloads it. */
	private boolean confirming;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Null is passed instead of the saved state, so nothing is restored and the screen always
		// rebuilds from its intent extras.
		super.onCreate(null);
		setContentView(R.layout.prescription_detail_layout);
		
		mInflater = getLayoutInflater();
		
		Bundle bundle = this.getIntent().getExtras();

		// Without extras, appId stays null and is passed to the detail fetch as it is.
		if (bundle != null) {
			appId = bundle.getString("appId");
			from = bundle.getString("from","");
			Object obj=bundle.get("orderViewModel");
			if(obj!=null){
				orderViewModel=(OrderViewModel)obj;
			}
			
			Log.i("appId = ", appId);
		}
		
		initUi();
		loadData();
	}

	/**
	 * Looks up every view once; this must happen before loadData, because the fetch callbacks
	 * write straight into these fields.
	 */
	private void initUi() {
		send_process_content = castFromContentView(
				R.id.send_process_content, LinearLayout.class);

		recipe_img = castFromContentView(R.id.recipe_img, ViewPager.class);

		recipe_indicator = castFromContentView(R.id.recipe_indicator,
				CirclePageIndicator.class);
		
		order_items_list = castFromContentView(
				R.id.prescription_items_list,
				ExpandableHeightListView.class);

		order_id_txt = (TextView) findViewById(R.id.order_id_txt);
		
		view_order = (TextView) findViewById(R.id.view_order);
		check_order = (TextView) findViewById(R.id.check_order);

		patient_name = (TextView) findViewById(R.id.patient_name);

		patient_sex = (TextView) findViewById(R.id.patient_sex);

		recipe_time = (TextView) findViewById(R.id.recipe_time);

		hosptial_name = (TextView) findViewById(R.id.hosptial_name);

		department_name = (TextView) findViewById(R.id.department_name);

		doctor_name = (TextView) findViewById(R.id.doctor_name);

		diagnosis_result = (TextView) findViewById(R.id.diagnosis_result);

		examine_dortor = (TextView) findViewById(R.id.examine_dortor);

		id_card_num = (TextView) findViewById(R.id.id_card_num);

		examine_time = (TextView) findViewById(R.id.examine_time);

		examine_result = (TextView) findViewById(R.id.examine_result);

	}

	/**
	 * Draws the order progress bar. The cancelled status (STATUS_40) uses a layout with three
	 * steps, so the fourth-step views stay null and step 4 is skipped for it. Entry i of the list
	 * fills slot i; an entry whose flag is "1" gets orange text, its highlighted icon and, from
	 * step 2 on, the connector before it. Example: flags "1","1","0","0" light steps 1 and 2 and
	 * only the first connector. Entries past the fourth are ignored.
	 */
	private void rendGoodsState(String appOrderStatusCode,
			List<ProcessStepsModel> processSteps) {
		View goodsView;

		TextView order_state_time4 = null;
		ImageView order_state4 = null;
		ImageView step3 = null;

		// Clearing first keeps repeated loads from stacking progress views on top of each other.
		send_process_content.removeAllViews();
		if (appOrderStatusCode.equals(OrderTabCode.STATUS_40.getCode())) {
			goodsView = mInflater.inflate(R.layout.order_goods_cancle_layout,
					null);
		} else {
			goodsView = mInflater.inflate(R.layout.order_goods_state_layout,
					null);
			order_state_time4 = (TextView) goodsView
					.findViewById(R.id.order_state_time4);
			order_state4 = (ImageView) goodsView
					.findViewById(R.id.order_state4);
			step3 = (ImageView) goodsView.findViewById(R.id.step3);
		}

		TextView order_state_time1 = (TextView) goodsView
				.findViewById(R.id.order_state_time1);
		TextView order_state_time2 = (TextView) goodsView
				.findViewById(R.id.order_state_time2);
		TextView order_state_time3 = (TextView) goodsView
				.findViewById(R.id.order_state_time3);

		ImageView order_state1 = (ImageView) goodsView
				.findViewById(R.id.order_state1);
		ImageView order_state2 = (ImageView) goodsView
				.findViewById(R.id.order_state2);
		ImageView order_state3 = (ImageView) goodsView
				.findViewById(R.id.order_state3);

		ImageView step1 = (ImageView) goodsView.findViewById(R.id.step1);
		ImageView step2 = (ImageView) goodsView.findViewById(R.id.step2);

		for (int i = 1; i <= processSteps.size(); i++) {
			ProcessStepsModel psm = processSteps.get(i - 1);

			// Any flag other than "1", null included, counts as a step not yet reached.
			boolean flag = "1".equals(psm.getFlag()) ? true : false;

			switch (i) {
			case 1:
				order_state_time1.setText(getTimeformat(psm));
				if (flag) {
					order_state_time1
							.setTextColor(getResources().getColor(R.color.orange));

					order_state1.setImageDrawable(getResources().getDrawable(
							R.drawable.step1));

				}
				break;

			case 2:
				order_state_time2.setText(getTimeformat(psm));
				if (flag) {
					// A reached second step named "p03" shows the refusal text instead of its name
					// and time.
					if (psm.getStepName().equals("p03")) {
						order_state_time2
								.setText(getString(R.string.refuse_recipe));
					} else {
						order_state_time2.setText(getTimeformat(psm));
					}

					order_state_time2
							.setTextColor(getResources().getColor(R.color.orange));

					order_state2.setImageDrawable(getResources().getDrawable(
							R.drawable.step2));
					step1.setBackgroundResource(R.drawable.to);
				}
				break;

			case 3:
				order_state_time3.setText(getTimeformat(psm));
				if (flag) {
					order_state_time3
							.setTextColor(getResources().getColor(R.color.orange));
					order_state3.setImageDrawable(getResources().getDrawable(
							R.drawable.step3));
					step2.setBackgroundResource(R.drawable.to);
				}
				break;

			case 4:
				// Guarded because the cancelled layout has no fourth-step views, and their
				// variables are still null.
				if (!appOrderStatusCode.equals(OrderTabCode.STATUS_40
						.getCode())) {

					order_state_time4.setText(getTimeformat(psm));
					if (flag) {
						order_state_time4.setTextColor(getResources().getColor(
								R.color.orange));

						order_state4.setImageDrawable(getResources()
								.getDrawable(R.drawable.step4));
						step3.setBackgroundResource(R.drawable.to);
					}

				}
				break;
			}

		}

		send_process_content.removeAllViews();
		send_process_content.addView(goodsView);
	}

	/**
	 * Does nothing unless GlobalEnvironment holds a user. The loading indicator is hidden as soon
	 * as the detail answers, before the order fetch finishes, and a null detail leaves the screen
	 * as it was.
	 */
	private void loadData() {
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) {
			showLoading();
			PrescriptionService prescriptionService = new PrescriptionService(this,
					PrsDetailAppModel.class);

			prescriptionService.viewPrescriptionAppDeail(appId,
					new TaskCallBack<PrsDetailAppModel>() {

						@SuppressLint({ "ResourceAsColor", "NewApi" })
						@Override
						public void callback(PrsDetailAppModel detailAppModel) {
							hideLoading();
							if (detailAppModel != null) {
								final PrsAppModel prsAppModel = detailAppModel
										.getPrsAppModel();
								
								// The medicine lines are shown even when the detail carries no
								// PrsAppModel.
								List<OrderDetailModel> prsDetail = detailAppModel.getOrderDetails();								
								if (prsAppModel != null) {
									orderId = prsAppModel.getOrderId();
									order_id_txt
											.setText(getString(R.string.prescription_code)
													+ prsAppModel
															.getPrescripNo());
								}
								else{
									// With no prescription model, the order passed in by the
									// caller supplies the id for the progress fetch.
									if(orderViewModel!=null){
										orderId = orderViewModel.getOrderId();
									}
								}

								Log.i("TAG", "prsAppModel = " + prsAppModel);

								// The order fetch runs on its own: its answer only sets orderNo
								// and redraws the progress, so the rest of the screen does not
								// wait for it.
								if (orderId != null) {
									OrderService orderService = new OrderService(
											getApplicationContext(),
											OrderViewModel.class);

									orderService
											.fetchOrderViewModel(
													orderId,
													"",
													new TaskCallBack<OrderViewModel>() {

														@Override
														public void callback(
																OrderViewModel orderViewModel) {

															if (orderViewModel != null) {
																orderNo = orderViewModel
																		.getOrderNo();
																rendGoodsState(
																		orderViewModel
																				.getAppOrderStatusCode(),
																		orderViewModel
																				.getProcessStepsModels());
															}

														}
													});
								}

								// Checked with isOrderConfirm "0" shows the confirm button;
								// isOrderConfirm "1" shows the view button; any other combination
								// leaves both buttons as they were.
								if (prsAppModel != null) {
									//已审核
									if (prsAppModel.getCheckStatus().equals(PrsCheckStatus.STATUS_CHECKED.getCode())
											&&prsAppModel.getIsOrderConfirm().equals("0")) 
									{
										check_order.setVisibility(View.VISIBLE);
										view_order.setVisibility(View.GONE);
										check_order.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												
												Intent intent=new Intent();
												intent.setClass(PrescriptionViewActivity.this, OrderConfirmActivity.class);
												intent.putExtra("orderId",prsAppModel.getOrderId());
												// The activity is started through the application
												// context, and starting from outside an activity
												// context requires FLAG_ACTIVITY_NEW_TASK.
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												// Set before starting, so that the next onResume
												// reloads the detail and the order state.
												confirming = true;
												getApplicationContext().startActivity(intent);
											}
										});
									}
									else if(prsAppModel.getIsOrderConfirm().equals("1")){
										check_order.setVisibility(View.GONE);
										view_order.setVisibility(View.VISIBLE);
										view_order.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												Intent intent=new Intent();
												intent.setClass(PrescriptionViewActivity.this, OrderDetailViewActivity.class);
												intent.putExtra("orderId",prsAppModel.getOrderId());
												intent.putExtra("from","prescription");
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												getApplicationContext().startActivity(intent);
											}
										});
										
									}

									renderInfo(prsAppModel);
									renderImg(prsAppModel.getImageModels());
								}
								// The adapter is rebuilt on every load from the detail's order
								// lines, so a reload replaces the list rather than adding to it.
								orderMedicineAdapter = new OrderMedicineAdapter(
										getBaseContext(), prsDetail, false);
								order_items_list.setAdapter(orderMedicineAdapter);
								
								// Runs after the button choice above, so it overrides it when the
								// screen was opened from an order.
								if("order".equals(from)){
									view_order.setVisibility(View.GONE);
									check_order.setVisibility(View.GONE);
								}

							}

						}

					});

		}
	}

	/**
	 * The adapter has to be set on the pager before setViewPager, because the indicator needs the
	 * pager to already have an adapter to count its pages.
	 */
	private void renderImg(List<ImageModel> imgList) {

		PrescriptionImgAdapter prescriptionImgAdapter = new PrescriptionImgAdapter(
				imgList, recipe_img, this.getInflater(), this.getResources());
		recipe_img.setAdapter(prescriptionImgAdapter);

		recipe_indicator.setViewPager(recipe_img);

		recipe_indicator.setFillColor(Color.rgb(0, 121, 201));

	}

	private void renderInfo(PrsAppModel prsAppModel) {
		patient_name.setText(prsAppModel.getPatientName());
		patient_sex.setText(getString(R.string.patient_sex)
				+ prsAppModel.getSex());
		// Shows only the date part of the check time, while examine_time below shows the full
		// value.
		recipe_time.setText(getSimpleDate(prsAppModel.getCheckTime()));
		hosptial_name.setText(prsAppModel.getHospitalName());
		department_name.setText(prsAppModel.getDepartment());
		doctor_name.setText(prsAppModel.getDoctorName());
		diagnosis_result.setText(prsAppModel.getDiagnoseResult());
		examine_dortor.setText(prsAppModel.getPharmacistName());
		id_card_num.setText(prsAppModel.getCertificateNo());
		examine_time.setText(prsAppModel.getCheckTime());
		examine_result.setText(prsAppModel.getCheckDesc());

	}

	/**
	 * Returns the text before the first space; for example "day time" gives "day". Null or empty
	 * input gives "".
	 */
	private String getSimpleDate(String dateStr) {
		if (!StringUtils.isEmpty(dateStr)) {
			int i = dateStr.indexOf(" ");
			return dateStr.substring(0, i);
		}
		return "";
	}

	/**
	 * Puts the step name and its time on two lines of one text view.
	 */
	private String getTimeformat(ProcessStepsModel psm) {
		return psm.getStepName() + "\n" + psm.getProcessTime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
    	StatService.onResume( this );
    	
       	// Data is reloaded when the screen comes back from the order confirmation it opened; by then
       	// the running task's top activity is this screen again, not OrderConfirmActivity.
       	ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
       	// Takes the class name of the top activity in the first running task that ActivityManager
       	// reports.
       	ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
    	String name=cn.getClassName();
   		// Reloads when this screen opened the confirmation or when the reported top activity is
   		// OrderConfirmActivity. The flag is cleared so that an ordinary later resume does not
   		// fetch again.
   		if(confirming || name.equals(OrderConfirmActivity.class.getName())){
   			confirming = false;
   			this.loadData();
   		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause( this );
	}
}
