/*
 * Lets the user redeem a coupon code and share a promotional web page through WeChat or through an
 * SMS draft. onCreate attaches a filter to the code field that drops any character not found in a
 * resource string, then wires three share buttons and the exchange button. It sets up the WeChat
 * API before any share click can use it, and it fetches the user's invitation code into a local
 * User. Redeeming sends the code through PersonalService and closes the screen on success. Page
 * resume and pause are reported to the statistics service.
 */
package com.jallebex.patient.personal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCuponesConvertActivity extends BaseActivity {

	private IWXAPI wxApi;
	/**
	 * Receives the invitation code fetched by loadData; the code shown here only writes to it.
	 */
	private User usernew = new User();
	private RelativeLayout exchange_btn;
	private EditText convert_cupon_code;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_coupons_convert_layout);
		convert_cupon_code = (EditText) this.findViewById(R.id.convert_cupon_code);
		convert_cupon_code.addTextChangedListener(new TextWatcher() {
			// Holds the field's text from just before each edit, so afterTextChanged can tell
			// whether anything changed.
			String tmp = "";
			String digits = getString(R.string.register_name_digits);

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				tmp = s.toString();
			}
			@Override
			public void afterTextChanged(Editable s) {
				String str = s.toString(); 
				// The comparison ends the re-entry that setText causes: each setText runs this
				// watcher again, and the chain stops once the text is rewritten unchanged.
				// Example: the field holds "1" and the user types "a". The text is filtered to "1"
				// and set; the nested pass recorded "1a", so it filters and sets "1" again; the
				// next pass sees "1" on both sides and stops.
				if (!str.equals(tmp)) {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < str.length(); i++) {
						if (digits.indexOf(str.charAt(i)) >= 0) {
							sb.append(str.charAt(i));
						}
					}
					tmp = sb.toString();
					convert_cupon_code.setText(tmp);
					// Moves the cursor to the end, after setText has replaced the whole text.
					convert_cupon_code.setSelection(convert_cupon_code.length());
				}
			}
		});
		RelativeLayout share_wx = (RelativeLayout) this.findViewById(R.id.share_wx);
		RelativeLayout share_wx_friend = (RelativeLayout) this.findViewById(R.id.share_wx_friend);
		RelativeLayout share_msg = (RelativeLayout) this.findViewById(R.id.share_msg);
		
		// Must run before the share listeners below, because they call wxApi.
		initWx();
		loadData();
		share_wx.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				checkWx();
				// In wechatShare, flag 0 selects the chat-session scene and any other value
				// selects the timeline.
				wechatShare(0);
			}
		});
		share_wx_friend.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				checkWx();
				wechatShare(1);
			}
		});
		share_msg.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				sendSMS(getString(R.string.coupones_wx_description)
						+ "," + getString(R.string.coupones_wx_weburl));
			}
		});
		exchange_btn = (RelativeLayout) this.findViewById(R.id.exchange_btn);
		exchange_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String code = convert_cupon_code.getText().toString();
				// Only an empty field is rejected here; the set of allowed characters is enforced
				// by the watcher above.
				if (code.isEmpty()) {
					tips(getString(R.string.invitecode_input));
				} else {
					confirm(code);
				}
			}
		});
	}

	/**
	 * Keeps the invitation code from the last element of the returned JSON array. A null response
	 * or any parse error leaves usernew unchanged.
	 */
	private void loadData() {
		new PersonalService(getApplicationContext()).getVerifyInvitation(new TaskCallBack<String>() {
			public void callback(String response) {
				if (response != null) {
					try {
						JSONArray array = new JSONArray(response);
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							usernew.setInvite_code(obj.getString("invitationCode"));
						}
					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * 检查是否安装了微信
	 */
	public void checkWx() {
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(getApplicationContext(), getString(R.string.coupones_wx_check), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initWx() {
		// 初始化
		String apiId = getString(R.string.coupones_wx_apiId_test1);
		// Stored in a field so that checkWx and wechatShare reuse the same registered instance.
		wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), apiId);
		wxApi.registerApp(apiId);
	}

	private void wechatShare(int flag) {
		// init the webpageobject
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getString(R.string.coupones_wx_weburl);
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = getString(R.string.coupones_wx_title);
		msg.description = getString(R.string.coupones_wx_description);
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction identifier.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

	/***
	 * 发送短信
	 */
	private void sendSMS(String smsBody) {
		// "smsto:" with no number opens the messaging app with no recipient, and sms_body
		// pre-fills the text.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody);
		startActivity(intent);
	}

	/**
	 * Does nothing, and shows no tip, when there is no logged-in user. The button stays disabled
	 * until the callback, which blocks a second submit. The result is handled in this order: ok
	 * shows the success tip and closes; otherwise the server message is shown if present;
	 * otherwise a generic failure tip.
	 */
	private void confirm(String code) {
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) {
			showLoading();
			exchange_btn.setEnabled(false);
			new PersonalService(getApplicationContext()).converCoupon(code, new TaskCallBack<ReturnData>() {
				@Override
				public void callback(ReturnData result) {
					hideLoading();
					exchange_btn.setEnabled(true);
					if (result != null && result.isOk()) {
						tips(getString(R.string.coupones_exchange_success));
						finish();
					} else if (result != null && result.getMsg() != null) {
						tips(result.getMsg());
					} else {
						tips(getString(R.string.coupones_exchange_fail));
					}
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Must be paired with the StatService.onPause call below so that page time is recorded.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
