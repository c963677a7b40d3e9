/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package in.turret.wbutresults;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="in.turret.wbutresults.permission.C2D_MESSAGE";
  }
}
