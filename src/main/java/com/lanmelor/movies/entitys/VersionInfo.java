package com.lanmelor.movies.entitys;

public class VersionInfo extends BaseEntity {
    //versionName版本名字
    public String versionName;
      //  versionCode	整型版本代码
    public int versionCode;
    //    level	整型等级
    public int level;
    //    url		下载url
    public String url;
    //content		版本更新信息
    public String content;

}
