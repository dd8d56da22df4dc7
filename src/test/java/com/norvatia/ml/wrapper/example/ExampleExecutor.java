/*
 * Serves queries without any model: each row of a SimpleQueryData is read as numbers, and the mean
 * of those numbers is returned as that row's prediction, keyed by the row text.
 */
package com.norvatia.ml.wrapper.example;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.SimpleQueryData;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.PredictionResult;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.util.MathUtils;
import com.norvatia.ml.wrapper.util.Utils;

/**
 * An on-the-fly algorithm: the mean of each query row's numbers.
 */
public class ExampleExecutor extends Executor {

    /**
     * Left empty because nothing is loaded or prepared before executing.
     */
    @Override
    protected void preExecutorProcess(Data data, AlgorithmParameters algorithmParameters, String modelType) {
    }

    @Override
    protected QueryResponse executeAlgorithm(Data data, AlgorithmParameters algorithmParameters, String modelType) {
        PredictionResult result = new PredictionResult();
        // The cast requires SimpleQueryData; any other Data subtype throws ClassCastException. A
        // duplicate row maps to the same key and leaves one entry.
        for (String row : ((SimpleQueryData) data).getList()) {
            // If the row "1.0,1.5" parses to 1.0 and 1.5, the mean 1.25 is stored as the string
            // "1.25".
            result.getPredictionMap().put(row, String.valueOf(MathUtils.mean(Utils.asDoubleArray(row))));
        }
        return result;
    }
}
