/*
 * Flat profile model with the same scalar fields as PersonalDetail but no base class. Its
 * orderCountMap, prsCountMap and commodityList are kept as strings instead of typed objects.
 * Turning those strings into counts or products is left to the code that uses this class, since
 * every member here is a plain getter or setter.
 */
package com.jallebex.patient.personal.model;

public class PersonalDt {

    private String displayName;
    /**
     * An int flag, so a value that is never assigned reads as 0.
     */
    private int isValidate;
    private String thumbnailPath;
    private String sex;
    private int couponsNum;
    private int shopCartNum;
    private int leaveMessageNum;
    private int messageCount;
    /**
     * These three fields hold whatever text was assigned; nothing here parses or validates it, so
     * an empty or malformed value passes through unchanged.
     */
    private String orderCountMap;
    private String prsCountMap;
    private String commodityList;
    /**
     * userPoint and usableAmount are ints that default to 0, unlike the string amounts in
     * FinaceModel.
     */
    private int userPoint;
    private int usableAmount;

    public String getGradeName() {
        return gradeName;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    private String gradeName;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    private String userCode;

    public String getIsFinanceUser() {
        return isFinanceUser;
    }

    public void setIsFinanceUser(String isFinanceUser) {
        this.isFinanceUser = isFinanceUser;
    }

    /**
     * A String rather than a boolean, so checks against it compare text.
     */
    private String isFinanceUser;
    public int getUserPoint() {
        return userPoint;
    }

    public void setUserPoint(int userPoint) {
        this.userPoint = userPoint;
    }

    public int getUsableAmount() {
        return usableAmount;
    }

    public void setUsableAmount(int usableAmount) {
        this.usableAmount = usableAmount;
    }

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

    public String getOrderCountMap() {
        return orderCountMap;
    }

    public void setOrderCountMap(String orderCountMap) {
        this.orderCountMap = orderCountMap;
    }

    public String getPrsCountMap() {
        return prsCountMap;
    }

    public void setPrsCountMap(String prsCountMap) {
        this.prsCountMap = prsCountMap;
    }

    public String getCommodityList() {
        return commodityList;
    }

    public void setCommodityList(String commodityList) {
        this.commodityList = commodityList;
    }
}
