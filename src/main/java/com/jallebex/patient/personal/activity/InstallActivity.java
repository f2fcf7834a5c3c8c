/*
 * Settings screen. It shows the app version name and opens screens for password reset and
 * feedback. It also opens help and about web pages through CharityEventActivity, passing a title
 * and a link_url extra. Logout asks for confirmation, then wipes the "Login" and "data" preference
 * files, clears the global user, resets the push alias, stops push, and closes the screen.
 */
package com.jallebex.patient.personal.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.ui.LoginEvent;

import java.util.Set;

public class InstallActivity extends BaseActivity {
	private RelativeLayout pwd_reset;
	private RelativeLayout suggestion_layout;
	private TextView quit_login_layout;// 退出登录
	private RelativeLayout help_layout;
	private RelativeLayout about_yiyao_layout;
	private RelativeLayout version;
	private PackageInfo info = null;
	private String versionName = "";
	private TextView code;
	/**
	 * Receives the outcome of the alias change made at logout and only logs the result code.
	 */
	private final TagAliasCallback mTagsCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			Log.i("JPush", "setAlias code = " + code);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_layout);

		init();
	}

	public void init() {
		pwd_reset = (RelativeLayout) findViewById(R.id.password_reset);
		suggestion_layout = (RelativeLayout) findViewById(R.id.suggestion_layout);
		help_layout = (RelativeLayout) findViewById(R.id.help_layout);
		about_yiyao_layout = (RelativeLayout) findViewById(R.id.about_yiyao_layout);
		version = (RelativeLayout) findViewById(R.id.version);
		quit_login_layout = (TextView) findViewById(R.id.quit_login_layout);
		code = (TextView) findViewById(R.id.code);

		// If the package lookup throws, versionName keeps its initial value and the row still
		// shows. The version row is hidden only when versionName is null.
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;

		} catch (Exception e) {

		}
		if (versionName != null) {
			code.setText(versionName);
		} else {
			version.setVisibility(View.GONE);
		}
		pwd_reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InstallActivity.this.getBaseContext(),
						ResetPasswordActivity.class);
				startActivity(intent);

			}
		});
		suggestion_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(InstallActivity.this.getBaseContext(),
						FeedbackActivity.class);
				startActivity(intent);
			}
		});
		help_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CharityEventActivity.class);
				i.putExtra("title", getString(R.string.help));
				i.putExtra("link_url", "https://api.pharmacy.example/apphelp.jsp");
				startActivity(i);

			}
		});
		about_yiyao_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), CharityEventActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("title", getString(R.string.about));
				i.putExtra("link_url", "https://api.pharmacy.example/appaboutus.jsp");
				startActivity(i);
			}
		});
		quit_login_layout.setOnClickListener(new LoginEvent() {

			@Override
			public boolean needLogin() {
				return false;
			}

			@Override
			public void eventClick(final View v) {
				// The confirmation dialog is built only while a user is present in the global
				// environment. Otherwise the click does nothing.
				User user = GlobalEnvironment.getEnv().getUser_2();
				if (user != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							v.getContext());
					builder.setTitle(getString(R.string.install_sure_logout));
					builder.setNegativeButton(getString(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setPositiveButton(getString(R.string.btn_sure),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Both preference files are cleared in full, which removes the
									// stored login details together with the token that the
									// finance rules link reads. commit writes synchronously, so
									// the stored data is already gone before the screen finishes.
									SharedPreferences preferences = getApplicationContext()
											.getSharedPreferences("Login",
													MODE_PRIVATE);
									preferences.edit().clear().commit();
									SharedPreferences pre = getApplicationContext()
											.getSharedPreferences("data",
													MODE_PRIVATE);
									pre.edit().clear().commit();
									SharedPreferences pres = getApplicationContext()
											.getSharedPreferences("data",
													MODE_PRIVATE);
									pres.edit().remove("token").commit();

									// The global user is cleared, so screens that read getUser_2
									// afterwards see no user.
									GlobalEnvironment.getEnv().setUser(null);
									dialog.dismiss();
									tips(getString(R.string.install_has_logout));
									// The logout button is hidden right away, since there is no
									// longer a session to end.
									quit_login_layout.setVisibility(View.GONE);
									String alias = "";
									// The push alias is replaced and the push service stopped
									// before finishing, so push delivery is no longer tied to the
									// account that just logged out.
									JPushInterface.setAlias(
											getContext(), alias, mTagsCallback);
									JPushInterface.stopPush(getContext());
									finish();
								}
							});

					builder.create().show();
				}
			}
		});
	}

}
