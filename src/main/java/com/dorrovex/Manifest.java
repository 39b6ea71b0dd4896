/*
 * Holds a custom permission name as a constant, namespaced under the app's package.
 */
package com.dorrovex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorrovex.permission.C2D_MESSAGE";
    }
}
