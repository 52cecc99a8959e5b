/*
 * Declares the string constant naming the app's MIPUSH_RECEIVE permission.
 */
package co.ralderex.goalsome2;

public final class Manifest {
   public static final class permission {
      public static final String MIPUSH_RECEIVE = "co.ralderex.goalsome2.permission.MIPUSH_RECEIVE";
   }
}
