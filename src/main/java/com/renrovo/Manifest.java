/*
 * Holds the app's map-receive permission name as a string constant.
 */
package com.renrovo;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.RenroVo.passenger.permission.MAPS_RECEIVE";
  }
}
