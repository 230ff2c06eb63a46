/*
 * Holds the app's custom permission name used for push messages.
 */
package com.example.wondershare;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.example.wondershare.permission.JPUSH_MESSAGE";
    }
}
