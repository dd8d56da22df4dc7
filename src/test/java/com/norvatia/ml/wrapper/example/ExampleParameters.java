/*
 * Holds the two logistic-regression settings. The constructor reads them from JSON with defaults,
 * SETTERS updates them by key name from strings, and toJSON writes them back under the same keys.
 * A toJSON result fed to the constructor therefore rebuilds the same values.
 */
package com.norvatia.ml.wrapper.example;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * The parameters of the example's logistic regression.
 */
public class ExampleParameters extends AlgorithmParameters {

    /**
     * These keys are shared by the constructor, toJSON and SETTERS, so renaming one changes all
     * three.
     */
    public static final String MAX_ITER = "maxIter";
    public static final String REG_PARAM = "regParam";

    // used with setCustomAlgorithmParamValues
    public static final Map<String, BiConsumer<AlgorithmParameters, String>> SETTERS = Map.of(
            MAX_ITER, (params, value) -> ((ExampleParameters) params).setMaxIter(Integer.parseInt(value)),
            REG_PARAM, (params, value) -> ((ExampleParameters) params).setRegParam(Double.parseDouble(value)));

    private int maxIter;
    private double regParam;

    public ExampleParameters(JSONObject json) {
        // A missing key gives 50. org.json's optInt also returns the default when the value cannot
        // be read as a number.
        maxIter = json.optInt(MAX_ITER, 50);
        regParam = json.optDouble(REG_PARAM, 0.0);
    }

    /**
     * Returns exactly the two keys of SETTERS. The set comes from Map.of, so it is unmodifiable
     * and its iteration order is unspecified.
     */
    public static Set<String> getParametersName() {
        return SETTERS.keySet();
    }

    @Override
    public JSONObject toJSON() {
        // With the defaults, this holds maxIter 50 and regParam 0.0.
        return new JSONObject().put(MAX_ITER, maxIter).put(REG_PARAM, regParam);
    }

    public int getMaxIter() {
        return maxIter;
    }

    public void setMaxIter(int maxIter) {
        this.maxIter = maxIter;
    }

    public double getRegParam() {
        return regParam;
    }

    public void setRegParam(double regParam) {
        this.regParam = regParam;
    }
}
