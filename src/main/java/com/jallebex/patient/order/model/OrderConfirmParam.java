/*
 * Carries the user's confirmation of an order; confirmOrder sends the whole object under "data".
 * The constructor renames its arguments: shipment_method is stored as freightType, payment_method
 * as payMethod and ship_time as predictFreightDate. The fields are package-private and have no
 * getters.
 */
package com.jallebex.patient.order.model;

import java.io.Serializable;
import java.util.List;

public class OrderConfirmParam implements Serializable  {
    String sellerId;
    List<LineItem2> items;
    String addressId;
    String freightType;
    String payMethod;
    String predictFreightDate;

    String couponId;
    String orderNo;

    String orderAmount;
    String consumePoint;
    public OrderConfirmParam(String sellerId, List<LineItem2> line_items, String address_id, String shipment_method, String payment_method, String ship_time, String coupon_id,String ordNo,String orderAmount,String consumePoint) {
        this.sellerId = sellerId;
        this.items = line_items;
        this.addressId = address_id;
        this.freightType = shipment_method;
        this.payMethod = payment_method;
        this.predictFreightDate = ship_time;
        this.couponId = coupon_id;
        this.orderNo = ordNo;
        this.orderAmount = orderAmount;
        this.consumePoint = consumePoint;
    }
}
