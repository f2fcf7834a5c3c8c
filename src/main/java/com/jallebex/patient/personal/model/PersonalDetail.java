/*
 * Carries a user's profile summary: display name, avatar path, sex, grade, user code, token,
 * points, usable amount, several message and cart counters, typed order and check-status counts,
 * and a product list. It extends BaseData and adds only plain accessors. Unlike PersonalDt, which
 * keeps its count maps and commodity list as raw strings, this class holds them as OrderCountData,
 * PrsCountMapData and a List of Product. Nested values are therefore read as typed objects instead
 * of being parsed from text.
 */
package com.jallebex.patient.personal.model;

import com.jallebex.patient.common.model.BaseData;
import com.jallebex.patient.product.model.Product;

import java.util.List;

public class PersonalDetail extends BaseData {
    private String displayName;
    /**
     * Stored as an int, whereas isFinanceUser is a String, so each flag is compared using its own
     * type.
     */
    private int isValidate;
    private String thumbnailPath;
    private String sex;
    private int couponsNum;
    private int shopCartNum;
    private int leaveMessageNum;
    private int messageCount;
    /**
     * Null until set, so callers check it before calling the nested getters.
     */
    private PrsCountMapData prsCountMap;

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    private String gradeName;
    private String isFinanceUser;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    private String userCode;

    public int getUsableAmount() {
        return usableAmount;
    }

    public void setUsableAmount(int usableAmount) {
        this.usableAmount = usableAmount;
    }

    /**
     * An int here but a String in FinaceModel, so values moved between the two need conversion.
     */
    private int usableAmount;

    public OrderCountData getOrderCount() {
        return orderCount;
    }

    public void setOrderCount(OrderCountData orderCount) {
        this.orderCount = orderCount;
    }

    /**
     * Null until set; read the counters through getOrderCount() only after a null check.
     */
    private OrderCountData orderCount;

    public String getIsFinanceUser() {
        return isFinanceUser;
    }

    public void setIsFinanceUser(String isFinanceUser) {
        this.isFinanceUser = isFinanceUser;
    }

    public int getUserPoint() {
        return userPoint;
    }

    public void setUserPoint(int userPoint) {
        this.userPoint = userPoint;
    }

    /**
     * An int, so a value that is never assigned reads as 0.
     */
    private int userPoint;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private String token;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getIsValidate() {
        return isValidate;
    }

    public void setIsValidate(int isValidate) {
        this.isValidate = isValidate;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getCouponsNum() {
        return couponsNum;
    }

    public void setCouponsNum(int couponsNum) {
        this.couponsNum = couponsNum;
    }

    public int getShopCartNum() {
        return shopCartNum;
    }

    public void setShopCartNum(int shopCartNum) {
        this.shopCartNum = shopCartNum;
    }

    public int getLeaveMessageNum() {
        return leaveMessageNum;
    }

    public void setLeaveMessageNum(int leaveMessageNum) {
        this.leaveMessageNum = leaveMessageNum;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public PrsCountMapData getPrsCountMap() {
        return prsCountMap;
    }

    public void setPrsCountMap(PrsCountMapData prsCountMap) {
        this.prsCountMap = prsCountMap;
    }

    public List<Product> getProduct() {
        return product;
    }

    /**
     * Keeps the given list reference without copying, so the caller and this object share the same
     * list.
     */
    public void setProduct(List<Product> product) {
        this.product = product;

    }

    private List<Product> product;

}
