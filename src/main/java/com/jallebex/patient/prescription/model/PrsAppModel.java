/*
 * Read-only, Serializable summary of one prescription: identifiers, patient and doctor details,
 * review outcome and attached images. Status types are mixed: checkStatus and isOrderConfirm are
 * strings, while prsSource and isChecking are ints, so checks must compare against "1" or 1
 * accordingly. The image list is serialized along with the rest, which works because ImageModel is
 * Serializable too.
 */
package com.jallebex.patient.prescription.model;

import java.io.Serializable;
import java.util.List;

/**
 * 处方概要信息
 */
public class PrsAppModel implements Serializable {
	private static final long serialVersionUID = 1L;
	private String appId;
	private String orderId;
	private String prescripNo;//处方编号
	private String checkStatus;//0 待审 1 已审 2 拒审
	private String isOrderConfirm;//"1" 已确认订单
	private List<ImageModel> imageModels;//处方图片
	private String patientName;
	private String sex;
	private String createTime;//提交时间
	private String checkTime;//审核时间
	private String hospitalName;
	private String department;
	private String doctorName;
	private String diagnoseResult;//诊断结果
	private String pharmacistName;//审核药师
	private String certificateNo;//药师证书编号
	private String checkDesc;//审核意见
	private String rejectReason;//拒审原因
	private int prsSource;//0 时可取消
	private int isChecking;//1 审核中

	public String getAppId() {
		return appId;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getPrescripNo() {
		return prescripNo;
	}

	public String getCheckStatus() {
		return checkStatus;
	}

	public String getIsOrderConfirm() {
		return isOrderConfirm;
	}

	/**
	 * Returns the held list itself, not a copy, so changes made through it affect this object. It
	 * is null if no list was ever assigned.
	 */
	public List<ImageModel> getImageModels() {
		return imageModels;
	}

	public String getPatientName() {
		return patientName;
	}

	public String getSex() {
		return sex;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getCheckTime() {
		return checkTime;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public String getDepartment() {
		return department;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public String getDiagnoseResult() {
		return diagnoseResult;
	}

	public String getPharmacistName() {
		return pharmacistName;
	}

	public String getCertificateNo() {
		return certificateNo;
	}

	public String getCheckDesc() {
		return checkDesc;
	}

	public String getRejectReason() {
		return rejectReason;
	}

	public int getPrsSource() {
		return prsSource;
	}

	public int getIsChecking() {
		return isChecking;
	}
}
