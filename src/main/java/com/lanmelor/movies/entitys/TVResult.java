/*
 * Result subclass whose data field holds a single TVEntity payload.
 */
package com.lanmelor.movies.entitys;

public class TVResult extends Result {
    public TVEntity data;
}
