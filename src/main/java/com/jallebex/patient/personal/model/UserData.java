package com.jallebex.patient.personal.model;

/**
 * 登录结果：服务器返回的 status、msg，成功时带登录用户。
 */
public class UserData {
    private String status;
    private String msg;
    private User user;

    public UserData() {
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    // status 为 "ok" 时表示登录成功
    public boolean isOk() {
        return "ok".equals(status);
    }
}
