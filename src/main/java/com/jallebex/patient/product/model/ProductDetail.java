/*
 * Extends Product with two extra read-only strings, so a detail object works wherever a Product is
 * expected.
 */
package com.jallebex.patient.product.model;

/**
 * 商品详情（getOrderCmdDetail.do），商品字段外加说明和通用名
 */
public class ProductDetail extends Product {
    private String content;//说明（HTML）
    private String commonName;//通用名

    public String getContent() {
        return content;
    }

    public String getCommonName() {
        return commonName;
    }
}
