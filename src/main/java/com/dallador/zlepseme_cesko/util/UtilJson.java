/*
 * Wraps org.json reads and writes so that a missing object, a missing key or a wrong type gives a
 * fallback value or a false result instead of a thrown JSONException, and each such failure is
 * logged as a warning. Typed getters are paired with put overloads for the same types, and the
 * object-like put overloads store a Java null as JSONObject.NULL. The second half converts between
 * JSON trees and plain Java collections in both directions: toJSON walks Maps and Iterables into
 * JSONObject and JSONArray, while toMap, toList and the private fromJson walk back, turning
 * JSONObject.NULL into null. The class holds no state and cannot be instantiated.
 */
package com.dallador.zlepseme_cesko.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UtilJson {

    private UtilJson() {}

    /**
     * Returns null when the text is not valid JSON, after printing the stack trace, so callers
     * must check the result before using it.
     */
    static public JSONObject fromString(String obj) {
        JSONObject json = null;
        try {
            json = new JSONObject(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    static public String getString(JSONObject json, String key, String defaultValue) {
        String value = defaultValue;
        // isNull is true both for an absent key and for a JSON null, so either case returns
        // defaultValue without calling getString and without logging a warning.
        if ((null != json) && (!json.isNull(key))) {
            try {
                value = json.getString(key);
            } catch (JSONException e) {
                Log.w("UtilJson", "Failed to get value [" + key + "] from json: " + e);
            }
        }
        return value;
    }

    static public boolean put(JSONObject json, String key, String value) {
        if (null == json) {
            return false;
        }
        try {
            // A null value is written as JSONObject.NULL so the key stays present with an explicit
            // JSON null rather than being dropped; getString then reads it back as defaultValue.
            if (null != value) {
                json.put(key, value);
            } else {
                json.put(key, JSONObject.NULL);
            }
            return true;
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to put value [" + key + "] to json: " + e);
        }
        return false;
    }

    /**
     * Unlike getString there is no isNull check, so an absent key, a JSON null or a value that
     * cannot be read as an int all go through the catch, log a warning and return defaultValue.
     */
    static public int getInt(JSONObject json, String key, int defaultValue) {
        int value = defaultValue;
        if (null == json) {
            return value;
        }
        try {
            value = json.getInt(key);
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to get value [" + key + "] from json: " + e);
        }
        return value;
    }

    /**
     * Same lookup as getInt but boxed, so a caller can pass null as defaultValue and tell a
     * missing or unreadable value apart from any real number.
     */
    static public Integer getInteger(JSONObject json, String key, Integer defaultValue) {
        Integer value = defaultValue;
        if (null == json) {
            return value;
        }
        try {
            value = json.getInt(key);
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to get value [" + key + "] from json: " + e);
        }
        return value;
    }

    static public boolean put(JSONObject json, String key, int value) {
        if (null == json) {
            return false;
        }
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to put value [" + key + "] to json: " + e);
        }
        return false;
    }

    static public long getLong(JSONObject json, String key, long defaultValue) {
        long value = defaultValue;
        if (null == json) {
            return value;
        }
        try {
            value = json.getLong(key);
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to get value [" + key + "] from json: " + e);
        }
        return value;
    }

    static public boolean put(JSONObject json, String key, long value) {
        if (null == json) {
            return false;
        }
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to put value [" + key + "] to json: " + e);
        }
        return false;
    }

    static public double getDouble(JSONObject json, String key, double defaultValue) {
        double value = defaultValue;
        if (null == json) {
            return value;
        }
        try {
            value = json.getDouble(key);
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to get value [" + key + "] from json: " + e);
        }
        return value;
    }

    /**
     * org.json rejects NaN and infinite doubles with a JSONException, so such values end in the
     * warning and a false result.
     */
    static public boolean put(JSONObject json, String key, double value) {
        if (null == json) {
            return false;
        }
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to put value [" + key + "] to json: " + e);
        }
        return false;
    }

    static public boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        boolean value = defaultValue;
        if (null == json) {
            return value;
        }
        try {
            value = json.getBoolean(key);
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to get value [" + key + "] from json: " + e);
        }
        return value;
    }

    static public boolean put(JSONObject json, String key, boolean value) {
        if (null == json) {
            return false;
        }
        try {
            json.put(key, value);
            return true;
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to put value [" + key + "] to json: " + e);
        }
        return false;
    }

    /**
     * Returns null both when json is null and when the key is absent, while a stored JSON null
     * comes back as JSONObject.NULL rather than null.
     */
    static public Object get(JSONObject json, String key) {
        Object value = null;
        if (null == json) {
            return value;
        }
        try {
            value = json.get(key);
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to get value [" + key + "] from json: " + e);
        }
        return value;
    }

    static public boolean put(JSONObject json, String key, Object value) {
        if (null == json) {
            return false;
        }
        try {
            if (null != value) {
                json.put(key, value);
            } else {
                json.put(key, JSONObject.NULL);
            }
            return true;
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to put value [" + key + "] to json: " + e);
        }
        return false;
    }

    /**
     * Returns null when the key is absent or holds a value of another type, for example a string
     * where an object is expected.
     */
    static public JSONObject getJSONObject(JSONObject json, String key) {
        JSONObject value = null;
        if (null == json) {
            return value;
        }
        try {
            value = json.getJSONObject(key);
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to get value [" + key + "] from json: " + e);
        }
        return value;
    }

    static public boolean put(JSONObject json, String key, JSONObject value) {
        if (null == json) {
            return false;
        }
        try {
            if (null != value) {
                json.put(key, value);
            } else {
                json.put(key, JSONObject.NULL);
            }
            return true;
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to put value [" + key + "] to json: " + e);
        }
        return false;
    }

    /**
     * Returns null when the key is absent or the value is not an array, after logging a warning.
     */
    static public JSONArray getJSONArray(JSONObject json, String key) {
        JSONArray value = null;
        if (null == json) {
            return value;
        }
        try {
            value = json.getJSONArray(key);
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to get value [" + key + "] from json: " + e);
        }
        return value;
    }

    static public boolean put(JSONObject json, String key, JSONArray value) {
        if (null == json) {
            return false;
        }
        try {
            if (null != value) {
                json.put(key, value);
            } else {
                json.put(key, JSONObject.NULL);
            }
            return true;
        } catch (JSONException e) {
            Log.w("UtilJson", "Failed to put value [" + key + "] to json: " + e);
        }
        return false;
    }

    /**
     * Inserts toPut at position by shifting every later element one slot to the right, starting
     * from the end so no element is overwritten before it has been copied. For [a, b, c] and
     * position 1: index 3 gets c, index 2 gets b, then index 1 gets toPut, giving [a, toPut, b,
     * c].
     */
    static public void putToPosition(int position, JSONObject toPut, JSONArray intoArray){
        for(int i = intoArray.length(); i > position; i--) {
            try {
                intoArray.put(i, intoArray.get(i-1));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            intoArray.put(position, toPut);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a new array and leaves fromArray unchanged, so callers must use the returned array.
     * An index outside 0 to length-1 matches no element and the whole array is copied.
     */
    static public JSONArray removeObjectAtIndex(int targetIndex, JSONArray fromArray)
    {
        JSONArray newJSONArray = new JSONArray();
        // copy every element except the one at targetIndex
        for(int i=0; i < fromArray.length(); i++)
        {
            if(i != targetIndex){
                try {
                    newJSONArray.put(fromArray.get(i));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return newJSONArray;
    }

    /**
     * Converts recursively: every Map becomes a JSONObject keyed by each key's toString, every
     * Iterable becomes a JSONArray, and any other value, including null and plain arrays, is
     * returned as is. For example a Map of "a" to the List [1, 2] becomes {"a":[1,2]}.
     */
    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                json.put(key.toString(), toJSON(map.get(key)));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object value : ((Iterable)object)) {
                json.put(toJSON(value));
            }
            return json;
        } else {
            return object;
        }
    }

    /**
     * names() returns null when the object has no keys, so this is true for {}; a null object
     * throws NullPointerException.
     */
    public static boolean isEmptyObject(JSONObject object) {
        return object.names() == null;
    }

    /**
     * Throws JSONException when the key is absent or not an object, unlike the lenient getters
     * above.
     */
    public static Map<String, Object> getMap(JSONObject object, String key) throws JSONException {
        return toMap(object.getJSONObject(key));
    }

    /**
     * Inverse of toJSON for objects: each value passes through fromJson, so nested objects become
     * Maps, nested arrays become Lists and JSON nulls become null entries. Key order is not kept,
     * since the result is a HashMap.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = fromJson(object.get(key));
            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps element order and length; JSON nulls become null list elements.
     */
    public static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for(int i = 0; i < array.length(); i++) {
            Object value = fromJson(array.get(i));
            list.add(value);
        }
        return list;
    }

    /**
     * The JSONObject.NULL sentinel is matched by identity; strings, numbers and booleans pass
     * through unchanged.
     */
    private static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }
}
