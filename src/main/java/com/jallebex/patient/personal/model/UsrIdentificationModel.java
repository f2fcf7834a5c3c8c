/*
 * Read-only identification record: all seven values, including checkStatus and both image paths,
 * are strings with getters only. A status such as "1" must therefore be compared as a string, not
 * as a number.
 */
package com.jallebex.patient.personal.model;

/**
 * 实名认证记录：checkStatus 见 AuthenticationStatus（0待审核,1通过,2拒绝），图片为服务器路径。
 */
public class UsrIdentificationModel {
    private String identificationId;
    private String name;
    private String idCard;
    private String socialSecurityCard;
    private String checkStatus;
    private String idcardImagePath;
    private String hicImagePath;

    public String getIdentificationId() {
        return identificationId;
    }

    public String getName() {
        return name;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getSocialSecurityCard() {
        return socialSecurityCard;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public String getIdcardImagePath() {
        return idcardImagePath;
    }

    public String getHicImagePath() {
        return hicImagePath;
    }
}
