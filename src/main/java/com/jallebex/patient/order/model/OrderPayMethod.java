/*
 * Payment methods, each with a two-digit code and a display name. The static getName scans the
 * values in order and returns the name of the first matching code, or "" when none matches. code
 * must be non-null, because equals is called on it.
 */
package com.jallebex.patient.order.model;

public enum OrderPayMethod {
	PAY_MONEY("01", "现金"),
	PAY_CARD("02", "刷卡"),
	PAY_UNION("11", "银联"),
	PAY_ONLINE("12", "网上银行"),
	PAY_FIN("21", "金融");

	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	private OrderPayMethod(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public static String getName(String code) {
		String name="";
		for (OrderPayMethod value : OrderPayMethod.values()) {
			if(code.equals(value.getCode())){
				name=value.getName();
				break;
			}
		}
		return name;
	}
}
