/*
 * Exposes one permission name as a string constant in a nested class.
 */
package com.melvovex.trexa;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.trexa.eform.permission.C2D_MESSAGE";
    }
}
