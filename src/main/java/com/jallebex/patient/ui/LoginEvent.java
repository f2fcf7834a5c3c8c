/*
 * Keeps the last clicked view's context so that login and the string helpers can use it, falling
 * back to the application context before any click.
 */
package com.jallebex.patient.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.personal.activity.LoginActivity;
import com.jallebex.patient.personal.model.User;

/**
 * 需要登录的点击事件：点击时先调用 onPreClick，
 * 不需要登录或已登录时执行 eventClick，否则打开登录界面。
 */
public abstract class LoginEvent implements View.OnClickListener {

	/** 最近一次点击的 View 的 Context，未点击过时为 null */
	private Context context;

	/**
	 * 是否需要登录，默认需要
	 */
	public boolean needLogin() {
		return true;
	}

	/**
	 * 登录检查通过后执行的点击事件
	 */
	public abstract void eventClick(View v);

	/**
	 * 登录检查之前调用
	 */
	public void onPreClick(View v) {
	}

	/**
	 * 登录完成时调用，默认不做任何事
	 */
	public void onLoginFinished(User user) {
	}

	@Override
	public void onClick(View v) {
		context = v.getContext();
		onPreClick(v);
		// Subclasses override needLogin to return false for actions open to guests. The
		// stored-user check only matters when login is needed.
		if (!needLogin() || GlobalEnvironment.getEnv().getUser_2() != null) {
			eventClick(v);
		} else {
			login();
		}
	}

	/**
	 * 打开登录界面
	 */
	public void login() {
		Intent intent = new Intent(getContext(), LoginActivity.class);
		// NEW_TASK lets startActivity succeed when getContext returns the application context,
		// which is not an Activity and cannot otherwise start one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	/**
	 * 被点击的 View 的 Context，还没有点击时为应用的 Context
	 */
	public Context getContext() {
		return context != null ? context : GlobalEnvironment.getAppContext();
	}

	public Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	public String getString(int id) {
		return getContext().getString(id);
	}
}
