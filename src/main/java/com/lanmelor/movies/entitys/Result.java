/*
 * Holds the numeric status code that response entities inherit.
 */
package com.lanmelor.movies.entitys;

/**
 * 接口返回的公共部分
 */
public class Result extends BaseEntity {
    public int code;//	整型	0:成功

    public int getCode() {
        return code;
    }
}
