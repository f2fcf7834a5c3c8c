/*
 * Holds three integer check-status counters numbered 0 to 2, each reachable both as a public field
 * and through a getter and setter.
 */
package com.jallebex.patient.personal.model;

public class PrsCountMapData {
    public int getCheckStatus0() {
        return checkStatus0;
    }

    public void setCheckStatus0(int checkStatus0) {
        this.checkStatus0 = checkStatus0;
    }

    public int getCheckStatus1() {
        return checkStatus1;
    }

    public void setCheckStatus1(int checkStatus1) {
        this.checkStatus1 = checkStatus1;
    }

    public int getCheckStatus2() {
        return checkStatus2;
    }

    public void setCheckStatus2(int checkStatus2) {
        this.checkStatus2 = checkStatus2;
    }

    /**
     * Public fields allow direct writes that bypass the setters; both routes change the same
     * value.
     */
    public int checkStatus0;
    public int checkStatus1;
    public int checkStatus2;

}
