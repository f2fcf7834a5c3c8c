/*
 * One drug line of an order or prescription, filled by deserialisation, with setters for the few
 * fields callers may adjust. Quantity here is a BigDecimal, unlike the int quantity of a cart
 * line, so moving a line into the cart needs an explicit conversion such as intValue.
 */
package com.jallebex.patient.order.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 订单（处方）中的一种药品
 */
public class OrderDetailModel implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Identifies this line within the order, apart from sku, which identifies the product.
     */
    private String orderDetailId;
    private String sku;
    private String medName;//药品名称
    private String commonName;//通用名
    private String projectShortName;
    private String imagePath;
    private String spec;//规格
    private String unit;//单位
    private String drugForm;//剂型
    private String directions;//用法用量
    /**
     * All three amounts stay null when absent, so arithmetic on amount, unitPrice or
     * discountAmount must check for null first.
     */
    private BigDecimal amount;//数量
    private BigDecimal unitPrice;//单价
    private BigDecimal discountAmount;//优惠金额

    public String getOrderDetailId() {
        return orderDetailId;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getMedName() {
        return medName;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getProjectShortName() {
        return projectShortName;
    }

    public void setProjectShortName(String projectShortName) {
        this.projectShortName = projectShortName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getSpec() {
        return spec;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    /**
     * unit and directions have no setters, so they keep whatever the reply contained.
     */
    public String getUnit() {
        return unit;
    }

    public String getDrugForm() {
        return drugForm;
    }

    public void setDrugForm(String drugForm) {
        this.drugForm = drugForm;
    }

    public String getDirections() {
        return directions;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }
}
