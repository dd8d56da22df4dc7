/*
 * Static helpers for the ML wrapper that check for empty input, turn delimited text and JSON
 * arrays into Java lists and arrays and back, build flat string-valued JSON objects, make random
 * identifiers, Base64-encode bytes and create objects by class name. The helpers keep no state
 * between calls apart from a shared logger and random source.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Only strictly positive values pass both predicates, so zero and negatives are rejected.
     */
    public static final Predicate<Integer> NON_ZERO_INTEGER = val -> val > 0;
    public static final Predicate<Double> NON_ZERO_DOUBLE = val -> val > 0;

    private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());
    private static final int BOUND = 10_000_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean hasValue(String stringValue) {
        return stringValue != null && stringValue.length() > 0;
    }

    public static <V> boolean hasValue(List<V> listData) {
        return listData != null && listData.size() > 0;
    }

    public static <V> boolean hasValue(V[] arr) {
        return arr != null && arr.length > 0;
    }

    public static String asString(String[] labels) {
        return Arrays.stream(labels).collect(Collectors.joining(","));
    }

    public static int[] asIntArray(String params) {
        return asIntArray(params, ",");
    }

    public static int[] asIntArray(String params, String delimiter) {
        // split takes a regex and drops trailing empty pieces, so "1, 2,3," gives [1, 2, 3]; an
        // empty string yields one empty piece and a NumberFormatException.
        return Arrays.stream(params.split(delimiter)).map(String::trim).mapToInt(Integer::parseInt).toArray();
    }

    public static double[] asDoubleArray(String params) {
        return asDoubleArray(params, ",");
    }

    public static double[] asDoubleArray(String params, String delimiter) {
        return Arrays.stream(params.split(delimiter)).map(String::trim).mapToDouble(Double::parseDouble).toArray();
    }

    public static List<Double> asDoubleList(List<String> listData) {
        return listData.stream().map(String::trim).mapToDouble(Double::valueOf).boxed().collect(Collectors.toList());
    }

    public static String getRandom() {
        try {
            // The pause spaces back-to-back calls at least a millisecond apart, so their time
            // suffixes tend to differ; an interrupt is only logged and an id is still returned.
            Thread.sleep(1L);
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        // A random int below BOUND is put before the current millis, e.g. 42 and 1234 give
        // "421234".
        return RANDOM.nextInt(BOUND) + String.valueOf(System.currentTimeMillis());
    }

    // Arguments are alternating key/value pairs; values are stored as strings.
    @SafeVarargs
    public static <E> JSONObject constructJSON(E... vals) {
        JSONObject json = new JSONObject();

        for (int i = 0; i < vals.length; i += 2) {
            // Keys must be Strings or a ClassCastException follows, and an odd argument count runs
            // past the end of the array; ("k", 5) gives {"k":"5"}.
            json.put((String) vals[i], String.valueOf(vals[i + 1]));
        }

        return json;
    }

    public static List<String> getListData(JSONArray array) throws MLException {
        try {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Each element goes in as its toString, so nested objects arrive as JSON text.
                list.add(array.get(i).toString());
            }

            return list;
        } catch (JSONException e) {
            throw new MLException(StatusCode.BAD_REQUEST, "Invalid Input JSON.", e);
        } catch (NullPointerException e) {
            // A null array shows up here as a NullPointerException and is reported as missing
            // input.
            throw new MLException(StatusCode.BAD_REQUEST, "Missing Input Data.", e);
        }
    }

    public static List<Integer> getIntList(JSONArray array) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Unlike getListData, parse failures are not wrapped and surface as
            // NumberFormatException.
            list.add(Integer.valueOf(array.get(i).toString()));
        }

        return list;
    }

    public static double[] getDoubleArray(JSONArray array) {
        double[] result = new double[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = Double.valueOf(array.get(i).toString());
        }

        return result;
    }

    public static JSONArray getJSONArray(List<?> list) {
        JSONArray array = new JSONArray();
        list.stream().forEachOrdered(array::put);
        return array;
    }

    public static <V> List<V> removeDuplicate(List<V> listData) {
        // distinct keeps the first occurrence of each equal element in its original order.
        return listData.stream().distinct().collect(Collectors.toList());
    }

    public static String[] asStringArray(List<Double> doubleList) {
        return doubleList.stream().map(String::valueOf).toArray(String[]::new);
    }

    public static String[] listToArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    public static double[] doubleListToArray(List<Double> list) {
        return list.stream().mapToDouble(d -> d).toArray();
    }

    public static String getHashCaseString(String... values) {
        // ("a", "b") gives "a#b"; no values gives an empty string.
        return String.join("#", values);
    }

    public static String getEncodedByteString(byte[] serializedOject) {
        return Base64.getEncoder().encodeToString(serializedOject);
    }
    
    public static byte[] getDecodedByteArray(String encodeedByteString) {
        return Base64.getDecoder().decode(encodeedByteString);
    }

	public static Object getObject(String classPath) throws MLException {
		try {
			// The class needs an accessible no-argument constructor; any exception that
			// constructor throws is not caught here.
			return Class.forName(classPath).newInstance();
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new MLException("Cannot create object for ClassPath:" + classPath, e);
		}
	}
	
	public static List<String> CSVToList(String list){
		// The list is fixed-size and its pieces are not trimmed.
		return Arrays.asList(list.split(","));
	}
    
    public static boolean isWindows(){
    	String osName = System.getProperty("os.name").toLowerCase();
    	// The check is case-insensitive and only looks at the start of the os.name property.
    	if(osName.startsWith("windows")) return true; else return false;
    }
}
