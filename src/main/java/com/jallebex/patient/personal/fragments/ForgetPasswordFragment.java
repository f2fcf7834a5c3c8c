/*
 * Lets a user set a new password for the phone number given to the constructor, then signs them in
 * with it straight away. The done button validates the two fields, forgetPassword sends the
 * change, and on success login authenticates with the same phone and password. After the login
 * attempt, successful or not, a close.login.listener broadcast goes out and the hosting activity
 * finishes.
 */
package com.jallebex.patient.personal.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.fragment.BaseFragment;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.data.LoginDataService;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.personal.model.UserData;
import com.jallebex.patient.tasks.TaskCallBack;

public class ForgetPasswordFragment extends BaseFragment{

	private String useFor;
	private String mphone;
	
	/**
	 * mphone is the account that both the password change and the follow-up login act on.
	 */
	public ForgetPasswordFragment(String phone , String useFor){
		
		 this.mphone=  phone;
		 this.useFor = useFor;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.set_forget_password, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final TextView or_pass = (TextView)view.findViewById(R.id.change_password);
		final TextView fim_pass = (TextView)view.findViewById(R.id.password_confirm);
		TextView forget_done = (TextView)view.findViewById(R.id.forget_done);
		forget_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ps_or = or_pass.getText().toString();
				String ps_fim = fim_pass.getText().toString();
					// The checks stop at the first failure: empty, shorter than 6 characters
					// ("abc12" fails), empty confirmation, then a mismatch.
					if (ps_or.isEmpty()) {
						tips(getString(R.string.forgeetpass_input));
					} else if (ps_or.length()<6) {
						tips(getString(R.string.forgeetpass_length));
					} else if (ps_fim.isEmpty()) {
						tips(getString(R.string.forgeetpass_confirm));
					} else if (!ps_or.equals(ps_fim)) {
						tips(getString(R.string.forgeetpass_notsame));
					} else {
							forgetPassword(ps_or);

					}
				}

		});

	}

	/**
	 * Broadcasts the close.login.listener action to any receiver registered for it.
	 */
	private void sendBorcontClose() {
		// 发送广播
		Intent intent = new Intent();
		intent.setAction("close.login.listener");
		getActivity().sendBroadcast(intent);
	}

	//更改密码
	private void forgetPassword(final String password) {
		showLoading();
		new PersonalService(getContext()).forgetPasswordChange(mphone, password , new TaskCallBack<ReturnData>() {
			@Override
			public void callback(ReturnData t) {
				hideLoading();
				// getString and getActivity need the fragment attached, so a callback that arrives
				// after the user has left does nothing.
				if (!isAdded()) {
					return; // 已离开本界面
				}
				if (t!=null && t.isOk()) {
					tips(getString(R.string.pwd_alert_success));
					login(mphone,password);
				} else {
					if (t != null && t.getMsg() != null) {
						tips(t.getMsg());
					} else {
						tips(getString(R.string.pwd_alert_fail));
					}
				}
			}
		});
	}

	private void login(final String mobiel,final String password) {
		showLoading();
		new LoginDataService(getActivity()).login(mobiel, password, new TaskCallBack<UserData>() {
			@Override
			public void callback(UserData t) {
				hideLoading();
				if (!isAdded()) {
					return; // 已离开本界面
				}
				// A failed login still falls through to the broadcast and finish below.
				if (t == null || !t.isOk()) {
					tips(getString(R.string.login_fail));
				} else {
					User user = t.getUser();
					SharedPreferences.Editor sp = getContext()
							.getSharedPreferences("Login", Context.MODE_PRIVATE)
							.edit();
					sp.putBoolean("is_save", true);
					sp.putString("username", mobiel);
					// Only the phone is kept in preferences; the password is kept only in the
					// in-memory User set on GlobalEnvironment.
					sp.putString("password", ""); // 密码不以明文保存
					sp.commit();
					user.setPassword(password);
					GlobalEnvironment.getEnv().setUser(user);

					LoginDataService.registerDevice(user.getToken(), GlobalEnvironment.getAppContext());

				}

				sendBorcontClose();
				getActivity().finish();

			}
		});
	}
}
