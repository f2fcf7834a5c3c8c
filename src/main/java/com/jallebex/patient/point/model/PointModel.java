/*
 * Carries one page of the points response: the user's total and used points plus that page's
 * detail entries.
 */
package com.jallebex.patient.point.model;

import java.util.List;

public class PointModel {
    private int userPoint;
    /**
     * The activity sets this explicitly from the parsed detail array after Gson fills the totals,
     * and renderData reads its size, so it must not be null when rendered.
     */
    private List<PointItem> pointBalanceDetailModels;
    private int consumePoint;

    public int getUserPoint() {
        return userPoint;
    }

    public void setUserPoint(int userPoint) {
        this.userPoint = userPoint;
    }

    public int getConsumePoint() {
        return consumePoint;
    }

    public void setConsumePoint(int consumePoint) {
        this.consumePoint = consumePoint;
    }

    public List<PointItem> getPointBalanceDetailModels() {
        return pointBalanceDetailModels;
    }

    public void setPointBalanceDetailModels(List<PointItem> pointBalanceDetailModels) {
        this.pointBalanceDetailModels = pointBalanceDetailModels;
    }
}
