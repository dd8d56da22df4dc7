/*
 * Pins the exact outputs of small helpers in ValidatorUtil, MathUtils, Utils and
 * JsonConverstionUtils: validation messages, rounding and formatting of doubles, and conversions
 * into arrays, lists and JSON. Any change to a helper's formatting or edge-case handling shows up
 * here as a changed string or number.
 */
package com.norvatia.ml.wrapper.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class HelpersTest {

    @Test
    public void validateJsonRefusesMissingKey() throws Exception {
        JSONObject json = new JSONObject().put("tag", "lr").put("data", "x");
        // Passes silently when every named key is present.
        ValidatorUtil.validateJson(json, "tag", "data");
        MLException e = assertThrows(MLException.class, () -> ValidatorUtil.validateJson(json, "tag", "model"));
        // The message names the missing key, model; tag is present and is not mentioned.
        assertEquals("Missing Input Value model", e.getMessage());
    }

    @Test
    public void mathRules() throws Exception {
        // The set contains 1 and the number itself. For 12 that gives 1, 2, 3, 4, 6 and 12.
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 4, 6, 12)), MathUtils.factors(12));
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 4, 8, 16)), MathUtils.factors(16));
        // {2, 4} is twice {1, 2}, so the vectors point the same way and the cosine is 1.0.
        assertEquals(1.0, MathUtils.cosineSimilarity(new double[] {1, 2}, new double[] {2, 4}));
        // A zero vector would make the cosine 0/0; the helper returns 0.0 instead of NaN.
        assertEquals(0.0, MathUtils.cosineSimilarity(new double[] {0, 0}, new double[] {2, 4}));
        // Around the given mean 2.0 the squared deviations are 1, 0 and 1. Their sum 2 divided by
        // n−1 = 2 gives 1.0, whereas dividing by n would give about 0.816.
        assertEquals(1.0, MathUtils.standardDeviation(new double[] {1, 2, 3}, 2.0));
        // The average is taken element by element: (1+3)/2 = 2.0 and (2+4)/2 = 3.0.
        assertArrayEquals(new double[] {2.0, 3.0}, MathUtils.vectorAvg(Arrays.asList(new double[] {1, 2}, new double[] {3, 4})));
        // 0.3333… is cut to two decimals, 0.33.
        assertEquals(0.33, MathUtils.parseDouble(1.0 / 3));
        // Infinity is mapped to Double.MAX_VALUE instead of passing through.
        assertEquals(Double.MAX_VALUE, MathUtils.fourDecimalFormat(Double.POSITIVE_INFINITY));
        assertEquals(1.23, MathUtils.formatDouble(1.2345, 2));

        // a default locale with a decimal comma
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma. Repeating the 0.33 check proves
        // parseDouble does not depend on the default locale. The finally block restores the locale
        // so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(0.33, MathUtils.parseDouble(1.0 / 3));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void conversions() throws Exception {
        // Arguments are read as key/value pairs, and each value is stored as a string: 1 becomes
        // "1" and 2.5 becomes "2.5".
        assertEquals("{\"a\":\"1\",\"b\":\"2.5\"}", Utils.constructJSON("a", 1, "b", 2.5).toString());
        // The spaces around each number are ignored: " 1, 2" gives {1, 2}.
        assertArrayEquals(new int[] {1, 2}, Utils.asIntArray(" 1, 2"));
        // The first occurrence of each value is kept, in order.
        assertEquals(Arrays.asList(1, 2), Utils.removeDuplicate(Arrays.asList(1, 2, 1)));
        MLException e = assertThrows(MLException.class, () -> Utils.getListData(null));
        // A null list is reported as a BAD_REQUEST MLException rather than a NullPointerException.
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());

        // Nested lists become nested arrays, and every leaf becomes a string.
        assertEquals("[[\"1\",\"2\"],\"3\"]", JsonConverstionUtils.listToJson(Arrays.asList(Arrays.asList(1, 2), 3)).toString());
        LinkedHashMap<String, Double> languages = new LinkedHashMap<>();
        languages.put("en.model", 0.9);
        // The ".model" suffix is dropped from each key, and each entry becomes its own object in
        // the array.
        assertEquals("[{\"en\":0.9}]", JsonConverstionUtils.getLangprobability(languages).toString());
        // Doubles stay numbers, 2.0 is written as 2, and an empty row becomes [].
        assertEquals("[[1.5,2],[]]", JsonConverstionUtils.twoDAarraytoJson(new double[][] {{1.5, 2}, {}}).toString());
    }
}
