/*
 * Holds checkout choices (shipment method, coupon, payment, receive time, seller, delivery and an
 * Address) and saves them as JSON in the app's private SharedPreferences file named after the
 * package. Entries are keyed by the current user's id, optionally followed by a caller string, so
 * each user and suffix gets its own slot. Each read is one-shot: getData parses the stored entry
 * and then removes it in a finally block, so a second read returns an object whose fields are all
 * null. With no current user, writes are skipped, while reads and removals use a blank key.
 */
package com.jallebex.patient.personal.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.jallebex.patient.GlobalEnvironment;

public class LogisticTransferData {

    /**
     * Gson serialises these fields by name, so renaming one changes the stored JSON, and entries
     * saved earlier lose that value on the next read.
     */
    private String shipment_method;
    private String imagPath;
    private String myCoupon_amount;
    private String myCoupon_id;
    private String payment;
    private String recevieTime;
    private String sellerId;

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getRecevieTime() {
        return recevieTime;
    }

    public void setRecevieTime(String recevieTime) {
        this.recevieTime = recevieTime;
    }

    private String delivery;

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    private Address address;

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

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    /**
     * Shared Gson instance; Gson skips static fields, so it never appears in the stored JSON.
     */
    private static final transient Gson gson = new Gson();

    /**
     * Serialises data under the plain user id and commits synchronously; with no current user
     * nothing is written.
     */
    public static void writeToLocalStorage(LogisticTransferData data, Context context) {
        SharedPreferences.Editor sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        User usr = GlobalEnvironment.getEnv().getUser_2();
        if (usr != null) {
            sp.putString(usr.getId(), gson.toJson(data));
            sp.commit();
        }
    }

    /**
     * A missing key yields "{}", which Gson turns into an instance with all fields null rather
     * than null; only a thrown exception gives null. The finally block deletes the entry in both
     * cases, so the data can be read only once.
     */
    public static LogisticTransferData getData(Context context) {
        try {
            User usr = GlobalEnvironment.getEnv().getUser_2();
            String key = "";
            if (usr != null) key = usr.getId();
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return gson.fromJson(sp.getString(key, "{}"), LogisticTransferData.class);
        } catch (Exception e) {
            return null;
        } finally {
            removeData(context);
        }
    }

    /**
     * Removes the unsuffixed user entry, using the same key rule as the first writeToLocalStorage
     * and getData.
     */
    private static void removeData(Context context) {
        SharedPreferences.Editor sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        User usr = GlobalEnvironment.getEnv().getUser_2();
        String key = "";
        if (usr != null) key = usr.getId();
        sp.remove(key);
        sp.commit();
    }


    /**
     * The key is the user id followed by autoString; for example, id "42" with "order" gives
     * "42order", which keeps it apart from the plain-id slot. A null autoString is appended as the
     * text null.
     */
    public static void writeToLocalStorage(LogisticTransferData data, String autoString, Context context) {
        SharedPreferences.Editor sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        User usr = GlobalEnvironment.getEnv().getUser_2();
        if (usr != null) {
            String key = usr.getId() + autoString;
            sp.putString(key, gson.toJson(data));
            sp.commit();
        }
    }

    /**
     * Same one-shot read as getData(Context), but on the suffixed key, so it needs the same
     * autoString that was used to write.
     */
    public static LogisticTransferData getData(Context context, String autoString) {
        try {
            User usr = GlobalEnvironment.getEnv().getUser_2();
            String key = "";
            if (usr != null) key = usr.getId() + autoString;
            SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            return gson.fromJson(sp.getString(key, "{}"), LogisticTransferData.class);
        } catch (Exception e) {
            return null;
        } finally {
            removeData(context, autoString);
        }
    }

    /**
     * Public, so callers can discard a suffixed entry without reading it; with no current user it
     * removes the blank key.
     */
    public static void removeData(Context context, String autoString) {
        SharedPreferences.Editor sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        User usr = GlobalEnvironment.getEnv().getUser_2();
        String key = "";
        if (usr != null) key = usr.getId() + autoString;
        sp.remove(key);
        sp.commit();
    }


}
