package com.tellatra.fitness.coach.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between a JSON array of objects and a list of maps, one map per object. Values keep
 * the type the JSON gives them, so "3" stays a String and 3 an Integer.
 */
public class JSONUtils {

    /**
     * Entries that are not objects are skipped.
     */
    public static List<HashMap<String, Object>> toMapList(JSONArray array) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.opt(key));
            }
            list.add(map);
        }
        return list;
    }

    public static JSONArray toJSONArray(List<HashMap<String, Object>> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (HashMap<String, Object> map : list) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                object.put(entry.getKey(), entry.getValue());
            }
            array.put(object);
        }
        return array;
    }
}
