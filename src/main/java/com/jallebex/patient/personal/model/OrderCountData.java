/*
 * Holds four integer order counters, named by the status suffixes 01, 05, 10 and 50, each with a
 * plain getter and setter.
 */
package com.jallebex.patient.personal.model;

public class OrderCountData {
    public int getCountStatus50() {
        return countStatus50;
    }

    public void setCountStatus50(int countStatus50) {
        this.countStatus50 = countStatus50;
    }

    /**
     * All four counters are ints, so one that is never assigned reads as 0 rather than null.
     */
    private int countStatus50;

    public int getCountStatus01() {
        return countStatus01;
    }

    public void setCountStatus01(int countStatus01) {
        this.countStatus01 = countStatus01;
    }

    public int getCountStatus05() {
        return countStatus05;
    }

    public void setCountStatus05(int countStatus05) {
        this.countStatus05 = countStatus05;
    }

    public int getCountStatus10() {
        return countStatus10;
    }

    public void setCountStatus10(int countStatus10) {
        this.countStatus10 = countStatus10;
    }

    private int countStatus01;
    private int countStatus05;
    private int countStatus10;

}
