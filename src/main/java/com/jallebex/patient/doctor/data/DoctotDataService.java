/*
 * Fetches the current user's list of doctors from a fixed endpoint through the inherited
 * fetchAllByUrl and hands the parsed List of Doctor to the caller's callback.
 */
package com.jallebex.patient.doctor.data;

import android.content.Context;

import com.jallebex.patient.data.DataCommonService;
import com.jallebex.patient.doctor.model.Doctor;
import com.jallebex.patient.tasks.TaskCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的医生服务
 */
public class DoctotDataService extends DataCommonService<Doctor> {

	/**  我的医生接口 */
	private static final String DOCTOR_URL = "https://api.pharmacy.example/appDocts/queryUserDoctorList.do";

	/**
	 * 
	 * 创建一个新的实例 DoctotDataService.
	 * 
	 * @param context
	 */
	public DoctotDataService(Context context) {
		super(context);
	}

	public void fetchDoctors(TaskCallBack<List<Doctor>> taskCallBack) {
		// The request is sent with an empty parameter map, so no user identifier is added here,
		// and the boolean argument is false.
		Map<String, Object> paramMap = new HashMap<String, Object>();
		fetchAllByUrl(DOCTOR_URL, paramMap, false, taskCallBack);
	}
}
