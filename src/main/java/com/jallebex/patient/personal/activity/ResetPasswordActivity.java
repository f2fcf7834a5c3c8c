/*
 * Lets a logged-in user change their password. The submit button uses a LoginEvent that declares
 * it needs login and calls submit(). submit() checks the user again, validates the three fields in
 * order, and sends the old and new passwords with the user's token through PersonalService. Each
 * field clears itself when it gains focus.
 */
package com.jallebex.patient.personal.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;

public class ResetPasswordActivity extends BaseActivity {
	private EditText orginalPwdTxt;
	private EditText newPwdTxt;
	private EditText confirmPwdTxt;
	private RelativeLayout submit;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_resetpwd_layout);
		orginalPwdTxt = (EditText) findViewById(R.id.orginal_password);
		newPwdTxt = (EditText) findViewById(R.id.new_password);
		confirmPwdTxt = (EditText) findViewById(R.id.confirm_password);
		submit = (RelativeLayout) findViewById(R.id.submit);
		submit.setOnClickListener(new LoginEvent() {
			public boolean needLogin() {
				return true;
			}
			public void eventClick(View v) {
				ResetPasswordActivity.this.submit();
			}
		});
		cleanEdit();
	}

	private void submit() {
		User user = GlobalEnvironment.getEnv().getUser_2();
		// Checks again here as well as through needLogin, because the user is needed for its
		// token.
		if (user == null) {
			tips(getResources().getString(R.string.login_hint));
			return;
		}
		String oldPwdString = nullFilterValue(orginalPwdTxt.getText().toString());
		String newPwdString = nullFilterValue(newPwdTxt.getText().toString());
		String confirmString = nullFilterValue(confirmPwdTxt.getText().toString());
		// The checks run in order and only the first failure shows a tip: old empty, new empty,
		// new shorter than 6, confirm mismatch, new equal to old. Example: new "abc" with confirm
		// "abd" reports the length rule, not the mismatch.
		if ("".equals(oldPwdString)) {
			tips(getResources().getString(R.string.pwd_alert_ord));
		} else if ("".equals(newPwdString)) {
			tips(getResources().getString(R.string.pwd_alert_new));
		} else if (newPwdString.length() < 6) {
			tips(getResources().getString(R.string.pwd_alert_input2));
		} else if (!newPwdString.equals(confirmString)) {
			tips(getResources().getString(R.string.pwd_alert_input3));
		} else if (oldPwdString.equals(newPwdString)) {
			tips(getResources().getString(R.string.pwd_alert_input4));
		} else {
			showLoading();
			// Disabled until the callback runs, so a second tap cannot send a duplicate request.
			submit.setEnabled(false);
			new PersonalService(getApplicationContext()).settingPassword(oldPwdString, newPwdString, user.getToken(), new TaskCallBack<ReturnData>() {
				public void callback(ReturnData result) {
					hideLoading();
					submit.setEnabled(true);
					// Any non-ok result shows the fixed wrong-password tip, not the server's
					// message.
					if (result != null) {
						if (result.isOk()) {
							tips(getResources().getString(R.string.pwd_alert_success));
							finish();
						} else {
							tips(getResources().getString(R.string.pwd_alert_wrong));
						}
					} else {
						tips(result == null ? getResources().getString(R.string.pwd_alert_fail): result.getMsg());
					}
				}
			});
		}
	}
	/**
	 * Clearing on focus means that going back to any field wipes what was typed there, so the user
	 * must enter it again.
	 */
	public void cleanEdit(){
		orginalPwdTxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) { 
				if(hasFocus){
					orginalPwdTxt.setText("");
				}
			}
		});
		newPwdTxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) { 
				if(hasFocus){ 
					newPwdTxt.setText("");
				}
			}
		});
		confirmPwdTxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus) { 
				if(hasFocus){
					confirmPwdTxt.setText("");
				}
			}
		});
	}
}
