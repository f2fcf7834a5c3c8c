/*
 * Carries one financing project's summary as plain properties: names, a status with a message,
 * four amounts kept as strings, and a list of balance detail entries. There are only getters and
 * setters, so any parsing of the amounts or checking of the status falls to the code that uses it.
 */
package com.jallebex.patient.personal.model;

import java.util.List;

public class FinaceModel {
    private String projectShortName;
    /**
     * Status and msg are independent strings; nothing here ties a status value to a message.
     */
    private String status;
    private String msg;
    private String projectName;
    /**
     * These four amount fields are strings, so sums or comparisons need parsing first, and a
     * non-numeric value is stored as given.
     */
    private String usedAmount;
    private String usableAmount;
    private String creditAmount;
    private String lockAmount;
    /**
     * setFinList keeps the caller's list reference without copying, so later changes to that list
     * show through getFinList.
     */
    private List<FinanceBalanceDetailModels> finList;

    public String getProjectShortName() {
        return projectShortName;
    }

    public void setProjectShortName(String projectShortName) {
        this.projectShortName = projectShortName;
    }

    public String getStatus() {
        return status;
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

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getUsedAmount() {
        return usedAmount;
    }

    public void setUsedAmount(String usedAmount) {
        this.usedAmount = usedAmount;
    }

    public String getUsableAmount() {
        return usableAmount;
    }

    public void setUsableAmount(String usableAmount) {
        this.usableAmount = usableAmount;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getLockAmount() {
        return lockAmount;
    }

    public void setLockAmount(String lockAmount) {
        this.lockAmount = lockAmount;
    }

    public List<FinanceBalanceDetailModels> getFinList() {
        return finList;
    }

    public void setFinList(List<FinanceBalanceDetailModels> finList) {
        this.finList = finList;
    }
}
