/*
 * Holds two custom permission name strings under the app package, C2D_MESSAGE and MAPS_RECEIVE, as
 * constants.
 */
package com.valvilor.android.edeally;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.valvilor.android.edeally.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="com.valvilor.android.edeally.permission.MAPS_RECEIVE";
    }
}
