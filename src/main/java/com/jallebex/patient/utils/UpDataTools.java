/*
 * Asks the server for the latest app version and, if it is newer than the installed one, prepares
 * an update dialog on MainActivity without showing it. The request goes through
 * DataCommonService.opDataByUrl with empty parameters. The callback parses the version JSON,
 * compares its versionCode with the installed package's, and only then sets activity.alert and
 * activity.isUpdate. Showing the dialog is left to MainActivity.
 */
package com.jallebex.patient.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.jallebex.patient.R;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.home.activity.MainActivity;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检查：向服务器取最新版本 {"versionCode":n,"versionName":..,"url":..}，
 * 比本应用的 versionCode 新时，设置 MainActivity 的 isUpdate 和 alert（更新对话框），由 MainActivity 在首页出现时显示。
 */
public class UpDataTools {

	public static final String VERSION_URL = DataCommonService.BASE_URL + "/appVersion/getLatestVersion.do";

	/**
	 * @param type 检查方式，1 为启动时检查（只准备对话框，由 MainActivity 决定何时显示）
	 */
	public void UpDataToolsType(final MainActivity activity, int type) {
		Map<String, Object> params = new HashMap<String, Object>();
		new DataCommonService(activity).opDataByUrl(VERSION_URL, params, false, new TaskCallBack<ReturnData>() {
			@Override
			public void callback(ReturnData t) {
				// A null, failed or empty response returns silently, and nothing is prepared.
				if (t == null || !t.isOk() || t.getData() == null || t.getData().length() == 0) {
					return;
				}
				try {
					JSONObject json = new JSONObject(t.getData());
					int versionCode = json.optInt("versionCode", 0);
					String versionName = json.optString("versionName", "");
					final String url = json.optString("url", "");
					// The installed version is read from the app's own PackageInfo, and a
					// NameNotFoundException is only logged.
					int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
					// An update needs a strictly higher versionCode and a non-empty url, so server
					// 12 against installed 12 does nothing.
					if (versionCode > current && url.length() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle(activity.getString(R.string.update_new_version) + " " + versionName);
						builder.setPositiveButton(activity.getString(R.string.btn_sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// 用浏览器下载新版本
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(intent);
							}
						});
						builder.setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						activity.alert = builder;
						activity.isUpdate = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
