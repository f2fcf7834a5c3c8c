/*
 * Carries what an order screen shows: identifiers, status code and name, time and payment text,
 * receiver and address, the money amounts, and lists of process steps, line items and reviews. It
 * only stores values; nothing here computes totals or checks that the amounts agree. Scalar fields
 * start as empty strings or zero BigDecimals. Because the class is Serializable, serializing an
 * instance also needs the objects in its lists to be serializable.
 */
package com.jallebex.patient.order.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class OrderViewModel implements Serializable {
    private String projectShortName="";
    /**
     * Points and amounts use BigDecimal so decimal values avoid binary floating-point rounding.
     * BigDecimal equals also compares scale, so 0 and 0.00 are unequal there, while compareTo
     * treats them as equal.
     */
    private BigDecimal consumePoint=new BigDecimal(0);
    private BigDecimal consumeAmount=new BigDecimal(0);

    public String getProjectShortName() {
        return projectShortName;
    }

    public void setProjectShortName(String projectShortName) {
        this.projectShortName = projectShortName;
    }

    public BigDecimal getConsumePoint() {
        return consumePoint;
    }

    public void setConsumePoint(BigDecimal consumePoint) {
        this.consumePoint = consumePoint;
    }

    public BigDecimal getConsumeAmount() {
        return consumeAmount;
    }

    public void setConsumeAmount(BigDecimal consumeAmount) {
        this.consumeAmount = consumeAmount;
    }

    //订单ID
    private String orderId="";
    //订单编号
    private String orderNo="";
    //下单时间
    private String orderTime="";
    //App订单状态码
    private String appOrderStatusCode="";
    //App订单状态名称
    private String appOrderStatusName="";
    //支付方式--名称
    private String payMethod="";
    //预估到货时间
    private String predictFreightTime="";
    //收货人
    private String receiver="";
    //手机号
    private String receiverMobile="";
    //完整的收货地址
    private String fullAddress="";
    //普通券优惠金额
    private BigDecimal couponAmount=new BigDecimal("0");
    //金融优惠
    private BigDecimal specialAmount=new BigDecimal("0");
    //实际运费金额
    private BigDecimal actualFreightFee=new BigDecimal("0");
    //实际支付金额
    private BigDecimal actualAmount=new BigDecimal("0");
    //合计金额
    private BigDecimal totalAmount=new BigDecimal("0");
    //AppID
    private String appId="";

    //流程节点集合
    private List<ProcessStepsModel> processStepsModels;

    //订单详情集合
    private List<OrderDetailModel> orderDetails;

    //订单评论
    private List<OrderReviewModel> orderReviewModels;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    /**
     * When this holds one of the OrderTabCode codes, OrderTabCode.getStatusName and getTabNo can
     * resolve its display name and tab.
     */
    public String getAppOrderStatusCode() {
        return appOrderStatusCode;
    }

    public void setAppOrderStatusCode(String appOrderStatusCode) {
        this.appOrderStatusCode = appOrderStatusCode;
    }

    public String getAppOrderStatusName() {
        return appOrderStatusName;
    }

    public void setAppOrderStatusName(String appOrderStatusName) {
        this.appOrderStatusName = appOrderStatusName;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getPredictFreightTime() {
        return predictFreightTime;
    }

    public void setPredictFreightTime(String predictFreightTime) {
        this.predictFreightTime = predictFreightTime;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getReceiverMobile() {
        return receiverMobile;
    }

    public void setReceiverMobile(String receiverMobile) {
        this.receiverMobile = receiverMobile;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    /**
     * Money values start as BigDecimal("0") with scale 0, and each getter returns the value as
     * stored, including null if a setter put null there.
     */
    public BigDecimal getCouponAmount() {
        return couponAmount;
    }

    public void setCouponAmount(BigDecimal couponAmount) {
        this.couponAmount = couponAmount;
    }

    public BigDecimal getSpecialAmount() {
        return specialAmount;
    }

    public void setSpecialAmount(BigDecimal specialAmount) {
        this.specialAmount = specialAmount;
    }

    public BigDecimal getActualFreightFee() {
        return actualFreightFee;
    }

    public void setActualFreightFee(BigDecimal actualFreightFee) {
        this.actualFreightFee = actualFreightFee;
    }

    public BigDecimal getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(BigDecimal actualAmount) {
        this.actualAmount = actualAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Unlike the scalars, the three list fields start null rather than empty, so callers must
     * null-check before looping. The getter returns the stored list object itself, so changes made
     * through it show up in this model.
     */
    public List<ProcessStepsModel> getProcessStepsModels() {
        return processStepsModels;
    }

    public void setProcessStepsModels(List<ProcessStepsModel> processStepsModels) {
        this.processStepsModels = processStepsModels;
    }

    public List<OrderDetailModel> getOrderDetails() {
        return orderDetails;
    }

    public void setOrderDetails(List<OrderDetailModel> orderDetails) {
        this.orderDetails = orderDetails;
    }

    public List<OrderReviewModel> getOrderReviewModels() {
        return orderReviewModels;
    }

    /**
     * Keeps the caller's list object, so later changes the caller makes to that list are visible
     * here.
     */
    public void setOrderReviewModels(List<OrderReviewModel> orderReviewModels) {
        this.orderReviewModels = orderReviewModels;
    }
}
