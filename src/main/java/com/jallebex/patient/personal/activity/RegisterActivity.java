/*
 * Hosts the registration flow by placing a RegisterFirstFragment into its content container. The
 * fragment receives the PASSWOR_TAG extra from the launching intent. Resume and pause are reported
 * to the statistics service.
 */
package com.jallebex.patient.personal.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.baidu.mobstat.StatService;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.personal.fragments.RegisterFirstFragment;

public class RegisterActivity extends BaseActivity {
	public static final String FORGET_PASSWORD = "forget_password";
	/**
	 * Key of the intent extra handed to the first fragment; the value is null when the caller sets
	 * none.
	 */
	public static final String PASSWOR_TAG = "password_tag";
	public static final String REGISTER = "regist";
	public static final String PERSON_RESIGER = "person_resiger";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null means the framework restores no earlier fragments, so setDefaultFragment
		// installs a new one on every creation.
		super.onCreate(null);
		setContentView(R.layout.register_main_layout);
		setDefaultFragment();
	}

	private void setDefaultFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		RegisterFirstFragment f1 = new RegisterFirstFragment(
				getIntent().getStringExtra(PASSWOR_TAG));
		ft.replace(R.id.register_content, f1, "first");
		ft.commit();
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
