/*
 * Push message bean filled by deserialisation; status alone has a setter, so a screen can mark a
 * message read in memory without fetching it again.
 */
package com.jallebex.patient.home.model;

import java.io.Serializable;

/**
 * 推送消息（getUserPushMessage 的 data 数组中的一项），由 Gson 填充。
 */
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;
    private String uid;//消息id
    private String content;//内容
    private long createTime;//创建时间（毫秒）
    private String status;//"1" 已读
    /**
     * JSON 文本（字符串），如 {"tempId":"200","content":{"status":"1"}}。
     */
    private String parameters;

    public String getUid() {
        return uid;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getParameters() {
        return parameters;
    }
}
