/*
 * Read-only list entry for one product, except followFlag, which has a setter so the follow state
 * can change in place. followFlag and category are plain strings, so callers compare them as text,
 * for example against "true".
 */
package com.jallebex.patient.product.model;

/**
 * 商品（searchCommodity.do 的列表项）
 */
public class Product {
    private String sku;
    private String commodityName;//商品名称
    private String projectShortName;
    private String imagePath;
    private String spec;//规格
    private String unit;//单位
    private String manufacturer;//生产厂家
    private String category;//处方药 / OTC甲类 / OTC乙类
    private String followFlag;//"true" 已关注

    public String getSku() {
        return sku;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public String getProjectShortName() {
        return projectShortName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getSpec() {
        return spec;
    }

    public String getUnit() {
        return unit;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getCategory() {
        return category;
    }

    public String getFollowFlag() {
        return followFlag;
    }

    public void setFollowFlag(String followFlag) {
        this.followFlag = followFlag;
    }
}
