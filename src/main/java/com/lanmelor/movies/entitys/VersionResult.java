/*
 * Result subclass whose data field holds one VersionInfo update description.
 */
package com.lanmelor.movies.entitys;

public class VersionResult extends Result {
    public VersionInfo data;
}
