/*
 * Stores a single flag through its setter; nothing in the class reads it.
 */
package com.jallebex.patient.ui;

/**
 * 本地图片查看的设置：调用方只设置点击大图时是否关闭。
 */
public class ViewLocalImageBoost {

	/** 点击大图时是否关闭 */
	private boolean outSideHide;

	public void setOutSideHide(boolean outSideHide) {
		this.outSideHide = outSideHide;
	}
}
