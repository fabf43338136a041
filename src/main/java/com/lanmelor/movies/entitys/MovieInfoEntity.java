package com.lanmelor.movies.entitys;

/**
 * 电影信息
 *
 */
public class MovieInfoEntity extends BaseEntity {

    public String id;//	string	电影id
    public String title;
    public String imgUrl;//	图片
    public String url;//	播放地址


}
