/*
 * Holds a mobile number and a password, set only by the two-argument constructor; the no-argument
 * one leaves both null.
 */
package com.jallebex.patient.personal.model;

public class UserTest {
    private String mobile;
    private String password;

    public UserTest() {
    }

    public UserTest(String mobile, String password) {
        this.mobile = mobile;
        this.password = password;
    }
}
