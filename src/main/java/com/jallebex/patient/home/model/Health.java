/*
 * Read-only article bean with getters only; it is serializable so the whole article can be placed
 * in an Intent, and content must be rendered as HTML rather than shown as plain text.
 */
package com.jallebex.patient.home.model;

import java.io.Serializable;

/**
 * 健康知识 / 医生课堂文章，由 Gson 填充，并以 "health" 放入 Intent。
 */
public class Health implements Serializable {
    private static final long serialVersionUID = 1L;
    private String image;//列表图片地址
    private String title;//标题
    private String content;//正文（HTML）
    private String manner;//类型："03" 健康知识，"04" 医生课堂

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getManner() {
        return manner;
    }
}
