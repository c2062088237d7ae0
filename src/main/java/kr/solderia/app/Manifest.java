/*
 * Holds the permission name kr.solderia.app.permission.C2D_MESSAGE as a constant.
 */
package kr.solderia.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "kr.solderia.app.permission.C2D_MESSAGE";
  }
}
