/*
 * Empty serializable base; subclasses declare all the fields, and serialisation covers them
 * through this type.
 */
package com.jallebex.patient.common.model;

import java.io.Serializable;

/**
 * 服务器数据对象的基类（PersonalDetail、RegionData 继承它），由 Gson 填充。
 */
public class BaseData implements Serializable {
	private static final long serialVersionUID = 1L;
}
