/*
 * Wraps the prescription server calls. Each method builds a parameter map with action YM02 and a
 * method name, adds its own arguments, and hands the map to DataCommonService, which delivers the
 * reply through the given callback. Lookups use fetchOneByUrl and the delete uses opDataByUrl.
 */
package com.jallebex.patient.prescription.data;

import android.content.Context;

import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.doctor.model.Doctor;
import com.jallebex.patient.prescription.model.PrsAppModelList;
import com.jallebex.patient.prescription.model.PrsDetailAppModel;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.HashMap;

/**
 * 处方相关业务
 */
public class PrescriptionService extends DataCommonService {

	public PrescriptionService(Context context) {
		super(context);
	}

	/**
	 * The entityType constructor lets the caller name the reply type; the list fragment passes
	 * PrsAppModelList.class.
	 */
	public PrescriptionService(Context context, Class entityType) {
		super(context, entityType);
	}
	
	/** 处方审核列表 */
	public void queryPrescriptionAppList(String checkStatus, int pageNumber, TaskCallBack<PrsAppModelList> callback) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("action", "YM02");
		paramMap.put("method", "queryPrescriptionAppList");
		// checkStatus arrives as a string and is sent as an int, for example "0" becomes 0; a null
		// or non-numeric value throws NumberFormatException before any request is made.
		paramMap.put("checkStatus", Integer.parseInt(checkStatus));
		paramMap.put("pageNumber", pageNumber);
		fetchOneByUrl("https://api.pharmacy.example/mobile/dispatch.do", paramMap, true, callback);
	}
	
	/** 处方审核详情  */
	public void viewPrescriptionAppDeail(String appId, TaskCallBack<PrsDetailAppModel> callback) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("action", "YM02");
		paramMap.put("method", "viewPrescriptionAppDeail");
		paramMap.put("appId", appId);
		fetchOneByUrl("https://api.pharmacy.example/mobile/dispatch.do", paramMap, true, callback);
	}

	/**
	 * 查看处方加锁状态（正在审核的药师）
	 * 
	 * @param appId 处方id
	 * @param callback
	 */
	public void PrescriptionLockingDeail(String appId, TaskCallBack<Doctor> callback) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("action", "YM02");
		paramMap.put("method", "viewCheckingPharmacist");
		paramMap.put("appId", appId);
		fetchOneByUrl("https://api.pharmacy.example/mobile/dispatch.do", paramMap, true, callback);
	}

	/**
	 * 删除待审核列表中的处方
	 * 
	 * @param appId 要删除的处方id
	 * @param callback
	 */
	public void deleteUserPrs(String appId, TaskCallBack<ReturnData> callback) {
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("action", "YM02");
		paramMap.put("method", "deleteUserPrs");
		paramMap.put("appId", appId);
		// Unlike the lookups above, this goes through opDataByUrl, and its ReturnData reply is
		// what the adapter tests with isOk and getMsg.
		opDataByUrl("https://api.pharmacy.example/mobile/dispatch.do", paramMap, true, callback);
	}
}
