/*
 * Holds UI and location helpers shared across screens: the dial dialog and toasts, tab colouring,
 * number and string formatting, the city saved in the "data" SharedPreferences file, and
 * current-city location. localMine runs on AbstractTask's thread pool and reads the newest
 * last-known fix from the enabled providers. It stores the fix's coordinates in DataCache,
 * reverse-geocodes the fix, and passes a ReturnData to the callback from onPostExecute.
 * DataCache.getCityCode reads both the saved city here and the located city that localMine
 * records.
 */
package com.jallebex.patient.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.jallebex.patient.R;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.tasks.AbstractTask;
import com.jallebex.patient.tasks.TaskCallBack;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用工具：客服电话、提示、选项卡样式、数字格式、城市的保存与定位。
 */
public class Tools {

	private static final String PREFS_NAME = "data";

	private static final String KEY_CITY = "city";

	/**
	 * 拨打客服电话（R.string.phone_number）。
	 */
	public static void showPhoneInfo(Context context) {
		showPhoneInfo(context, context.getResources().getString(R.string.phone_number));
	}

	/**
	 * 显示号码对话框，确定后打开拨号界面（ACTION_DIAL，由用户自己拨出）。
	 * 设备不能打电话时只提示 R.string.not_phone_service。
	 */
	public static void showPhoneInfo(final Context context, final String number) {
		// Devices without telephony, such as many tablets, get only a toast and no dialog.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			tips(context, context.getResources().getString(R.string.not_phone_service));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(number);
		builder.setPositiveButton(context.getResources().getString(R.string.btn_sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + number));
				// NEW_TASK lets the dialer be started even when context is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public static void tips(Context context, String value) {
		Toast.makeText(context, value, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 选项卡文字颜色：当前页蓝色，其余灰色。
	 */
	public static void setCurrentTabStyle(TabHost tabHost, Resources resources) {
		TabWidget tabWidget = tabHost.getTabWidget();
		// Every tab is recoloured on each call, so the method must be called again whenever the
		// current tab changes.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			View tab = tabWidget.getChildTabViewAt(i);
			// Tabs that lack the standard title TextView keep their existing colour.
			TextView text = (TextView) tab.findViewById(android.R.id.title);
			if (text != null) {
				text.setTextColor(i == tabHost.getCurrentTab() ? Color.rgb(0, 121, 201) : Color.rgb(149, 149, 149));
			}
		}
	}

	/**
	 * 数字按千分位显示，如 12345 显示为 "12,345"；null 显示为 "0"。
	 */
	public static String dataFormat(Number value) {
		if (value == null) {
			return "0";
		}
		// The pattern keeps at most two decimals and drops trailing zeros, so 1234.5 gives
		// "1,234.5" and 0.456 gives "0.46".
		return new DecimalFormat("#,##0.##").format(value);
	}

	/**
	 * 编号每 4 位空一格显示，如 "12345678" 显示为 "1234 5678"。
	 */
	public static String splitStr(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			// A space goes before every fourth character after the first, so ten characters become
			// "1234 5678 90".
			if (i > 0 && i % 4 == 0) {
				sb.append(' ');
			}
			sb.append(value.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * 文字中的数字用橙色显示。
	 */
	public static SpannableString getSpanString(String value) {
		SpannableString span = new SpannableString(value == null ? "" : value);
		for (int i = 0; i < span.length(); i++) {
			// Every digit gets its own one-character span, so "a12" gets spans at positions 1 and
			// 2.
			if (Character.isDigit(span.charAt(i))) {
				span.setSpan(new ForegroundColorSpan(Color.rgb(255, 102, 0)), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return span;
	}

	/**
	 * 保存的城市名称，未保存时为 null。
	 */
	public static String getCity(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_CITY, null);
	}

	public static void saveCity(Context context, String city) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_CITY, city);
		// commit writes synchronously on the calling thread and returns only when the write has
		// finished.
		editor.commit();
	}

	/**
	 * 显示用的城市名称：保存的名称本身，null 时为空串。
	 */
	public static String getCityName(String city) {
		return city == null ? "" : city.trim();
	}

	/**
	 * 定位当前城市：取设备最后已知位置（经纬度存入 DataCache 的 "latitude"、"longtitude"），
	 * 在后台用 Geocoder 转成 {"province","city","district"}（没有区县时 district 同 city）。
	 * 回调一个 ReturnData：找到时 status 为 "ok"、data 为该 JSON（同时记为 DataCache 的定位城市），
	 * 否则 status 为 "fail"、data 为 "{}"。
	 */
	public static void localMine(final Context context, final TaskCallBack<ReturnData> callBack) {
		new AbstractTask<Void, Void, ReturnData>() {
			@Override
			protected ReturnData doInBackground(Void... params) {
				ReturnData returnData = new ReturnData();
				// The result starts out as the failure value, and every early return below hands
				// it back unchanged.
				returnData.setStatus("fail");
				returnData.setMsg("定位失败");
				returnData.setData("{}");
				Location location = lastKnownLocation(context);
				if (location == null) {
					return returnData;
				}
				// The coordinates are cached under "latitude" and "longtitude" even when geocoding
				// later fails.
				DataCache.putData("latitude", location.getLatitude());
				DataCache.putData("longtitude", location.getLongitude());
				// Devices without a geocoder backend stop here, with their coordinates already
				// cached.
				if (!Geocoder.isPresent()) {
					return returnData;
				}
				try {
					List<Address> addresses = new Geocoder(context, Locale.CHINA)
							.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses == null || addresses.isEmpty()) {
						return returnData;
					}
					Address address = addresses.get(0);
					// The city falls back from the locality to the sub-admin area, and the
					// province and district fall back to the city. An address with only locality X
					// therefore gives X for all three.
					String city = address.getLocality() != null ? address.getLocality() : address.getSubAdminArea();
					if (city == null) {
						return returnData;
					}
					String district = address.getSubLocality() != null ? address.getSubLocality() : city;
					JSONObject json = new JSONObject();
					json.put("province", address.getAdminArea() != null ? address.getAdminArea() : city);
					json.put("city", city);
					json.put("district", district);
					// Only a successful lookup updates the located city that DataCache.getCityCode
					// uses.
					DataCache.setLocalCityName(city);
					returnData.setStatus("ok");
					returnData.setMsg("");
					returnData.setData(json.toString());
				} catch (IOException e) {
					// A geocoder IO error leaves the result as failure unless the status was
					// already set to ok.
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return returnData;
			}

			@Override
			protected void onPostExecute(ReturnData result) {
				super.onPostExecute(result);
				// A null callback still runs the lookup, so DataCache is still updated.
				if (callBack != null) {
					callBack.callback(result);
				}
			}
		}.executeOnExecutor(AbstractTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 各定位来源中最新的最后已知位置；没有或无定位权限时为 null。
	 */
	private static Location lastKnownLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		// Only enabled providers are queried, and the fix with the newest timestamp wins. A
		// provider refused for lack of permission is skipped and does not stop the loop.
		for (String provider : manager.getProviders(true)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return best;
	}
}
