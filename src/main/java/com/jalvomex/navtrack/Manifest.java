/*
 * Holds the app's maps receive permission name as a string constant.
 */
package com.jalvomex.navtrack;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.jalvomex.navtrack.permission.MAPS_RECEIVE";
    }
}
