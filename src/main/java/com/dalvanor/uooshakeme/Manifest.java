/*
 * Holds the package-qualified C2D_MESSAGE permission name as a constant.
 */
package com.dalvanor.uooshakeme;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalvanor.uooshakeme.permission.C2D_MESSAGE";
    }
}
