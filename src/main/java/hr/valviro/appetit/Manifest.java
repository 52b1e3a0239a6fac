/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package hr.valviro.appetit;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "hr.valviro.appetit.bali.permission.C2D_MESSAGE";
  }
}
