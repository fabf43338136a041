package com.lanmelor.movies.entitys;

public class OtherMovieInfo extends BaseEntity {

    public String id;//		String		电影ID
    public String title;//	String		电影名称
    public String descriple;//	String		主要演员名单
    public String typeDescrible;//	String		电影类型
    public String img;//	String		图片地址
    public String url;//	String		电影详情地址
    public String doubanScore;//	String		豆瓣评分

}
