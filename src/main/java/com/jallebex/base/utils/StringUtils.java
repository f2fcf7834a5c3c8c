/*
 * Number and text helpers that format amounts in Chinese currency style, parse decimal strings
 * with a chosen rounding scale, and choose a message from a server result. Null, blank or
 * unsupported input becomes an empty string or zero instead of throwing, except that text which is
 * not a number throws.
 */
package com.jallebex.base.utils;

import com.jallebex.patient.common.model.ReturnData;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class StringUtils {

	/**
	 * A String is parsed as a BigDecimal and a Number is formatted as it is; any other type,
	 * including null, gives "". A string that does not parse is caught and also gives "".
	 */
	public static String formatCurrency(Object val) {
		String retValue = "";
		try {

			NumberFormat nf = DecimalFormat.getCurrencyInstance(Locale.CHINA);// 货币
																				// 格式化
			if (val instanceof String) {
				retValue = nf.format(new BigDecimal((String)val));
			} else if (val instanceof Number) {
				retValue = nf.format(val);
			}
		} catch (Exception e) {
			retValue = "";
			e.printStackTrace();
		}
		return retValue;
	}

	public static String formatCurrencyForOrder(BigDecimal val) {
		// A null val still gets the suffix, so the result is just "元".
		return formatCurrency(val)+"元";
	}

	public static BigDecimal getBigDecimal(String s, int smallCount) {
		BigDecimal n = new BigDecimal(0);
		if (!isEmpty(s)) {
			// The pattern strips all whitespace, including inner spaces. For example, " 1 2.345 "
			// with smallCount 2 becomes 12.345 and then rounds half-up to 12.35. A negative
			// smallCount keeps the parsed scale, and non-numeric text throws
			// NumberFormatException.
			n = new BigDecimal(s.replaceAll("\\s*", ""));
			if (smallCount >= 0)
				n = n.setScale(smallCount, BigDecimal.ROUND_HALF_UP);
		}
		return n;
	}

	public static BigDecimal getBigDecimal(BigDecimal s, int smallCount) {
		return s != null ? getBigDecimal(s.toString(), smallCount)
				: new BigDecimal(0);
	}

	/**
	 * 返回提示信息
	 * 
	 * @param t
	 * @param okMsg
	 * @param errMsg
	 * @return
	 */
	public static String getTipsMsg(ReturnData t, String okMsg, String errMsg) {
		// Precedence is okMsg on success, then the result's own message, then errMsg. A null t
		// therefore gives errMsg.
		if (t != null && t.isOk())
			return okMsg;
		if (t != null && t.getMsg() != null)
			return t.getMsg();
		return errMsg;
	}

	/**
	 * 判断字符串是否为""或null
	 * 
	 * @param s
	 *            ：需要判断的字符串
	 * @return 有值，返回false；没值，返回true;
	 * */
	public static Boolean isEmpty(String s) {
		if (s == null || "".equals(s)) {
			return true;
		} else if ("".equals(s.trim())) {
			// 字符串去左右空格再判断
			return true;
		}
		return false;
	}
}
