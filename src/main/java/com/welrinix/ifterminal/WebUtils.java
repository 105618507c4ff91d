/*
 * Helpers for HTTP replies and JSON: a status check, and a recursive conversion of org.json trees
 * into plain Maps, ArrayLists and Strings. jsonToMap and jsonToArray each hand every value to
 * fromJson, which calls back into them for nested objects and arrays.
 */
package com.welrinix.ifterminal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebUtils {

    /**
     * True for a 2xx status.
     */
    public static boolean isHttpResponseSuccess(HttpResponse response) {
        // Redirects and other statuses count as failure: 204 gives true, while 302 and 404 give
        // false.
        int status = response.getStatusLine().getStatusCode();
        return status >= 200 && status < 300;
    }

    /**
     * Objects become Maps and arrays ArrayLists, all the way down; every other value is given as
     * its String, and JSON null as null.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        // A HashMap, so the JSON key order is not kept.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    public static ArrayList jsonToArray(JSONArray json) throws JSONException {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++) {
            list.add(fromJson(json.get(i)));
        }
        return list;
    }

    static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return jsonToArray((JSONArray) value);
        } else if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // Numbers and booleans become their text, so 12.5 gives "12.5" and true gives "true".
        return value.toString();
    }
}
