/*
 * Runs the first step of both sign-up and password reset: the user enters a phone number, asks the
 * server for a verification code, then submits that code for checking. The tag given at
 * construction picks the mode, which sets the title, the useFor value sent with both requests and
 * which fragment replaces this one afterwards. sendMessage and registFirst call PersonalService
 * asynchronously and change the view only in their callbacks. A successful send starts
 * MyCountTimer, which keeps the send button disabled and shows the seconds left until it ends.
 */
package com.jallebex.patient.personal.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.R;
import com.jallebex.patient.common.fragment.BaseFragment;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.tasks.TaskCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFirstFragment extends BaseFragment {
	// 授权取验证码类型
	private String useFor;
	// 发送验证码
	private TextView getcode;
	// 验证码需要的提示内容
	private String registe_validcode_redo, regist_reget;
	// 等待验证码获得进度条
	private View progressBar;

	/**
	 * Accepts exactly 11 digits with a leading 1: "13812345678" passes, while "1381234567" (10
	 * digits) or a number starting with any other digit fails.
	 */
	private String phone_regex = "^1\\d{10}$";

	private String mtag;

	public RegisterFirstFragment() {
	}

	/**
	 * Only the exact string "forget_password" selects password reset; any other tag selects
	 * registration. initUI and loadNext both read the tag, so it has to be set before the view is
	 * created.
	 */
	public RegisterFirstFragment(String tag) {
		mtag = tag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.register_first_layout, null);
		initUI(view);
		return view;
	}

	private void initUI(View main) {
		TextView title_text = (TextView) main.findViewById(R.id.title_text);
		// useFor becomes "1" for reset and "0" for registration, and is sent with both the code
		// request and the code check.
		if (mtag.equals("forget_password")) {
			title_text.setText(getString(R.string.forgete_pwd));
			useFor = "1";
		} else {
			title_text.setText(getString(R.string.regist_txt_short));
			useFor = "0";
		}

		// The timer reads these cached strings and reloads them itself if they are empty.
		regist_reget = getResources().getString(R.string.regist_reget);
		registe_validcode_redo = getResources().getString(
				R.string.registe_validcode_redo);

		// 手机号码
		final EditText phonEditText = (EditText) main
				.findViewById(R.id.usermobile);
		phonEditText.requestFocus();

		progressBar = main.findViewById(R.id.send_loding);
		// 发送验证码按钮点击事件
		getcode = (TextView) main.findViewById(R.id.getcode);
		getcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(phonEditText.getText().toString());
			}
		});

		// 接收验证码的输入框
		final EditText codeEditText = (EditText) main.findViewById(R.id.code);
		// 验证码确定并进行下一步
		View next = main.findViewById(R.id.next_step_controller);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = phonEditText.getText().toString();
				String code = codeEditText.getText().toString();
				nextRoad(phone, code);
			}
		});
	}

	// 发送验证码信息
	public void sendMessage(String phone) {
		// An empty or non-matching number only shows the input hint and sends nothing.
		if (phone != null && !phone.isEmpty() && phone.matches(phone_regex)) {			
			progressBar.setVisibility(View.VISIBLE);
			// The button stays unclickable while the request is in flight, so a second tap cannot
			// send another code. The callback re-enables it, and on success the timer disables it
			// again for the countdown.
			getcode.setClickable(false);
			new PersonalService(getContext()).getVerifyCodes(phone, useFor,
					new TaskCallBack<ReturnData>() {
						@Override
						public void callback(ReturnData returnData) {
							progressBar.setVisibility(View.GONE);
							getcode.setClickable(true);
							if (returnData != null && returnData.isOk()) {
								tips(getString(R.string.registe_validcode_send));
								// 等待验证码获取
								MyCountTimer timer = new MyCountTimer(60000,
										1000);
								timer.start();// 倒计时开始
							} else if (returnData != null
									&& returnData.getMsg() != null) {
								tips(returnData.getMsg());
							} else {
								tips(getString(R.string.registe_validcode_fail));
							}
						}
					});
		} else {
			tips(getString(R.string.input_moblie));
		}
	}

	// 下一步响应事件
	public void nextRoad(String phone, String code) {
		// Only emptiness is checked here; whether the code is right is decided by checkVerifyCodes
		// on the server.
		if (phone == null || phone.isEmpty())
			tips(getString(R.string.registe_hint_mobile));
		else if (code == null || code.isEmpty())
			tips(getString(R.string.registe_hint_validcode));
		else {
			registFirst(phone, useFor, code);
		}
	}

	private void registFirst(final String phone, final String useFor,
			String code) {
		showLoading();
		new PersonalService(getContext()).checkVerifyCodes(phone, useFor, code,
				new TaskCallBack<ReturnData>() {
					@Override
					public void callback(ReturnData returnData) {
						hideLoading();
						if (returnData != null && returnData.isOk()) {
							// displayName stays empty when data is null, lacks the key or fails to
							// parse, since the exception is caught. An empty name keeps the next
							// registration step out of its activation mode.
							String displayName = "";
							if (returnData.getData() != null) {
								try {
									JSONObject resultJson = new JSONObject(
											returnData.getData());
									displayName = resultJson
											.getString("displayName");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							loadNext(phone, useFor, displayName);
						} else if (returnData != null) {
							tips(returnData.getMsg());
						}
					}
				});

	}

	/**
	 * Reset mode passes phone and useFor through the constructor; registration mode passes them in
	 * a bundle whose keys RegisterSecondFragment.onCreateView reads. Both add a back stack entry
	 * so Back returns to this step.
	 */
	public void loadNext(String phone, String useFor, String displayName) {
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if (mtag.equals("forget_password")) {
			ForgetPasswordFragment forgetFragment = new ForgetPasswordFragment(phone, useFor);
			ft.replace(R.id.register_content, forgetFragment,
					"ForgetPasswordFragment");
			ft.addToBackStack("ForgetPasswordFragment");
			ft.commit();
		} else {
			RegisterSecondFragment secondFragment = new RegisterSecondFragment();
			Bundle bundle = new Bundle();
			bundle.putString("phone", phone);
			bundle.putString("useFor", useFor);
			bundle.putString("displayName", displayName);
			secondFragment.setArguments(bundle);
			ft.replace(R.id.register_content, secondFragment, "second");
			ft.addToBackStack("second");
			ft.commit();
		}
	}

	/**
	 * 自定义计时器
	 * 
	 */
	public class MyCountTimer extends CountDownTimer {
		/**
		 * Only the normal colours are applied, restored in onFinish when the countdown ends.
		 */
		private int normalColor = getResources().getColor(
				R.color.message_textbg);
		private int normaltextbg = getResources().getColor(R.color.color_orange);

		private int timingCorlor = getResources().getColor(
				R.color.message_ortextbg);
		private int timingtextbg = getResources().getColor(
				R.color.tab_accent_color);

		public MyCountTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			getcode.setBackgroundColor(normaltextbg);
			getcode.setTextColor(normalColor);
			getcode.setClickable(true);
			if (StringUtils.isEmpty(registe_validcode_redo)) {
				registe_validcode_redo = getResources().getString(
						R.string.registe_validcode_redo);
			}
			getcode.setText(registe_validcode_redo);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Clickable is cleared on every tick so the button stays disabled for the whole
			// countdown.
			getcode.setClickable(false);
			if (StringUtils.isEmpty(regist_reget)) {
				regist_reget = getResources()
						.getString(R.string.regist_reget);
			}
			// The text is the whole seconds left followed by the suffix, so 42000 ms gives "42"
			// plus regist_reget. The span then paints the first two characters white, which for
			// counts of 10 or more are the digits.
			getcode.setText(millisUntilFinished / 1000 + regist_reget);
			Spannable span = new SpannableString(getcode.getText().toString());
			span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 2,
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			getcode.setText(span);
		}
	}
}
