/*
 * Order data that submitOrder turns into JSON with Gson and then encrypts, so the field names here
 * become the JSON keys. The constructor maps its snake_case arguments onto camelCase fields, for
 * example ship_time into shipDate, and items is a raw List.
 */
package com.jallebex.patient.order.model;

import java.util.List;

public class NewOrderText {
    String shipmentMethod;
    String paymentMethod;
    String shipDate;
    String couponId;
    private String provinceCode;
    private String cityCode;
    private String userAgent;
    private String addressId;

    public NewOrderText(String provinceCode, String cityCode, String userAgent, String addressId, String shipment_method, String payment_method, String ship_time, String coupon_id, List line_items) {
        this.provinceCode = provinceCode;
        this.cityCode = cityCode;
        this.userAgent = userAgent;
        this.addressId = addressId;
        this.shipmentMethod = shipment_method;
        this.paymentMethod = payment_method;
        this.shipDate = ship_time;
        this.couponId = coupon_id;
        this.items = line_items;
    }

    private List items;
}
