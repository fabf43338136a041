/*
 * Static Gson helpers shared by the entity classes: three parse JSON text into a list or a single
 * object, and one serializes an object back to JSON. Each call builds a fresh default Gson and
 * returns null instead of throwing on the failures it catches.
 */
package com.lanmelor.movies.entitys;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class BaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;


    /**
     * 返回 集合数据
     *
     * @param <T>
     * @param result
     * @param type
     * @return
     */
    public static <T> List<T> parseToList(String result, Type type) {
        List<T> array = null;
        if (array == null) {
            try {
                Gson gson = new Gson();
                // Gson yields null for null or empty input, so callers must null-check the list
                // even when parsing did not fail.
                array = gson.fromJson(result, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * 将json数据转换成实体对象数据
     *
     * @param <T>
     * @param result
     * @param clazz
     * @return
     */
    public static <T> T parseToT(String result, Class<T> clazz) {
        T t = null;
        // Only syntax errors are caught here; other Gson exceptions reach the caller.
        try {
            Gson gson = new Gson();
            t = gson.fromJson(result, clazz);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return t;
    }

    public static <T> List<T> jsonArrayToJava(String jsonStr, Type type) {
        List<T> list = null;
        try {
            GsonBuilder gsonb = new GsonBuilder();
            Gson gson = gsonb.create();
            list = gson.fromJson(jsonStr, type);
        } catch (Exception e) {
            // Any failure, including a type mismatch, becomes null with nothing logged.
            list = null;
        }
        return list;
    }

    public static String javaToJson(Object obj, Type type) {
        String json = null;
        try {
            GsonBuilder gsonb = new GsonBuilder();
            Gson gson = gsonb.create();
            json = gson.toJson(obj, type);
        } catch (Exception e) {
            json = null;
        }
        return json;
    }


}
