/*
 * Holds an order's details as read from the server, covering patient, doctor, seller, delivery and
 * payment fields, with getters and setters. Two helpers build text from them. statusVmj turns the
 * numeric statusN into the name of an Order.State constant. getDate joins the formatted delivery
 * date with the delivery time text. serialVersionUID is fixed at 1, so serialized instances keep
 * matching after edits that leave the fields compatible.
 */
package com.jallebex.patient.order.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderDetailsDt implements Serializable {
    private static final long serialVersionUID = 1L;
    private String orderNo;//订单号
    private String statusN;//订单状态
    private String patientNamed;//患者
    private String actualAmount;//订单金额
    private String department;
    private String hospitalName;

    private String doctorName;

    private String sellerName;//药店
    private String sellerFullAddress;//药店地址

    /**
     * Epoch milliseconds; getDate formats it through getDateToString.
     */
    private long predictFreightDate;//预计送达日期
    private String predictFreightTime;//送达时间
    private String freightType;//运送方式
    private String payMethod;//支付方式

    private String receiver;//收货人
    private String fullAddress;//详细地址
    private String prsImagePath;//处方图片

    private String provinceName;//所在省
    private String cityName;//市

    private String provinceCode;
    private String cityCode;
    private String mobile;

    /**
     * Starts at zero rather than null, so reading it before any setter still gives a number.
     */
    private BigDecimal userPoint = new BigDecimal(0);

    public BigDecimal getUserPoint() {
        return userPoint;
    }

    public void setUserPoint(BigDecimal userPoint) {
        this.userPoint = userPoint;
    }

    private String specialCouponDiscountFlag;

    public String getSpecialCouponDiscountFlag() {
        return specialCouponDiscountFlag;
    }

    public void setSpecialCouponDiscountFlag(String specialCouponDiscountFlag) {
        this.specialCouponDiscountFlag = specialCouponDiscountFlag;
    }

    /**
     * A primitive float, so it reads 0 until it is set.
     */
    private float specialAmount;

    public float getSpecialAmount() {
        return specialAmount;
    }

    public void setSpecialAmount(float specialAmount) {
        this.specialAmount = specialAmount;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getPrsImagePath() {
        return prsImagePath;
    }

    public void setPrsImagePath(String prsImagePath) {
        this.prsImagePath = prsImagePath;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public void setFullAddress(String fullAddress) {
        this.fullAddress = fullAddress;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getFreightType() {
        return freightType;
    }

    public void setFreightType(String freightType) {
        this.freightType = freightType;
    }

    public String getPredictFreightTime() {
        return predictFreightTime;
    }

    public void setPredictFreightTime(String predictFreightTime) {
        this.predictFreightTime = predictFreightTime;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }



    public String getSellerFullAddress() {
        return sellerFullAddress;
    }

    public void setSellerFullAddress(String sellerFullAddress) {
        this.sellerFullAddress = sellerFullAddress;
    }

    public long getPredictFreightDate() {
        return predictFreightDate;
    }

    public void setPredictFreightDate(long predictFreightDate) {
        this.predictFreightDate = predictFreightDate;
    }

    public String getPatientNamed() {
        return patientNamed;
    }

    public void setPatientNamed(String patientNamed) {
        this.patientNamed = patientNamed;
    }


    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }




    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getStatusN() {
        return statusN;
    }

    public void setStatusN(String statusN) {
        this.statusN = statusN;
    }

    public String getDoctorName() {
        return doctorName;
    }

    public void setDoctorName(String doctorName) {
        this.doctorName = doctorName;
    }

    public String getActualAmount() {
        return actualAmount;
    }

    public void setActualAmount(String actualAmount) {
        this.actualAmount = actualAmount;
    }

    /**
     * Example: statusN "10" gives i = 10 and the result "CONFIRM". A null statusN leaves i at 0,
     * and any unlisted number also gives "". statusN must be digits, because any other text makes
     * Integer.valueOf throw NumberFormatException. The non-empty results are names of Order.State
     * constants.
     */
    public String statusVmj() {
        String s = "";
        int i=0;
        if(getStatusN()!=null)
            i=Integer.valueOf(getStatusN());
        switch (i) {
            case 1:
                s="UNAPPROVED";//待审核
                break;
            case 5:
                s="IN_PROGRESS";//待处理
                break;
            case 10:
                s="CONFIRM";//待收货
                break;
            case 50:
                s="PAID";//已完成
                break;
        }
        return s;
    }

    /**
     * Formats epoch milliseconds as year, month and day using the pattern's Chinese unit
     * characters, in the default time zone. A new formatter is created on each call.
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy年MM月dd日");
        return sf.format(d);
    }

    /**
     * The two parts are joined with no separator, and a null predictFreightTime adds the text
     * "null".
     */
    public String getDate(){
        return getDateToString(predictFreightDate)+predictFreightTime;
    }


}
