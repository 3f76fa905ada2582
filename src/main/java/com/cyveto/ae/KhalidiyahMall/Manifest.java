/*
 * Permission name constants for cloud-to-device messages and map receiving, scoped to the app
 * package.
 */
package com.cyveto.ae.KhalidiyahMall;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyveto.ae.KhalidiyahMall.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.cyveto.ae.KhalidiyahMall.permission.MAPS_RECEIVE";
    }
}
