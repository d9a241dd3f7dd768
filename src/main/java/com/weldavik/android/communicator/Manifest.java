/*
 * Holds the custom push-message permission name as a compile-time string constant.
 */
package com.weldavik.android.communicator;

@SuppressWarnings("unused")
public final class Manifest {

    public static final class permission {
        /**
         * The permission to receive push messages.
         */
        public static final String C2D_MESSAGE = "com.weldavik.android.communicator.permission.C2D_MESSAGE";
    }
}
