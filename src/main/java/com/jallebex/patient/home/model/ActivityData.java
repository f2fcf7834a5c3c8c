/*
 * Result of an activity-list request: the list on success, or a message when the network fails;
 * the list stays null until set.
 */
package com.jallebex.patient.home.model;

import com.jallebex.patient.common.model.Activities;

import java.util.List;

/**
 * 活动列表的请求结果：成功时带活动列表，网络失败时带提示信息。
 */
public class ActivityData {
    private String msg;
    private List<Activities> activities;

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<Activities> getActivities() {
        return activities;
    }

    public void setActivities(List<Activities> activities) {
        this.activities = activities;
    }
}
