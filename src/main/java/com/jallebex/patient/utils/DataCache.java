/*
 * Holds static state that lives for the whole process and is shared across screens: a generic
 * key/value map, the city table, the identity-check flag and the located city name. addAllCities
 * fills the city table, which is then searched linearly by code or by name. getCityCode combines
 * the table with the city saved through Tools and the name that Tools.localMine records here. It
 * therefore returns null until one of those names is present and the table has been loaded.
 */
package com.jallebex.patient.utils;

import android.content.Context;

import com.jallebex.patient.personal.model.City;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 进程内的静态缓存：城市表、认证状态、定位结果（"latitude"、"longtitude"）等。
 */
public class DataCache {

	private static final List<City> cityList = new ArrayList<City>();

	private static final Map<String, Object> data = new HashMap<String, Object>();

	private static Integer isValidate;

	private static String localCityName;

	/**
	 * These accessors are synchronized because Tools.localMine writes the coordinates from a
	 * background thread.
	 */
	public static synchronized Object getData(String key) {
		return data.get(key);
	}

	public static synchronized void putData(String key, Object value) {
		data.put(key, value);
	}

	/**
	 * 城市表（省与市在同一列表中，以 parentId 关联）。
	 */
	public static List<City> getCityList() {
		return cityList;
	}

	public static void addAllCities(List<City> cities) {
		if (cities != null) {
			// Each call appends to the list and never replaces it, and every lookup returns the
			// first matching entry.
			cityList.addAll(cities);
		}
	}

	/**
	 * 根据编码取城市（或省）名称，找不到时返回 null。
	 */
	public static String getCityName(String code) {
		City city = findByCode(code);
		return city == null ? null : city.getName();
	}

	/**
	 * 根据编码取是否直辖（"1" 为直辖），找不到或未设置时返回 null。
	 */
	public static String getIsDirect(String code) {
		City city = findByCode(code);
		if (city == null || city.getIsDirect() == null) {
			return null;
		}
		// The value is converted to its string form, so an isDirect of 1 is returned as "1".
		return String.valueOf(city.getIsDirect());
	}

	/**
	 * 当前城市的编码：保存的城市（没有时为定位到的城市）在城市表中的编码，找不到时返回 null。
	 */
	public static String getCityCode(Context context) {
		String name = Tools.getCity(context);
		if (name == null) {
			// A saved city takes precedence, and the located city is used only when nothing has
			// been saved.
			name = localCityName;
		}
		if (name != null) {
			for (City city : cityList) {
				if (name.equals(city.getName())) {
					return city.getCode();
				}
			}
		}
		return null;
	}

	/**
	 * 实名认证状态，未取得时为 null。
	 */
	public static Integer getIsValidate() {
		return isValidate;
	}

	public static void setIsValidate(int value) {
		isValidate = value;
	}

	/**
	 * 定位到的城市名称，未定位时为 null。
	 */
	public static String getLocalCityName() {
		return localCityName;
	}

	public static void setLocalCityName(String name) {
		localCityName = name;
	}

	private static City findByCode(String code) {
		if (code != null) {
			for (City city : cityList) {
				if (code.equals(city.getCode())) {
					return city;
				}
			}
		}
		return null;
	}
}
