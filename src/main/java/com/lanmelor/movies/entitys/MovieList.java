package com.lanmelor.movies.entitys;

public class MovieList {
    public String title;//		String		数据标题,如电影,电视等
    public String url;//数据url,可点击跳转该地址
}
