/*
 * Presents a username/password login screen that, on submit, saves the username to the "Login"
 * preferences and calls LoginDataService asynchronously. On success it stores the returned User in
 * GlobalEnvironment, sets a JPush alias from the typed username, registers the device token and
 * finishes. A broadcast with action "close.login.listener" closes the screen from elsewhere. That
 * receiver is registered in init and unregistered at most once, by closeWindow or onDestroy,
 * because the field is set to null after unregistering. JPush alias results arrive in two
 * TagAliasCallback objects, which reschedule the call through mHandler one minute later when the
 * result code is 6002 and the device is connected.
 */
package com.jallebex.patient.personal.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.LocationClient;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.personal.data.LoginDataService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.personal.model.UserData;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.ExampleUtil;
import com.jallebex.patient.utils.Tools;

import java.util.Set;

public class LoginActivity extends BaseActivity {
	/**
	 * Keys in the "Login" SharedPreferences file; persistData writes them and getLogindata reads
	 * them back.
	 */
	public static final String USERNAME_KEY = "username";
	public static final String PASSWORD_KEY = "password";
	private static final String IS_SAVE_KEY = "is_save";
	private EditText editor_username, editor_password;
	private RelativeLayout login_submit;
	private TextView forget_password;
	private View mView;
	/**
	 * Finishes this screen when any sender broadcasts "close.login.listener". The field is nulled
	 * once unregistered so closeWindow and onDestroy never unregister it twice.
	 */
	protected BroadcastReceiver closeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			closeWindow();
		}
	};

	private ProgressDialog dialog;
	private SharedPreferences share;

	private User user;
	/**
	 * Holds the password of the last successful login; login sets it before onLoginFinished copies
	 * it into the User object.
	 */
	private String finalpassword = "";

	private View login_loading_bar;
	private Context context;

	private LocationClient mLocClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		context=this;

		// Same preference file that getLogindata opens by name; both must use "Login".
		share = getSharedPreferences("Login", Context.MODE_PRIVATE);

		dialog = new ProgressDialog(this);
		init();
	}


	public void init() {
		// 在接收广播前注册过滤器
		IntentFilter filter = new IntentFilter();
		filter.addAction("close.login.listener");
		// Registered on the base context, so closeWindow and onDestroy must also unregister
		// through getBaseContext().
		getBaseContext().registerReceiver(closeReceiver, filter);

		editor_username = (EditText) this.findViewById(R.id.username);
		editor_password = (EditText) this.findViewById(R.id.password);

		forget_password = (TextView) findViewById(R.id.forget_password);
		login_submit = (RelativeLayout) findViewById(R.id.login_submit);
		login_loading_bar = findViewById(R.id.login_loding);

		getLogindata();

		this.findViewById(R.id.back).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						closeWindow();

					}
				});
		login_submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = editor_username.getText().toString();
				String password = editor_password.getText().toString();
				// If either field is empty, only a toast is shown and no request is sent.
				if (TextUtils.isEmpty(username)
						|| TextUtils.isEmpty(password)) {
					toastMsg("输入用户名和密码");
				} else {
					// The username is saved before the request goes out, so it is kept even when
					// the login then fails.
					persistData(true, username, password);
					// Stays unclickable until the login callback re-enables it, so repeated taps
					// cannot start a second request while one is pending.
					login_submit.setClickable(false);
					login(username,password);

					// 隐藏虚拟键盘
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(editor_password.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);

				}
			}
		});

		findViewById(R.id.register).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getBaseContext(), RegisterActivity.class);
				// The forget-password link opens the same RegisterActivity with "forget_password"
				// instead; this extra is the only difference between the two intents.
				i.putExtra("password_tag", "regist");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);

			}
		});

		findViewById(R.id.shut).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeWindow();

			}
		});

		TextView forgetView = (TextView) findViewById(R.id.forget_password);
		// Wraps the existing label text in <u> tags so that Html.fromHtml renders it underlined.
		forgetView
				.setText(Html.fromHtml("<u>" + forgetView.getText() + "</u>"));
		forgetView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getBaseContext(), RegisterActivity.class);
				i.putExtra("password_tag", "forget_password");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);

			}
		});

	}



	/**
	 * Called from login's success branch after the user was already stored. It adds finalpassword
	 * to the User from t.getUser(), stores it again, and registers that user's token through
	 * LoginDataService.
	 */
	public void onLoginFinished(User user) {
		user.setPassword(finalpassword);
		GlobalEnvironment.getEnv().setUser(user);
		LoginDataService.registerDevice(user.getToken(), GlobalEnvironment.getAppContext());

	}

	public void showLoginLoading() {
		dialog.setTitle("正在登录，请稍候...");
		dialog.show();
	}

	public void hideLoginLoading() {
		// The null check guards against a call before onCreate has built the dialog.
		if (dialog != null)
			dialog.dismiss();
	}


	/**
	 * The callback always hides the dialog and re-enables the submit button before looking at the
	 * result. A null UserData leaves the screen open with no message, and a not-ok one toasts its
	 * server message.
	 */
	public void login(final String username, final String password) {
		showLoginLoading();
		new LoginDataService(getBaseContext()).login(username, password,
				new TaskCallBack<UserData>() {

					@Override
					public void callback(final UserData t) {
						hideLoginLoading();
						login_submit.setClickable(true);
						if(t!=null) {
							if (!t.isOk()) {
								toastMsg(t.getMsg());
							} else {
								User user = t.getUser();
								GlobalEnvironment.getEnv().setUser(user);
								// Must be set before onLoginFinished runs, because that method
								// reads finalpassword.
								finalpassword = password;

								//设置推送别名
								final String alias=editor_username.getText().toString().trim();
								// The alias is the trimmed username text still in the field; the
								// outcome arrives in mTagsCallback.
								JPushInterface.setAlias(getBaseContext(), alias, mTagsCallback);


								//调用本地的方法
								Tools.localMine(getApplicationContext(), new TaskCallBack() {
									@Override
									public void callback(Object object) {

									}
								});
								onLoginFinished(t.getUser());
								// Finishing here leads to onDestroy, which unregisters
								// closeReceiver because closeWindow was not used.
								finish();
							}
						}

					}
				});
	}

	/**
	 * Message codes for mHandler. MSG_SET_ALIAS retries report to mAliasCallback and MSG_SET_TAGS
	 * retries report to mTagsCallback; msg.obj carries the alias string.
	 */
	private static final int MSG_SET_ALIAS = 1001;
	private static final int MSG_SET_TAGS = 1002;
	private static final String TAG = "JPush";

	/**
	 * Handles results of the setAliasAndTags retries sent by mHandler. Code 0 is ignored, code
	 * 6002 schedules another MSG_SET_ALIAS after 60 000 ms (1000 * 60) when connected, and any
	 * other code is logged as an error.
	 */
	public final TagAliasCallback mAliasCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs ;
			switch (code) {
				case 0:
					break;
				case 6002:
					if (ExampleUtil.isConnected(getApplicationContext())) {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
					}
					break;
				default:
					logs = "Failed with errorCode = " + code;
					Log.e(TAG, logs);
			}
		}
	};

	/**
	 * Handles results of the alias set at login and its retries. It applies the same policy as
	 * mAliasCallback but schedules MSG_SET_TAGS, and it also logs success and the offline case.
	 */
	public final  TagAliasCallback mTagsCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs ;
			switch (code) {
				case 0:
					logs = "Set tag and alias success";
					Log.i(TAG, logs);
					break;
				case 6002:
					logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
					Log.i(TAG, logs);
					if (ExampleUtil.isConnected(getApplicationContext())) {
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SET_TAGS, alias), 1000 * 60);
					} else {
						Log.i(TAG, "No network");
					}
					break;

				default:
					logs = "Failed with errorCode = " + code;
					Log.e(TAG, logs);
			}
		}
	};


	/**
	 * Created during construction with no Looper argument, so it runs on the activity's main
	 * thread, including the delayed retries.
	 */
	private final Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_SET_ALIAS:
					JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, mAliasCallback);
					break;

				case MSG_SET_TAGS:
					JPushInterface.setAlias(getBaseContext(), (String) msg.obj, mTagsCallback);
					break;
			}
		}
	};

	/**
	 * Returns early on an empty alias or one that ExampleUtil.isValidTagAndAlias rejects;
	 * otherwise it posts MSG_SET_ALIAS with no delay.
	 */
	private void setAlias() {
		String alias = editor_username.getText().toString().trim();
		if (TextUtils.isEmpty(alias)) {
			return;
		}
		if(!ExampleUtil.isValidTagAndAlias(alias)){
			return;
		}
		// 调用JPush API设置Alias
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
	}

	private void toastMsg(String msg) {
		Toast toast = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * When is_save is false, an empty username is stored. The password key is always written as ""
	 * whatever is passed, so only the flag and username persist. commit writes synchronously.
	 */
	private void persistData(boolean is_save, String username, String password) {
		SharedPreferences.Editor e = share.edit();
		e.putBoolean(IS_SAVE_KEY, is_save);
		e.putString(USERNAME_KEY, is_save ? username : "");
		// 密码不以明文存在设备上：只留空值，取保存的登录数据时读到的也是空
		e.putString(PASSWORD_KEY, "");
		e.commit();
	}

	/**
	 * 取保存的登录数据
	 */
	private LoginData getLogindata() {
		// Reads the "Login" file through fresh getSharedPreferences calls rather than the share
		// field; the defaults are false and "".
		boolean is_save = getBaseContext()
				.getSharedPreferences("Login", Context.MODE_PRIVATE)
				.getBoolean(IS_SAVE_KEY, false);

		LoginData data = new LoginData();
		data.is_save = is_save;
		data.username = getBaseContext()
				.getSharedPreferences("Login", Context.MODE_PRIVATE)
				.getString(USERNAME_KEY, "");
		data.password = getBaseContext()
				.getSharedPreferences("Login", Context.MODE_PRIVATE)
				.getString(PASSWORD_KEY, "");

		return data;

	}

	/**
	 * Holder for what getLogindata returns; the strings start empty, not null.
	 */
	private class LoginData {
		boolean is_save;
		String username = "";
		String password = "";
	}

	/**
	 * Unregisters the close receiver before finishing, so onDestroy later finds it null and skips
	 * it.
	 */
	public void closeWindow() {
		if (closeReceiver != null) {
			getBaseContext().unregisterReceiver(closeReceiver);
			closeReceiver = null;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// 登录成功或按返回键离开时，closeWindow 没有注销接收器
		if (closeReceiver != null) {
			getBaseContext().unregisterReceiver(closeReceiver);
			closeReceiver = null;
		}
		super.onDestroy();
	}


	private static final long THRESHOLD_MILLIS = 200; // 多次点击的阈值
	private static long lastClickMillis = 0;// 上次点击时间
}
