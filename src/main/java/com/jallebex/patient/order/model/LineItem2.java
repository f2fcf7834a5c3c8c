/*
 * Write-only request row: setters only, built in code and then serialised, so renaming a field
 * changes what the server receives.
 */
package com.jallebex.patient.order.model;

import java.io.Serializable;

/**
 * 确认订单时提交的一行（OrderConfirmParam.items），字段名即请求的键
 */
public class LineItem2 implements Serializable {
    private String orderNo;
    private String id;//订单明细 id
    private int amount;//数量

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
