/*
 * Holds the name of the app's custom JPush message permission.
 */
package com.jallebex.patient;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.jallebex.patient.permission.JPUSH_MESSAGE";
  }
}
