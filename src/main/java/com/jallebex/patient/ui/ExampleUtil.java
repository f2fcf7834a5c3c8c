/*
 * Two static checks. isConnected returns false when there is no ConnectivityManager or no active
 * network. isValidTagAndAlias returns false for null, and the + quantifier means an empty string
 * fails as well.
 */
package com.jallebex.patient.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Pattern;

/**
 * 推送别名设置用到的工具方法
 */
public class ExampleUtil {

	/** 别名只允许汉字、字母、数字和 _!@#$&*+=.| */
	private static final Pattern TAG_ALIAS = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_!@#$&*+=.|]+$");

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 检查别名是否只含允许的字符
	 */
	public static boolean isValidTagAndAlias(String s) {
		return s != null && TAG_ALIAS.matcher(s).matches();
	}
}
