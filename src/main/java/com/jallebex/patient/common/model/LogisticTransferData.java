/*
 * Saves a checkout draft (address, coupon, payment, delivery, seller, receive time) as Gson JSON
 * in the app's package-named SharedPreferences, under the current user's id with an optional
 * suffix. A writeToLocalStorage call stores the draft, and the matching getData call reads it and
 * then always deletes it, so each saved draft can be read only once. The write, read and remove
 * calls must use the same suffix, because the suffix is part of the key. All the static methods
 * share one Gson instance.
 */
package com.jallebex.patient.common.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.personal.model.Address;
import com.jallebex.patient.personal.model.User;

/**
 * 物流业务数据传输类
 *
 */
public class LogisticTransferData {

	/**
	 * Being static, this instance is never written into the stored JSON; only the instance fields
	 * below are.
	 */
	private final static transient Gson gson = new Gson();

	private Address address;
	private String imagPath;
	private String myCoupon_amount; // 优惠券
	private String myCoupon_id; // 优惠券id
	private String delivery;
	private String payment; // 支付类型
	private String shipment_method;

	private String sellerId;
	private String recevieTime;

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getImagPath() {
		return imagPath;
	}

	public void setImagPath(String imagPath) {
		this.imagPath = imagPath;
	}

	public String getMyCoupon_amount() {
		return myCoupon_amount;
	}

	public void setMyCoupon_amount(String myCoupon_amount) {
		this.myCoupon_amount = myCoupon_amount;
	}

	public String getMyCoupon_id() {
		return myCoupon_id;
	}

	public void setMyCoupon_id(String myCoupon_id) {
		this.myCoupon_id = myCoupon_id;
	}

	public String getShipment_method() {
		return shipment_method;
	}

	public void setShipment_method(String shipment_method) {
		this.shipment_method = shipment_method;
	}

	public String getPayment() {
		return payment;
	}

	public void setPayment(String payment) {
		this.payment = payment;
	}

	public String getDelivery() {
		return delivery;
	}

	public String getSellerId() {
		return sellerId;
	}

	public void setSellerId(String sellerId) {
		this.sellerId = sellerId;
	}

	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}

	public String getRecevieTime() {
		return recevieTime;
	}

	public void setRecevieTime(String recevieTime) {
		this.recevieTime = recevieTime;
	}

	/**
	 * Stores the draft only when a user is present; with no user the call does nothing and saves
	 * nothing. commit() writes synchronously, so a getData call made right after sees the value.
	 */
	public static void writeToLocalStorage(LogisticTransferData data,
			Context context) {
		SharedPreferences.Editor sp = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE).edit();
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) {
			sp.putString(user.getId(), gson.toJson(data));
			sp.commit();
		}
	}

	/**
	 * Reads the draft once: the finally block removes the entry even if parsing throws. With no
	 * stored entry, getString returns "{}", so Gson builds an object whose fields are all null,
	 * not a null result. It returns null only when an exception was swallowed.
	 */
	public static LogisticTransferData getData(Context context) {
		LogisticTransferData data = null;
		try {
			User user = GlobalEnvironment.getEnv().getUser_2();
			String key = "";
			if (user != null)
				key = user.getId();
			SharedPreferences sp = context.getSharedPreferences(
					context.getPackageName(), Context.MODE_PRIVATE);
			data = gson.fromJson(sp.getString(key, "{}"),
					LogisticTransferData.class);
		} catch (Exception e) {
		} finally {
			removeData(context);
		}

		return data;
	}

	/**
	 * Builds the key exactly as getData(Context) does, so it deletes the same entry that was just
	 * read.
	 */
	private static void removeData(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE).edit();
		User user = GlobalEnvironment.getEnv().getUser_2();
		String key = "";
		if (user != null)
			key = user.getId();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * The key is the user id followed by autoString, so id "42" with "cart" is stored under
	 * "42cart". This lets one user keep several separate drafts.
	 */
	public static void writeToLocalStorage(LogisticTransferData data,
			String autoString, Context context) {
		SharedPreferences.Editor sp = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE).edit();
		User user = GlobalEnvironment.getEnv().getUser_2();
		if (user != null) {
			String key = user.getId() + autoString;
			sp.putString(key, gson.toJson(data));
			sp.commit();
		}
	}

	/**
	 * Same one-shot read as getData(Context), but it reads and then removes the suffixed key.
	 */
	public static LogisticTransferData getData(Context context,
			String autoString) {
		LogisticTransferData data = null;
		try {
			User user = GlobalEnvironment.getEnv().getUser_2();
			String key = "";
			if (user != null)
				key = user.getId() + autoString;
			SharedPreferences sp = context.getSharedPreferences(
					context.getPackageName(), Context.MODE_PRIVATE);
			data = gson.fromJson(sp.getString(key, "{}"),
					LogisticTransferData.class);
		} catch (Exception e) {
		} finally {
			removeData(context, autoString);
		}
		return data;
	}

	/**
	 * Public, so a caller can discard a suffixed draft without reading it.
	 */
	public static void removeData(Context context, String autoString) {
		SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE).edit();
		User user = GlobalEnvironment.getEnv().getUser_2();
		String key = "";
		if (user != null)
			key = user.getId() + autoString;
		editor.remove(key);
		editor.commit();
	}
}
