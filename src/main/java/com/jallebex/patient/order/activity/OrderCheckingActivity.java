/*
 * Shows a static screen from prescription_exmaine_photo_layout and closes it when the user taps
 * the examine_ing_layout area or uses the base class back action; it loads no data and returns no
 * result.
 */
package com.jallebex.patient.order.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;

/**
 * <p>
 * Title: OrderCheckingActivity.java
 * </p>
 * <p>
 * Description: 审方中
 * </p>
 */
public class OrderCheckingActivity extends BaseActivity {
	private RelativeLayout examine_ing_layout;

	/*
	 * (non-Javadoc)
	 * @see com.jallebex.patient.common.activity.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class receives null instead of the saved bundle, so it always starts as on a
		// first launch.
		super.onCreate(null);
		
		setContentView(R.layout.prescription_exmaine_photo_layout);
		
		examine_ing_layout = (RelativeLayout) findViewById(R.id.examine_ing_layout);
		examine_ing_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				finish();
			}
		});
	
	}

	@Override
	public void backHistory(View v) {

		finish();
	}

}
