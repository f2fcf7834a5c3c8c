/*
 * Shows the screen after a successful registration, reads the new account's details and gift
 * amounts from the fragment arguments, and logs in with them straight away. The login starts in
 * onCreateView, before the layout exists, and its callback touches only the context and global
 * state, never the views. onViewCreated then fills in the messages and shows one of two action
 * buttons, depending on isValidate. The callback saves the username, stores the user globally and
 * registers the device. It then broadcasts a close request to the login screen unless the host
 * activity was started with the password_tag "person_resiger".
 */
package com.jallebex.patient.personal.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.home.fragments.MainLabController;
import com.jallebex.patient.personal.activity.AuthenticationEditActivity;
import com.jallebex.patient.personal.data.LoginDataService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.personal.model.UserData;
import com.jallebex.patient.prescription.activity.PrescriptionActivity;
import com.jallebex.patient.prescription.model.PrsCheckStatus;
import com.jallebex.patient.product.activity.ProductListActivity;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.LoginEvent;
import com.jallebex.patient.utils.Tools;

/**
 *注册成功界面
 */
public class RegisterThirdFragment extends MainLabController {

	/**返回按钮*/
	private RelativeLayout back;
	/**提示信息第一部分*/
	private TextView msgTitle;
	/**提示信息第二部分*/
	private TextView msgCou;
	/**提示信息第三部分*/
	private TextView forUse;
	/**是否认证的提示*/
	private TextView msgOther;
	/**去认证按钮*/
	private TextView registComplete;
	/**是否审核提示button*/
	private TextView check_prs;
	/**手机号*/
	private String mobile;
	/**用户名**/
	private String name;
	/**密码**/
	private String password;
	/**注册成功赠送的礼券**/
	private String registerGiftAmount;
	/**实名认证成功赠送礼券**/
	private String realNameGiftAmount;
	/**注册成功界面第二文本框**/
	private LinearLayout msg_div2;
	/**注册成功界面第三文本框**/
	private LinearLayout msg_div3;
	/**是否已认证的标识，"1"表示已认证**/
	private String isValidate;
	/**
	 * Its text is set from one of two strings, following the same isValidate test that picks the
	 * visible action button.
	 */
	private TextView regist_txt;

	@Override
	public MainActivity.MainTab getLab() {
		return MainActivity.MainTab.HOME;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
          // getArguments() returns null if no bundle was supplied, so the caller must always set
          // these arguments before this fragment is shown.
          mobile=super.getArguments().getString("phone");
          name=super.getArguments().getString("name");
          password=super.getArguments().getString("password");
		 
          registerGiftAmount = super.getArguments().getString("registerGiftAmount");
          realNameGiftAmount = super.getArguments().getString("realNameGiftAmount");
          isValidate= super.getArguments().getString("isValidate");
        //首次登录调用
   		login(mobile, password);
        
		// Passing a null parent means the layout root's own layout parameters are not applied.
		return inflater.inflate(R.layout.register_third_layout, null);

	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onViewCreated(View main, Bundle savedInstanceState) {
		super.onViewCreated(main, savedInstanceState);
		back = (RelativeLayout) main.findViewById(R.id.back);
		msgTitle=(TextView) main.findViewById(R.id.msgTitle);
		msgCou=(TextView) main.findViewById(R.id.msgCou);
		forUse=(TextView) main.findViewById(R.id.forUse);
		msgOther=(TextView) main.findViewById(R.id.msgOther);
		registComplete=(TextView) main.findViewById(R.id.registComplete);
		msg_div2=(LinearLayout) main.findViewById(R.id.msg_div2);
		msg_div3=(LinearLayout) main.findViewById(R.id.msg_div3);
		check_prs=(TextView) main.findViewById(R.id.check_prs);
		
		// A missing name argument is concatenated as the text "null".
		msgTitle.setText(name+"，"+getString(R.string.regist_hint_success));
		
        regist_txt=(TextView) main.findViewById(R.id.regist_txt);
		msgCou.setText(registerGiftAmount);
		Tools.getSpanString(realNameGiftAmount);
		msgOther.setText(realNameGiftAmount);
		// The "0" test below runs after this one, and its else branch makes the row visible again.
		// So for "" the row ends VISIBLE, and only "0" leaves both the row and the use link
		// hidden.
		if("".equals(registerGiftAmount)){
    	   msg_div2.setVisibility(View.GONE);
       }
		     if("0".equals(registerGiftAmount)){
		    	 msg_div2.setVisibility(View.GONE);
		    	 forUse.setVisibility(View.GONE);
		     }else{
		    	 msg_div2.setVisibility(View.VISIBLE);
		    	 forUse.setVisibility(View.VISIBLE);
		     }
    	    
		if("".equals(realNameGiftAmount)){
	    	   msg_div3.setVisibility(View.GONE);
	       }
		     
		// A null or "1" value falls to the else branch and shows the review button; any other
		// value, for example "0", shows the verify button.
		if(null!=isValidate&&!isValidate.equals("1")){
			registComplete.setVisibility(View.VISIBLE);
		    	 regist_txt.setText(getString(R.string.regist_success_txt4));
		     }else{
		    	 check_prs.setVisibility(View.VISIBLE);
		    	 regist_txt.setText(getString(R.string.regist_success_txt5));
		     }
		
		//我的礼券界面
		myCoupon();
		
		//去实名认证按钮
		realName();
		
	}
	
	/**
	 * Wires the use-coupon, review and back buttons; each navigation finishes the host activity,
	 * so this screen does not stay on the back stack.
	 */
	private void myCoupon() {
		// The LoginEvent subclass supplies needLogin, eventClick and onLoginFinished;
		// onLoginFinished here forwards to loadPortraitImage, which is empty in this class.
		forUse.setOnClickListener(new LoginEvent() {
			@Override
			public boolean needLogin() {
				return true;
			}

			@Override
			public void eventClick(View v) {
				//跳转到商品列表使用礼券
				Intent intent = new Intent(getActivity(),
						ProductListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				getActivity().finish();
			}
			
			@Override
			public void onLoginFinished(User user) {
				super.onLoginFinished(user);
				loadPortraitImage();
			}
		});
		
		//去审核按钮
		check_prs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(),
						PrescriptionActivity.class);
				// The prescription list is opened with the code of STATUS_ALL under the "status"
				// key.
				intent.putExtra("status", PrsCheckStatus.STATUS_ALL.getCode());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				 getActivity().startActivity(intent);
			    getActivity().finish();
				
			}
		});
		
		//返回按钮
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().finish();
				
			}
		});
		
	}

	/**
	 * 首次加载
	 * @param mobile
	 * @param password
	 */
	private void login(String mobile,final String password) {
		// hideLoading is the first step of the callback, so the loading state is cleared even when
		// the fragment has already been detached.
		showLoading();
		
		new LoginDataService(getActivity()).login(mobile, password, new TaskCallBack<UserData>() {

			@Override
			public void callback(UserData data) {
				hideLoading();
				// Once detached, getContext() and getString() can no longer be used, so the
				// callback stops here and skips the broadcast too.
				if (!isAdded()) {
					return; // 已离开本界面
				}
				if (null != data && data.isOk()) {
					User user = data.getUser();
					//记住了帐号（密码不以明文保存）
					 SharedPreferences.Editor sp = getContext().getSharedPreferences("Login",
							 Context.MODE_PRIVATE).edit();
					 // Only the login name is kept on disk; the password entry is always
					 // overwritten with an empty string.
					 sp.putBoolean("is_save", true); // 是否已保存登录名称
					 sp.putString("username", mobile);
					 sp.putString("password", "");
					 sp.commit();
					 
					// The password is kept only on the in-memory user object, which is then
					// published through GlobalEnvironment.
					user.setPassword(password);
					 
					GlobalEnvironment.getEnv().setUser(user);
					
					// Uses the token from the login response, so this call runs only after a
					// successful login.
					new LoginDataService(getActivity()).registerDevice(user.getToken(),
							GlobalEnvironment.getAppContext());
				} else {
					tips(getString(R.string.login_fail));
				}
				// Runs after both success and failure, so the login screen is asked to close
				// either way.
				sendBorcontClose();
			}
		});
	}

	/**
	 * 不是从个人中心注册时，发送广播关闭登录界面
	 */
	private void sendBorcontClose(){
		// The extra is read from the host activity's intent, not from this fragment's arguments.
		String password_tag = getActivity().getIntent().getStringExtra(
				"password_tag");
		// Any other value, including a missing extra (null), sends the "close.login.listener"
		// broadcast.
		if(!"person_resiger".equals(password_tag)){
			Intent intent=new Intent();
			intent.setAction("close.login.listener");
			getActivity().sendBroadcast(intent);
		}
	}

	/**
	 * 实名认证逻辑处理
	 */
	private void realName() {
		registComplete.setOnClickListener(new LoginEvent() {
			@Override
			public boolean needLogin() {
				return true;
			}

			@Override
			public void eventClick(View v) {
				Intent intent = new Intent(getActivity(),
						AuthenticationEditActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				getActivity().finish();
			}
			@Override
			public void onLoginFinished(User user) {
				super.onLoginFinished(user);
				loadPortraitImage();
			}
		});
	}
	
	public void backHistory(){
	}
	/**
	 * Empty here, so the onLoginFinished overrides above do nothing beyond their super call.
	 */
	public void loadPortraitImage(){}
	@Override
	public void onResume() {
		super.onResume();
		// The analytics onResume and onPause calls are paired with this fragment's lifecycle so
		// that time on the page is recorded.
		StatService.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	

}
