/*
 * Read-only banner entry with getters only, filled by deserialisation; a missing field stays null,
 * and the class is serializable so an entry can be passed between screens.
 */
package com.jallebex.patient.home.model;

import java.io.Serializable;

/**
 * 首页轮播图（/appActivity/getBanner.do 的 data 数组中的一项），由 Gson 填充。
 */
public class Banners implements Serializable {
    private static final long serialVersionUID = 1L;
    private String bannerId;//轮播图id，无跳转地址时用于拼详情地址
    private String image;//图片地址
    private String title;//标题
    private String redirectWay;//跳转地址，空时打开详情页

    public String getBannerId() {
        return bannerId;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getRedirectWay() {
        return redirectWay;
    }
}
