/*
 * Holds one entry of the point history, filled by Gson from each element of the response's
 * pointBalanceDetailModels array and kept in the activity's list.
 */
package com.jallebex.patient.point.model;

import java.io.Serializable;

/**
 * Gson matches JSON keys to these field names, so renaming a field breaks its mapping; keys absent
 * from the response leave ints at 0 and strings null. The adapter shows only the item, time,
 * voucher number and point value.
 */
public class PointItem implements Serializable {
    private String consumeTime;//消费时间
    private int balance;//余额
    /**
     * The adapter formats this value through Tools.dataFormat before showing it.
     */
    private int pointValue;//变动积分
    private String consumeType;//变动类型
    private String description;//变动描述
    private String pointBalanceId;
    private String voucherNo;//消费或提现订单号或其他凭证号
    private String consumeItem;//项目

    public String getConsumeTime() {
        return consumeTime;
    }

    public void setConsumeTime(String consumeTime) {
        this.consumeTime = consumeTime;
    }
    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getPointValue() {
        return pointValue;
    }

    public void setPointValue(int pointValue) {
        this.pointValue = pointValue;
    }

    public String getConsumeType() {
        return consumeType;
    }

    public void setConsumeType(String consumeType) {
        this.consumeType = consumeType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPointBalanceId() {
        return pointBalanceId;
    }

    public void setPointBalanceId(String pointBalanceId) {
        this.pointBalanceId = pointBalanceId;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getConsumeItem() {
        return consumeItem;
    }

    public void setConsumeItem(String consumeItem) {
        this.consumeItem = consumeItem;
    }
}
