/*
 * String constants for true, false and an ok status.
 */
package com.jallebex.patient;

public class Constants {
    public final static String TRUE = "true";

    public final static String FALSE = "false";

    public static final String STATUS_OK = "ok";
}
