/*
 * Read-only coupon record with getters only. endDate is a long and amount an int, so the face
 * value holds whole units and cannot carry a fraction.
 */
package com.jallebex.patient.personal.model;

/**
 * 优惠券：genus 类别，endDate 截止时间（毫秒），amount 面额（元）。
 */
public class MyCoupons {
    private String id;
    private String genus;
    private long endDate;
    private String description;
    private int amount;

    public String getId() {
        return id;
    }

    public String getGenus() {
        return genus;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getDescription() {
        return description;
    }

    public int getAmount() {
        return amount;
    }
}
