/*
 * Gives support-library fragments context lookups, toasts and one loading dialog that is created
 * lazily and then reused. Each helper checks getActivity first, so nothing happens while the
 * fragment is detached.
 */
package com.jallebex.patient.common.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.jallebex.patient.R;

/**
 * android.support.v4.app.Fragment 的基类：提供 getContext、getApplicationContext、tips 和加载框，
 * 写法与 BaseActivity 一致。
 */
public class BaseV4Fragment extends Fragment {

	private ProgressDialog dialog;

	public Context getContext() {
		return getActivity();
	}

	public Context getApplicationContext() {
		Activity activity = getActivity();
		// Returns null while detached; tips relies on that to skip the toast.
		return activity == null ? null : activity.getApplicationContext();
	}

	public void tips(String value) {
		Context context = getApplicationContext();
		if (context != null) {
			Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 加载框只创建一次并复用；所在 Activity 已结束时不显示。
	 */
	public void showLoading() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (null == dialog) {
			dialog = new ProgressDialog(activity);
		}
		dialog.setMessage(getResources().getString(R.string.show_loading));
		// Only the show step is skipped for a finishing activity; the dialog is still created and
		// kept for later calls.
		if (!activity.isFinishing()) {
			dialog.show();
		}
	}

	public void hideLoading() {
		if (null != dialog) {
			dialog.dismiss();
		}
	}
}
