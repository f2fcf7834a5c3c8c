package com.jallebex.patient.order.model;

/**
 * 订单行（Order.line_items）
 */
public class LineItem {
}
