/*
 * Binds a membership card number to the current user. The number is either typed into a
 * DivisionEditText or filled in from a scan done by CaptureActivity. Submitting removes spaces and
 * sends the number through PersonalService.bindUserCode. On an "ok" status, the number is stored
 * on the in-memory User and the screen closes.
 */
package com.jallebex.patient.personal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.personal.ui.DivisionEditText;
import com.jallebex.patient.tasks.TaskCallBack;

public class InsiderActivity extends BaseActivity {
	private TextView sub_btn;
	private ImageView img;
	/**
	 * Request code that onActivityResult uses to recognise the result coming back from the
	 * scanner.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 1;
	private String vip_no;
	private DivisionEditText no_edit;
	private ImageView edit_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_insider_layout);
		no_edit = (DivisionEditText) findViewById(R.id.vip_no);
		edit_btn = (ImageView) findViewById(R.id.edit_btn);
		sub_btn = (TextView) findViewById(R.id.sub_btn);
		img = (ImageView) findViewById(R.id.code_img);
		init();
	}

	public void init() {
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InsiderActivity.this, CaptureActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			}
		});
		sub_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vip_no = no_edit.getText().toString();
				// An empty field shows a tip and sends nothing. Input made only of spaces passes
				// this check and is sent after the spaces are removed.
				if (vip_no == null || "".equals(vip_no)) {
					tips("会员卡号不能为空!");
				} else {
					sendData(vip_no);
				}
			}
		});
	}

	public void sendData(final String userCode) {
		final User user = GlobalEnvironment.getEnv().getUser_2();
		showLoading();
		// Spaces are removed before sending, so "1234 5678" is sent as "12345678". The User
		// object, however, later stores the original userCode with the spaces still in it.
		String user_code = userCode.replace(" ", "");

		new PersonalService(getApplicationContext()).bindUserCode(user_code, new TaskCallBack<ReturnData>() {

			@Override
			public void callback(ReturnData returnData) {
				hideLoading();
				// If the response is null, the loading indicator is hidden, no message appears,
				// and the screen stays open. A non-ok response shows the server's message.
				if (returnData != null && "ok".equals(returnData.getStatus())) {
					tips("成功绑定会员卡!");
					user.setUserCode(userCode);
					finish();
				} else if (returnData != null) {
					tips(returnData.getMsg());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			// The field is filled only when the scanner returns an Intent with a non-null "result"
			// extra. resultCode is not checked, and a scan that returns no data leaves the field
			// unchanged.
			if (data != null) {
				String result = data.getStringExtra("result");

				if (result != null) {
					no_edit.setText(result);
				}
			}
			break;
		default:
			break;
		}
	}

}
