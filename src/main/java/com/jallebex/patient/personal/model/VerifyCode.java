/*
 * Holds a mobile number and a useFor value, set only by the two-argument constructor; the
 * no-argument one leaves both null.
 */
package com.jallebex.patient.personal.model;

public class VerifyCode {
    private String mobile;
    private String useFor;

    public VerifyCode() {
    }

    public VerifyCode(String mobile, String useFor) {
        this.mobile = mobile;
        this.useFor = useFor;
    }
}
