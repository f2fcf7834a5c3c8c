/*
 * Holds one cart line as a serializable bean of identifiers, display text, quantity and money
 * amounts, read and written through accessors. copy overwrites every field from another item in
 * one call, so one instance can take on another's whole state in a single step.
 */
package com.jallebex.patient.cart.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 购物车中的商品
 */
public class CartItem implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Identifies the cart row itself; sku separately identifies the product.
     */
    private String id;//购物车行 id
    private String sku;
    private String commodityName;
    private String projectShortName;
    private String imagePath;
    private String spec;//规格
    private String unit;//单位
    private String drugForm;//剂型
    /**
     * A primitive int, so an item never given a quantity reads as 0 rather than null.
     */
    private int quantity;//数量
    /**
     * Both money amounts are null until set or parsed, so any arithmetic on them must check for
     * null first.
     */
    private BigDecimal price;//单价
    private BigDecimal discountAmount;//优惠金额

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public void setCommodityName(String commodityName) {
        this.commodityName = commodityName;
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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * There is no setter for drugForm; copy is the only way shown to change it after creation.
     */
    public String getDrugForm() {
        return drugForm;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    /**
     * Copies every field from item. A null item leaves this object unchanged.
     */
    public void copy(CartItem item) {
        // References are assigned directly, so the String and BigDecimal values are shared with
        // item; both types are immutable, so later setter calls on item do not reach this object.
        if (item != null) {
            this.id = item.id;
            this.sku = item.sku;
            this.commodityName = item.commodityName;
            this.projectShortName = item.projectShortName;
            this.imagePath = item.imagePath;
            this.spec = item.spec;
            this.unit = item.unit;
            this.drugForm = item.drugForm;
            this.quantity = item.quantity;
            this.price = item.price;
            this.discountAmount = item.discountAmount;
        }
    }
}
