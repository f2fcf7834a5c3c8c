/*
 * Lets a user share an invitation code through WeChat or SMS. When the view is created, one shared
 * click listener is attached to three rows, the WeChat API is registered, and the code is fetched
 * from PersonalService and displayed. invitation_code is the shared state: the constructor or the
 * fetch sets it, and each share reads whatever value it holds at click time.
 */
package com.jallebex.patient.personal.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.jallebex.patient.common.fragment.BaseFragment;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareCuponesFragment extends BaseFragment {

	private ImageView inte_qrcode;
	private RelativeLayout share_message_ctrl;
	private RelativeLayout share_weixing_ctrl;
	private RelativeLayout share_mail_ctrl;
	private TextView my_coupon_total;
	private RelativeLayout my_coupon_total_ctrl;
	private TextView my_share_code_text2;
	/**
	 * Starts empty, so a share made before the fetch returns sends whatever value the constructor
	 * gave, or "".
	 */
	private String invitation_code="";
	/**
	 * One instance serves all three rows and dispatches on the clicked view's id.
	 */
	private MyClickListen listen=new MyClickListen();
	private IWXAPI wxApi;
	
	public ShareCuponesFragment(){
	}

	public ShareCuponesFragment(String invitation_code){
		this.invitation_code=invitation_code;
	}
	private TextView my_share_times;
	private RelativeLayout my_share_times_ctrl;
	private int mycoupon_count=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.personal_share_invitecode_layout, null);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		

		my_share_code_text2=(TextView) v.findViewById(R.id.my_share_code_text2);
		share_weixing_ctrl=(RelativeLayout) v.findViewById(R.id.share_weixing_ctrl);
		share_message_ctrl=(RelativeLayout) v.findViewById(R.id.share_message_ctrl);
		share_mail_ctrl=(RelativeLayout) v.findViewById(R.id.share_mail_ctrl);
		
		
		share_weixing_ctrl.setOnClickListener(listen);
		share_message_ctrl.setOnClickListener(listen);
		share_mail_ctrl.setOnClickListener(listen);
		// Must run before any click, because the share handlers call wxApi without a null check.
		initWx();
		
		getInvateCode();
		
		
	}
	private void getInvateCode()
	{
		// The user is captured before the request; the callback writes the fetched code onto this
		// same object.
		final User user=GlobalEnvironment.getEnv().getUser_2();
		new PersonalService(getActivity()).getVerifyInvitation(new TaskCallBack<String>() {
			@Override
			public void callback(String json) {
				if(json!=null){
					try{
					// The response is a JSON array; each element overwrites the code, so the last
					// one wins. For example, with two elements the second element's code is shown.
					// If parsing fails partway, the value set before the failure is still
					// displayed.
					JSONArray array=new JSONArray(json);
					for (int i = 0; i < array.length(); i++) {
						JSONObject object=array.getJSONObject(i);
						user.setInvite_code(object.getString("invitationCode"));
						invitation_code=object.getString("invitationCode");
					}
					}catch(Exception e){}
					
					// Reached only for a non-null response, so a failed request leaves the label
					// unchanged.
					my_share_code_text2.setText(invitation_code);
				}
			}
		});
	}
	
	
	private void initWx() {
		String id=getString(R.string.coupones_wx_apiId_test1);
		  wxApi = WXAPIFactory.createWXAPI(getActivity(), id,true);
	      // Registers with the same id used to create the API object; this must happen before
	      // sendReq.
	      wxApi.registerApp(id);
	}
	
	private void wechatShare(int flag){  
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl =getString(R.string.coupones_wx_weburl);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title =getString(R.string.coupones_wx_description);
        msg.description = "邀请码" + invitation_code;
        //获取icon  
        Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds is used as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
        req.message = msg;  
        // The WeChat row passes 0 and the message row passes 1.
        req.scene=flag;//0为好友会话，1为朋友圈
        //调用api接口发送数据到微信  
        wxApi.sendReq(req);
	}
	
	/**
	 * Only shows a toast; it returns nothing, so callers go on to wechatShare either way.
	 */
	public void checkWx() {
		//判断是否安装微信
		if(!wxApi.isWXAppInstalled()){
			Toast.makeText(getContext(), getString(R.string.coupones_wx_check), Toast.LENGTH_SHORT).show();
			
		}
	}
	private void sendSMS(String con) {
		// An "smsto:" URI with no number opens the SMS composer with no recipient, and the body is
		// prefilled through "sms_body".
		Uri smsToUri = Uri.parse("smsto:");  
		  
		        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);  
		        intent.putExtra("sms_body", con);  
		        startActivity(intent);  
	}
	
	private class MyClickListen implements View.OnClickListener
	{
		@Override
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
				// The text joins the description string, the code and the web URL with commas;
				// this matches what the WeChat share sends in its title, description and link.
				sendSMS(getString(R.string.coupones_wx_description)+",邀请码"+invitation_code+","+getString(R.string.coupones_wx_weburl));
				break;
			}
		}
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The analytics calls mirror onPause below so that time on this page is recorded.
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}


}
