/*
 * Result subclass carrying a total count, a type label and OtherMovieInfo entries.
 */
package com.lanmelor.movies.entitys;

import java.util.ArrayList;

public class OtherMovieResult extends Result {
    public int count;//总条数
    public String type;//数据类型
    public ArrayList<OtherMovieInfo> data;

}
