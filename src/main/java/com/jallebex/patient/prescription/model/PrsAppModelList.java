/*
 * Serializable holder for one patient's prescription list plus four review counters: waiting,
 * approved, rejected and all. Callers set each counter on its own, and nothing here derives them
 * from the list or keeps them in step with it. The counters start at zero and the list starts as
 * null.
 */
package com.jallebex.patient.prescription.model;

import java.io.Serializable;
import java.util.List;

/**
 * 处方列表
 *
 */
public class PrsAppModelList implements Serializable {
	private static final long serialVersionUID = 6674610862036504692L;
	private List<PrsAppModel> userPrsAppModels;//患者所对应的处方列表
	/**
	 * The counters are boxed Integers, so a caller may set one to null, and its getter then
	 * returns null rather than zero.
	 */
	private Integer waitCheckPrs = new Integer(0);//待审处方数量
	private Integer passCheckPrs = new Integer(0); //已审处方数量
	private Integer rejectCheckPrs = new Integer(0); //拒审处方数量
	private Integer allPrs = new Integer(0); //所有处方数量
	
	
	public Integer getWaitCheckPrs() {
		return waitCheckPrs;
	}
	public void setWaitCheckPrs(Integer waitCheckPrs) {
		this.waitCheckPrs = waitCheckPrs;
	}
	public Integer getPassCheckPrs() {
		return passCheckPrs;
	}
	public void setPassCheckPrs(Integer passCheckPrs) {
		this.passCheckPrs = passCheckPrs;
	}
	public Integer getRejectCheckPrs() {
		return rejectCheckPrs;
	}
	public void setRejectCheckPrs(Integer rejectCheckPrs) {
		this.rejectCheckPrs = rejectCheckPrs;
	}
	public Integer getAllPrs() {
		return allPrs;
	}
	public void setAllPrs(Integer allPrs) {
		this.allPrs = allPrs;
	}
	public List<PrsAppModel> getUserPrsAppModels() {
		return userPrsAppModels;
	}
	public void setUserPrsAppModels(List<PrsAppModel> userPrsAppModels) {
		this.userPrsAppModels = userPrsAppModels;
	}
	
	
}
