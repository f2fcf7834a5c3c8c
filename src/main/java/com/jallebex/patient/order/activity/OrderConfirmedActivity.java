/*
 * After an order is confirmed, reads the point amount from the launching Intent and shows it, then
 * offers two exits: check_point opens the point list and closes this screen, and check_order just
 * closes it.
 */
package com.jallebex.patient.order.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.point.activity.PointListActivity;

import java.math.BigDecimal;

/**
 * <p>
 * Title: OrderConfirmedActivity.java
 * </p>
 * <p>
 * Description: 确认订单成功
 * </p>
 */
public class OrderConfirmedActivity extends BaseActivity{
	
	private TextView point_amount;
	private TextView check_point;
	private TextView check_order;
	String pointAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_confirme_sucess_layout);
		// The "pointamount" extra must be a decimal string, because new BigDecimal throws on null
		// or non-numeric text; toString keeps the given scale, so "12.50" shows as "12.50".
		pointAmount=getIntent().getStringExtra("pointamount");
		point_amount=(TextView)findViewById(R.id.point_amount);
		check_point=(TextView)findViewById(R.id.check_point);
		check_order=(TextView)findViewById(R.id.check_order);
		point_amount.setText(new BigDecimal(pointAmount).toString());
		bendEvent();
	}
	
	public void bendEvent(){
		check_point.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0){
				Intent intent = new Intent();
				intent.setClass(OrderConfirmedActivity.this.getBaseContext(), PointListActivity.class);
				// The point list receives an empty status string and is started with
				// FLAG_ACTIVITY_NEW_TASK before this screen finishes.
				intent.putExtra("status", String.valueOf(""));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				OrderConfirmedActivity.this.finish();
			}
		});
		check_order.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0){
				finish();
			}
		});
	}
}
