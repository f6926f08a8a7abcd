/*
 * Holds the app's custom permission names as string constants, each beginning with the package
 * name pl.telbelor.lang.
 */
package pl.telbelor.lang;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="pl.telbelor.lang.permission.C2D_MESSAGE";
    public static final String PAYMENT_BROADCAST_PERMISSION="pl.telbelor.lang.PAYMENT_BROADCAST_PERMISSION";
  }
}
