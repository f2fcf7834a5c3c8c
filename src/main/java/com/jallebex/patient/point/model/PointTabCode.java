/*
 * Maps each points tab's filter code to a display label and a tab number, with linear lookups in
 * either direction.
 */
package com.jallebex.patient.point.model;

public enum  PointTabCode {
    /**
     * 全部积分
     */
    STATUS_ALL("","全部",1),
    /**
     * 收入积分
     */
    STATUS_00("0","收入",2),
    /**
     * 支出积分
     */
    STATUS_01("1","支出",3);

    private String code;
    private String name;
    private int tabNo;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getTabNo() {
        return tabNo;
    }

    // 构造方法
    private PointTabCode(String code, String name, int tabNo) {
        this.code = code;
        this.name = name;
        this.tabNo = tabNo;
    }
    /**
     * Lookups scan values() in declaration order and call code.equals, so a null code throws
     * NullPointerException; unknown codes give "" here and -1 from getTabNo, and getTabNo("1")
     * returns 3.
     */
    public static String getStatusName(String code){
        for (PointTabCode c : PointTabCode.values()) {
            if(code.equals(c.getCode())){
                return c.getName();
            }
        }
        return "";
    }
    public static int getTabNo(String code){
        for (PointTabCode c : PointTabCode.values()) {
            if(code.equals(c.getCode())){
                return c.getTabNo();
            }
        }
        return -1;
    }

    /**
     * Matches by tab number: getCode(2) returns "0", and any unmatched number returns "", the same
     * code as STATUS_ALL.
     */
    public static String getCode(int tabNo){
        for (PointTabCode c : PointTabCode.values()) {
            if(tabNo == c.getTabNo()){
                return c.getCode();
            }
        }
        return "";
    }
}
