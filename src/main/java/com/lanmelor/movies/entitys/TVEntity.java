/*
 * Payload with two MovieInfoEntity lists, filled by Gson from the result and tvRecord keys.
 */
package com.lanmelor.movies.entitys;

import java.util.List;

public class TVEntity extends BaseEntity {
    //result	电视剧记录
    public List<MovieInfoEntity> result;
    //tvRecord	电视剧记录
    public List<MovieInfoEntity> tvRecord;

}
