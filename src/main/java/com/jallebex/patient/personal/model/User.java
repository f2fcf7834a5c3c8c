/*
 * Holds the logged-in user's profile, token and point balance as a Serializable bean. Access is
 * uneven: password, cityCode and invite_code can only be written, while id, mobile, province and
 * location can only be read. The QR code bitmap is transient, so Java serialization drops it.
 */
package com.jallebex.patient.personal.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 登录用户，由登录返回的 data 用 Gson 解析（字段名即 JSON 键），登录期间保存在 GlobalEnvironment。
 */
public class User implements Serializable {

    /**
     * Fixed serial version; changing it makes copies serialized under the old value fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    // 用户 id，也用作本地缓存的键
    private String id;

    // 登录令牌
    private String token;

    // 登录密码（仅内存中）
    private String password;

    // 手机号/用户名
    private String mobile;

    // 昵称/姓名
    private String displayName;

    // 性别，"1" 为男
    private String sex;

    // 所在省
    private String province;

    // 所在城市名
    private String location;

    // 所在城市编码
    private String cityCode;

    // 头像地址
    private String thumbnailPath;

    // 实名认证状态（"1" 为已认证）
    private String isValidate;

    // 是否金融用户："1" 是
    private String isFinanceUser;

    // 会员卡号
    private String userCode;

    // 邀请码
    private String invite_code;

    // 积分余额
    private BigDecimal userPoint;

    // 积分兑换比例
    private BigDecimal exchangeRatio;

    // 会员卡二维码，只在内存中（Gson 和序列化都跳过）
    private transient Bitmap qrcodemap;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getProvince() {
        return province;
    }

    public String getLocation() {
        return location;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getIsValidate() {
        return isValidate;
    }

    public void setIsValidate(String isValidate) {
        this.isValidate = isValidate;
    }

    public String getIsFinanceUser() {
        return isFinanceUser;
    }

    public void setIsFinanceUser(String isFinanceUser) {
        this.isFinanceUser = isFinanceUser;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setInvite_code(String invite_code) {
        this.invite_code = invite_code;
    }

    /**
     * BigDecimal keeps the balance exact. Compare values with compareTo, because equals also
     * compares scale, so 10 and 10.0 are not equal under equals.
     */
    public BigDecimal getUserPoint() {
        return userPoint;
    }

    public void setUserPoint(BigDecimal userPoint) {
        this.userPoint = userPoint;
    }

    public BigDecimal getExchangeRatio() {
        return exchangeRatio;
    }

    public void setExchangeRatio(BigDecimal exchangeRatio) {
        this.exchangeRatio = exchangeRatio;
    }

    /**
     * This is the only way to set the QR bitmap. Because the field is transient, a deserialized
     * User has it null until this is called again.
     */
    public void setQrcodemap(Bitmap qrcodemap) {
        this.qrcodemap = qrcodemap;
    }
}
