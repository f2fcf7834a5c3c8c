/*
 * Read-only row of a balance statement. All seven values are strings, including amount, createTime
 * and status, so any arithmetic, date formatting or numeric comparison is left to the caller.
 */
package com.jallebex.patient.personal.model;

/**
 * 金融收支明细的一行。isDeposit 为 "0" 时是订单消费，可按 orderId 打开订单。
 */
public class FinanceBalanceDetailModels {
    private String createTime;
    private String amount;
    private String billType;
    private String isDeposit;
    private String orderNo;
    private String orderId;
    private String status;

    public String getCreateTime() {
        return createTime;
    }

    public String getAmount() {
        return amount;
    }

    public String getBillType() {
        return billType;
    }

    public String getIsDeposit() {
        return isDeposit;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getStatus() {
        return status;
    }
}
