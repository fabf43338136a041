/*
 * Holds the name of the app's custom push message permission.
 */
package com.lanmelor.movies;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.lanmelor.movies.permission.JPUSH_MESSAGE";
    }
}
