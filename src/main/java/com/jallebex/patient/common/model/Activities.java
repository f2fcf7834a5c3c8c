/*
 * Serializable type with no fields, used only so a list of entries can be kept and passed on.
 */
package com.jallebex.patient.common.model;

import java.io.Serializable;

/**
 * 活动列表（/appActivity/getActivityList.do）中的一项，由 Gson 填充。
 * 代码只保存列表，不读取其中的字段。
 */
public class Activities implements Serializable {
	private static final long serialVersionUID = 1L;
}
