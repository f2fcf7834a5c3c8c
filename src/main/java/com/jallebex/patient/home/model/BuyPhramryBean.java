/*
 * Fieldless serializable type; it exists only to parameterise the list adapter.
 */
package com.jallebex.patient.home.model;

import java.io.Serializable;

/**
 * 药店详情列表项的类型参数（PharmacyActivity 的 MyArrayAdapter），代码不读取其字段。
 */
public class BuyPhramryBean implements Serializable {
    private static final long serialVersionUID = 1L;
}
