/*
 * Read-only profile bean for a doctor, also used for a checking pharmacist; it has getters only,
 * so its values come solely from deserialisation.
 */
package com.jallebex.patient.doctor.model;

import java.io.Serializable;

/**
 * 医生；审核处方的药师（viewCheckingPharmacist）也按此解析
 */
public class Doctor implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Any field missing from the reply stays null, so display code should filter each value before
	 * showing it.
	 */
	private String name;
	private String thumbnailPath;//头像
	private String hospitalName;
	private String deptName;//科室
	private String title;//职称
	private String remark;//简介（HTML）
	private String scheduling;//排班（HTML）
	private String pharmacistName;//药师姓名
	private String certificateNo;//药师证书编号

	public String getName() {
		return name;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public String getDeptName() {
		return deptName;
	}

	public String getTitle() {
		return title;
	}

	public String getRemark() {
		return remark;
	}

	public String getScheduling() {
		return scheduling;
	}

	public String getPharmacistName() {
		return pharmacistName;
	}

	public String getCertificateNo() {
		return certificateNo;
	}
}
