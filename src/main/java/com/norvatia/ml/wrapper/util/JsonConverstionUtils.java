/*
 * Turns Java arrays, lists, sets and maps into org.json JSONArray values. Every public method
 * returns a fresh array, and gives back an empty one for null or empty input, so callers never
 * receive null. The collection converters call one another recursively: nested collections are
 * converted in place, while other leaves become strings or are stored as given. Maps come out as
 * arrays of small objects, one per entry, in the map's own iteration order, which keeps insertion
 * order for a LinkedHashMap.
 */
package com.norvatia.ml.wrapper.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverstionUtils {

    private static final Logger LOGGER = Logger.getLogger(JsonConverstionUtils.class.getName());

    public static JSONArray twoDAarraytoJson(double[][] array) throws JSONException {

        JSONArray jsonArrayRow = new JSONArray();

        if (array == null || array.length == 0) {
            return jsonArrayRow;
        }

        // Each row becomes its own nested array through the double[] overload, so {{1.0, 2.0},
        // {3.0}} yields [[1.0,2.0],[3.0]]; a null or empty row yields [] rather than being
        // skipped, which keeps row positions aligned.
        Arrays.stream(array).map(JsonConverstionUtils::arrayToJson).forEach(jsonArrayRow::put);
        return jsonArrayRow;

    }

    /**
     * Elements are stored as JSON numbers, not strings, unlike in the list and set converters.
     */
    public static JSONArray arrayToJson(long[] array) throws JSONException {
        JSONArray rowjsonArray = new JSONArray();

        if (array == null || array.length == 0) {

            return rowjsonArray;
        }

        Arrays.stream(array).forEach(rowjsonArray::put);
        return rowjsonArray;
    }
    
    public static JSONArray arrayToJson(double[] array) throws JSONException {
        JSONArray rowjsonArray = new JSONArray();

        if (array == null || array.length == 0) {
            return rowjsonArray;
        }

        Arrays.stream(array).forEach(rowjsonArray::put);
        return rowjsonArray;
    }

    /**
     * Only nested List elements recurse; every other element, including numbers, nulls, maps and
     * sets, is stored as its String.valueOf text, so [1, [2, null]] becomes ["1",["2","null"]].
     */
    public static <T> JSONArray listToJson(List<T> list) {
        JSONArray jsonArrayList = new JSONArray();

        if (list == null || list.size() == 0) {
            return jsonArrayList;
        }

        list.stream().forEach((T element) -> {
            if (element instanceof List) {
                jsonArrayList.put(listToJson((List) element));
            } else {
                jsonArrayList.put(String.valueOf(element));
            }
        });

        return jsonArrayList;
    }

    /**
     * Each map goes through the one-argument mapToJson, so the result is an array of arrays of
     * single-key objects.
     */
    public static <T, R> JSONArray listOfMapToJson(List<Map<T, R>> list) {
        JSONArray jsonArrayList = new JSONArray();

        if (list == null || list.size() == 0) {
            return jsonArrayList;
        }

        list.stream().forEach((element) -> {
            jsonArrayList.put(mapToJson(element));
        });

        return jsonArrayList;
    }

    public static <T> JSONArray setToJson(Set<T> set) {
        JSONArray jsonArraySet = new JSONArray();

        if (set == null || set.isEmpty()) {
            return jsonArraySet;
        }

        set.stream().forEach((T element) -> {
            if (element instanceof Set) {
                jsonArraySet.put(setToJson((Set) element));
            } else if (element instanceof Map) {
                jsonArraySet.put(mapToJson((Map) element));
            } else if (element instanceof List) {
                jsonArraySet.put(listToJson((List) element));
            } else {
                jsonArraySet.put(String.valueOf(element));
            }
        });

        return jsonArraySet;
    }

    /**
     * Builds one two-field object per entry, e.g. keyName "k", valueName "v" and {a=1} give
     * [{"k":"a","v":"1"}]. Nested map values use the one-argument form, not this named form, and
     * Set values fall through to String.valueOf.
     */
    public static <R, T> JSONArray mapToJson(Map<T, R> map, String keyName, String valueName) {
        JSONArray jsonArrayMap = new JSONArray();

        if (map == null || map.isEmpty()) {
            return jsonArrayMap;
        }

        map.forEach((key, value) -> {
            try {
                if (value instanceof Map) {
                    jsonArrayMap.put(new JSONObject().put(keyName,
                            String.valueOf(key)).put(valueName, mapToJson((Map) value)));
                } else if (value instanceof List) {
                    jsonArrayMap.put(new JSONObject().put(keyName, String.valueOf(key)).put(valueName,
                            listToJson((List) value)));
                } else {
                    jsonArrayMap.put(new JSONObject().put(keyName, String.valueOf(key)).put(valueName,
                            String.valueOf(value)));
                }
            } catch (Exception e) {
                 // A failing entry is logged and left out, so the other entries still convert and
                 // the result can be shorter than the map.
                 LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        });
        return jsonArrayMap;
    }

    /**
     * Each entry becomes a single-key object {"key": value}; unlike the named form, plain values
     * keep their own type instead of being stringified, and Set values are converted too.
     */
    public static <R, T> JSONArray mapToJson(Map<T, R> map) {
        JSONArray jsonArrayMap = new JSONArray();

        if (map == null || map.isEmpty()) {
            return jsonArrayMap;
        }

        map.forEach((key, value) -> {
            try {
                if (value instanceof Map) {
                    jsonArrayMap.put(new JSONObject().put(String.valueOf(key), mapToJson((Map) value)));
                } else if (value instanceof List) {
                    jsonArrayMap.put(new JSONObject().put(String.valueOf(key), listToJson((List) value)));
                } else if (value instanceof Set) {
                    jsonArrayMap.put(new JSONObject().put(String.valueOf(key), setToJson((Set) value)));
                } else {
                    jsonArrayMap.put(new JSONObject().put(String.valueOf(key), value));
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        });

        return jsonArrayMap;
    }

    /**
     * Values are stored as given, e.g. a LinkedHashMap {en=0.9, fr=0.1} yields
     * [{"en":0.9},{"fr":0.1}].
     */
    public static <T> JSONArray getProbabilityJson(Map<String, T> probability) throws JSONException {
        JSONArray jsonArrayMap = new JSONArray();

        if (probability == null || probability.isEmpty() || probability.entrySet() == null) {
            return jsonArrayMap;
        }

        probability.entrySet().stream().map((pair) -> new JSONObject()
                .put(pair.getKey(), pair.getValue())).forEach(jsonArrayMap::put);

        return jsonArrayMap;
    }

    public static <T> JSONArray getLangprobability(LinkedHashMap<String, T> probability) throws JSONException {
        JSONArray jsonArrayMap = new JSONArray();

        if (probability == null || probability.isEmpty()) {
            return jsonArrayMap;
        }

        // Pattern.quote makes the split use a literal dot, since an unquoted "." regex would match
        // every character; only the text before the first dot is kept, so "en.prob" becomes "en".
        // Keys that share a prefix still produce separate objects.
        probability.entrySet().stream().map((pair) -> new JSONObject().put(pair.getKey().split(Pattern.quote("."))[0], pair
                .getValue())).forEach(jsonArrayMap::put);

        return jsonArrayMap;

    }

}
