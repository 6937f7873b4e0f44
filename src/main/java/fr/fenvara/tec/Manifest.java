/*
 * Declares one permission name string as a constant for the app's code to reference.
 */
package fr.fenvara.tec;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="fr.fenvara.tec.permission.C2D_MESSAGE";
  }
}
