/*
 * Enumerates the review states of an identity check with string codes and display names, plus a
 * reverse lookup from code to name.
 */
package com.jallebex.patient.personal.model;

//身份认证审核状态 0待审核,1审核通过,2审核拒绝
public enum AuthenticationStatus {

    STATUS_WAIT("0", "待审核"),
    STATUS_PASS("1", "审核通过"),
    STATUS_FAIL("2", "审核拒绝");
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    AuthenticationStatus(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Compares with code.equals, so a null code throws; an unmatched code such as "3" returns an
     * empty string.
     */
    public static String getStatusName(String code) {
        for (AuthenticationStatus e : AuthenticationStatus.values()) {
            if (code.equals(e.getCode())) {
                return e.getName();
            }
        }
        return "";
    }

}
