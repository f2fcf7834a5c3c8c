/*
 * Holds one review entry for an order: the order it belongs to, free text, a numeric score, an
 * ordering number, and the id, code, name and type of the review index it rates. Every field
 * starts non-null, as an empty string or a zero Long, so a fresh instance can be read before any
 * setter runs. The setters still accept null. The copy method overwrites all eight fields from
 * another instance in one step.
 */
package com.jallebex.patient.order.model;

import java.io.Serializable;

public class OrderReviewModel implements Serializable {
    //订单ID
    private String orderId="";
    //评论内容
    private String reviewDescription="";
    //打分
    private Long score=new Long(0);
    //SortNo
    private Long sortNo=new Long(0);
    //ReviewIndexId
    private String reviewIndexId="";
    //ReviewIndexCode
    private String reviewIndexCode="";
    //ReviewIndexName
    private String reviewIndexName="";
    //ReviewIndexType
    private String reviewIndexType="";

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getReviewDescription() {
        return reviewDescription;
    }

    public void setReviewDescription(String reviewDescription) {
        this.reviewDescription = reviewDescription;
    }

    /**
     * The score starts as a boxed Long of 0 and is returned as stored, so it is null if a setter
     * put null there.
     */
    public Long getScore() {
        return score;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    public Long getSortNo() {
        return sortNo;
    }

    public void setSortNo(Long sortNo) {
        this.sortNo = sortNo;
    }

    public String getReviewIndexId() {
        return reviewIndexId;
    }

    public void setReviewIndexId(String reviewIndexId) {
        this.reviewIndexId = reviewIndexId;
    }

    public String getReviewIndexCode() {
        return reviewIndexCode;
    }

    public void setReviewIndexCode(String reviewIndexCode) {
        this.reviewIndexCode = reviewIndexCode;
    }

    public String getReviewIndexName() {
        return reviewIndexName;
    }

    public void setReviewIndexName(String reviewIndexName) {
        this.reviewIndexName = reviewIndexName;
    }

    public String getReviewIndexType() {
        return reviewIndexType;
    }

    public void setReviewIndexType(String reviewIndexType) {
        this.reviewIndexType = reviewIndexType;
    }

    /**
     * Copies every field by reference from item; Strings and Longs are immutable, so the two
     * objects cannot affect each other afterwards. A null item leaves this object unchanged
     * instead of throwing.
     */
    public void copy(OrderReviewModel item) {
        if (item != null) {
            this.orderId = item.orderId;
            this.reviewDescription = item.reviewDescription;
            this.score = item.score;
            this.sortNo = item.sortNo;
            this.reviewIndexId = item.reviewIndexId;
            this.reviewIndexCode = item.reviewIndexCode;
            this.reviewIndexName = item.reviewIndexName;
            this.reviewIndexType = item.reviewIndexType;
        }
    }
}
