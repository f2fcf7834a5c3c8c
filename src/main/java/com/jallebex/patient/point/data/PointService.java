/*
 * Wraps the point-balance request: fetchPointModel packs the filter and page into a parameter map
 * and hands it to the inherited fetchAttrByUrl, which passes the response string to the callback.
 */
package com.jallebex.patient.point.data;

import android.content.Context;

import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.HashMap;

public class PointService extends DataCommonService {

	/**
	 * Address of the points-rule page opened by the activity's rule link.
	 */
	public static final String POINT_RULE = "https://wx.pharmacy.example/#/pointsRule";

	public PointService(Context context) {

		super(context);
	}

	public PointService(Context context, Class entityType) {

		super(context, entityType);
	}

	public void fetchPointModel(String isDeposit, int pageNumber,
			final TaskCallBack<String> callback) {

		String url = "https://api.pharmacy.example/mobile/dispatch.do";
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		// isDeposit carries the tab filter ("", "1" or "0" from the activity), and pageNumber
		// carries the page counter, which starts at 1.
		paramMap.put("action", "YM01");
		paramMap.put("method", "queryUserPointBalanceList");
		paramMap.put("isDeposit", isDeposit);
		paramMap.put("pageNumber", pageNumber);

		fetchAttrByUrl(url, paramMap, true, callback);
	}
}
