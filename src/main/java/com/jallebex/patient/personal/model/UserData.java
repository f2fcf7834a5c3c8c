/*
 * Extends ReturnData with one User field, which is null until something assigns it.
 */
package com.jallebex.patient.personal.model;

import com.jallebex.patient.common.model.ReturnData;

/**
 * 登录结果：服务器返回的 status、msg，成功时带登录用户。
 */
public class UserData extends ReturnData {
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
