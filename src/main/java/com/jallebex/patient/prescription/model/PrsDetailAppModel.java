/*
 * Serializable container for one prescription's detail view: its summary model, its content lines
 * and its review steps. Each field holds whatever the caller sets, with no checks and no defaults,
 * so every field is null until a setter runs. The getters return the stored lists themselves.
 */
package com.jallebex.patient.prescription.model;

import com.jallebex.patient.order.model.OrderDetailModel;
import com.jallebex.patient.order.model.ProcessStepsModel;

import java.io.Serializable;
import java.util.List;

/**
 * 处方详情
 *
 */
public class PrsDetailAppModel implements Serializable {
	
	private static final long serialVersionUID = 6251977542719378082L;
	
	private PrsAppModel prsAppModel; //处方概要信息
	private List<OrderDetailModel> orderDetails; //处方的详细处方内容
	private List<ProcessStepsModel> processStepsModels; //处方的审核步骤信息
	
	public List<OrderDetailModel> getOrderDetails() {
		return orderDetails;
	}
	public void setOrderDetails(List<OrderDetailModel> orderDetails) {
		this.orderDetails = orderDetails;
	}
	public PrsAppModel getPrsAppModel() {
		return prsAppModel;
	}
	public void setPrsAppModel(PrsAppModel prsAppModel) {
		this.prsAppModel = prsAppModel;
	}
	public List<ProcessStepsModel> getProcessStepsModels() {
		return processStepsModels;
	}
	public void setProcessStepsModels(List<ProcessStepsModel> processStepsModels) {
		this.processStepsModels = processStepsModels;
	}
}
