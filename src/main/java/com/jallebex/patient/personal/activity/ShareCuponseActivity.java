/*
 * Shows the user's invitation code and offers to share it through WeChat (two scenes) or through
 * an SMS draft. initUi wires the three controls to one shared MyClickListen, sets up the WeChat
 * API, and then fetches the invitation code. The fetched code is copied onto the current User,
 * kept in invitation_code and displayed. The share texts read invitation_code at click time, so a
 * share made before the fetch completes carries the empty initial value. Resume and pause are
 * reported to the statistics service.
 */
package com.jallebex.patient.personal.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareCuponseActivity extends BaseActivity {
	private RelativeLayout my_coupon_total_ctrl;
	private RelativeLayout my_share_times_ctrl;
	private TextView my_coupon_total;
	private TextView my_share_times;
	private TextView my_share_code_text2;
	private RelativeLayout share_weixing_ctrl;
	private RelativeLayout share_message_ctrl;
	private RelativeLayout share_mail_ctrl;
	/**
	 * Empty until getInvateCode fills it; both share paths include it in their text.
	 */
	private String invitation_code = "";
	private IWXAPI wxApi;
	private int mycoupon_count = 0;
	private MyClickListen listen = new MyClickListen();
	private ImageView inte_qrcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_share_invitecode_layout);
		initUi();
	}

	public void initUi() {
		my_share_code_text2 = (TextView) findViewById(R.id.my_share_code_text2);
		share_weixing_ctrl = (RelativeLayout) findViewById(R.id.share_weixing_ctrl);
		share_message_ctrl = (RelativeLayout) findViewById(R.id.share_message_ctrl);
		share_mail_ctrl = (RelativeLayout) findViewById(R.id.share_mail_ctrl);
		share_weixing_ctrl.setOnClickListener(listen);
		share_message_ctrl.setOnClickListener(listen);
		share_mail_ctrl.setOnClickListener(listen);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				finish();
			}
		});
		initWx();
		getInvateCode();
	}

	private void getInvateCode() {
		// Declared final so the callback can write the fetched code onto this User.
		final User user = GlobalEnvironment.getEnv().getUser_2();
		showLoading();
		new PersonalService(getApplicationContext()).getVerifyInvitation(new TaskCallBack<String>() {
			public void callback(String response) {
				// Runs before the null check, so the loading view closes on every response.
				hideLoading();
				if (response != null) {
					try {
						JSONArray array = new JSONArray(response);
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							user.setInvite_code(obj.getString("invitationCode"));
							// Each array element overwrites the previous one, so the last
							// element's code is kept.
							invitation_code = obj.getString("invitationCode");
						}
					} catch (Exception e) {
					}
					// Runs for any non-null response, even after a parse error; it then shows
					// whatever value invitation_code last held, possibly empty.
					my_share_code_text2.setText(invitation_code);
				}
			}
		});
	}

	private void initWx() {
		// 初始化
		String apiId = getString(R.string.coupones_wx_apiId_test1);
		// Unlike the coupon screen, passes true as the SDK's third argument, its signature-check
		// flag.
		wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), apiId, true);
		wxApi.registerApp(apiId);
	}
	
	private void wechatShare(int flag) {
		// init the webpageobject
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = getString(R.string.coupones_wx_weburl);

		// init the wxmediamessage
		WXMediaMessage msg = new WXMediaMessage(webpage);
		// The title is taken from the description string; the description carries the invite code.
		msg.title = getString(R.string.coupones_wx_description);
		// The description is the fixed prefix immediately followed by the code; a code "A1B2" is
		// appended directly after the prefix.
		msg.description = "邀请码" + invitation_code;
		
		// if we need put a image, here we add.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		msg.setThumbImage(thumb);

		// init the req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// flag is used as the scene value directly, without the mapping used on the coupon screen;
		// the listener passes only 0 or 1.
		req.scene = flag;
		// send the object
		wxApi.sendReq(req);
	}

	/**
	 * One listener serves all three controls and dispatches on the view id. Both
	 * share_weixing_ctrl and share_message_ctrl go to WeChat (flags 0 and 1), while
	 * share_mail_ctrl builds the SMS draft.
	 */
	private class MyClickListen implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.share_weixing_ctrl:
				checkWx();
				wechatShare(0);
				break;
			case R.id.share_message_ctrl:
				checkWx();
				wechatShare(1);
				break;
			case R.id.share_mail_ctrl:
				// The SMS text is the description, a comma, the prefix with the code, a comma, and
				// the page URL.
				sendSMS(getString(R.string.coupones_wx_description)
						+ ",邀请码" + invitation_code + "," + getString(R.string.coupones_wx_weburl));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 检查是否安装了微信
	 */
	public void checkWx() {
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(getApplicationContext(), getString(R.string.coupones_wx_check), Toast.LENGTH_SHORT).show();
		}
	}

	/***
	 * 发送短信
	 */
	private void sendSMS(String smsBody) {
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must be paired with the StatService.onPause call below so that page time is recorded.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
