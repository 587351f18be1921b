/*
 * Holds this app's C2D_MESSAGE permission name as a string constant.
 */
package eu.zentetix.numix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "eu.zentetix.numix.permission.C2D_MESSAGE";
    }
}
