package com.jallebex.patient.order.model;

/**
 * 订单列表中的一个订单（OrderModel.orderListModels），与订单详情同一结构
 */
public class OrderListModel extends OrderViewModel {
}
