package net.zalsano.photoinframe;

/**
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "net.zalsano.photoinframe.permission.C2D_MESSAGE";
    }
}
