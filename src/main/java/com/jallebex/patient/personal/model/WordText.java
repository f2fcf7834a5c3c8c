/*
 * Holds the originPassword and password strings, both set by its only constructor, so there is no
 * no-argument form.
 */
package com.jallebex.patient.personal.model;

public class WordText {
    private String originPassword;
    private String password;

    public WordText(String originPassword, String password) {
        this.originPassword = originPassword;
        this.password = password;
    }
}
