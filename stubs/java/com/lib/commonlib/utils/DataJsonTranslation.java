// Stands in for the outside common library (com.lib.commonlib), which can't be had here.
package com.lib.commonlib.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON to and from objects, through Gson.
 */
public class DataJsonTranslation {

    private static final Gson GSON = new Gson();

    public static String objectToJson(Object object) {
        return GSON.toJson(object);
    }

    /** The object read from json, or null when json is not valid for clazz. */
    public static Object jsonToObject(String json, Class clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            MLog.e("jsonToObject error", e);
            return null;
        }
    }
}
