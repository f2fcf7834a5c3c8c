/*
 * Pairs each registration relationship constant with a fixed string code, set once in the
 * constructor and returned by getCode.
 */
package com.jallebex.patient.personal.model;

//注册时与患者的关系 0患者本人,1其他(家属等)
public enum UserRegisterType {

    TYPE_PATIENT("0"),
    TYPE_OTHER("1");
    private String code;

    public String getCode() {
        return code;
    }

    UserRegisterType(String code) {
        this.code = code;
    }
}
