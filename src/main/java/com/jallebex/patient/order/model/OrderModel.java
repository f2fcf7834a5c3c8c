/*
 * Result of one order-list query: a count for each tab and one page of OrderListModel rows. The
 * counts start at 0 rather than null, but their setters accept null. orderListModels stays null
 * until it is set. OrderFragment calls size() on it, so a parsed reply must fill it.
 */
package com.jallebex.patient.order.model;

import java.io.Serializable;
import java.util.List;

public class OrderModel implements Serializable {

    private Integer waitUserConfimOrder = 0;
    private Integer waitPaidOrder = 0;
    private Integer waitReviewOrder = 0;
    private Integer allOrder = 0;

    public Integer getWaitUserConfimOrder() {
        return waitUserConfimOrder;
    }

    public void setWaitUserConfimOrder(Integer waitUserConfimOrder) {
        this.waitUserConfimOrder = waitUserConfimOrder;
    }

    public Integer getWaitPaidOrder() {
        return waitPaidOrder;
    }

    public void setWaitPaidOrder(Integer waitPaidOrder) {
        this.waitPaidOrder = waitPaidOrder;
    }

    public Integer getWaitReviewOrder() {
        return waitReviewOrder;
    }

    public void setWaitReviewOrder(Integer waitReviewOrder) {
        this.waitReviewOrder = waitReviewOrder;
    }

    public Integer getAllOrder() {
        return allOrder;
    }

    public void setAllOrder(Integer allOrder) {
        this.allOrder = allOrder;
    }

    /**
     * One page of rows; OrderFragment appends these to the rows it already shows.
     */
    private List<OrderListModel> orderListModels;

    public List<OrderListModel> getOrderListModels() {
        return orderListModels;
    }

    public void setOrderListModels(List<OrderListModel> orderListModels) {
        this.orderListModels = orderListModels;
    }
}
