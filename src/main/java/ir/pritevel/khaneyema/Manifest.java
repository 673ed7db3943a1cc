/*
 * Holds the app's own C2D_MESSAGE permission name as a string constant.
 */
package ir.pritevel.khaneyema;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ir.pritevel.khaneyema.permission.C2D_MESSAGE";
    }

}
