/*
 * Example fills the library's four registries (Algorithm, Trainer, Query, Executor) from one
 * classpath JSON array, then runs a train-then-query round trip. The training and query steps
 * share one Algorithm, one ExampleParameters and one ModelKey. The query therefore finds the model
 * that training stored for "user1". main calls register first so that getAlgorithm("lr") runs
 * against registries that are already filled.
 */
package com.norvatia.ml.wrapper.example;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.spark.SparkUtils;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A caller of the library: registers its algorithms from example/algorithms.json, trains a logistic
 * regression on example/train.csv with Storage.STRATUS, and queries two rows.
 */
public class Example {

    /**
     * Set only after all four initialize calls return. It is read and written only inside the
     * synchronized register, so it is guarded by the class lock.
     */
    private static boolean registered;

    /**
     * Runs the initialization once per class loader. If any initialize call throws, the flag stays
     * false, so the next call repeats all four, including those that already succeeded.
     */
    public static synchronized void register() throws MLException {
        if (!registered) {
            JSONArray config = new JSONArray(new JSONTokener(Example.class.getResourceAsStream("/example/algorithms.json")));
            Algorithm.initialize(config);
            Trainer.initialize(config);
            Query.initialize(config);
            Executor.initialize(config);
            registered = true;
        }
    }

    /**
     * Turns a classpath resource URL into a file-system path string. This works while resources
     * sit in a plain folder, such as a test classes directory. For a resource inside a jar,
     * Paths.get cannot open the jar: URI.
     */
    public static String getResourcePath(String name) throws Exception {
        return Paths.get(Example.class.getResource("/example/" + name).toURI()).toString();
    }

    public static void main(String[] args) throws Exception {
        register();
        Algorithm algorithm = Algorithm.getAlgorithm("lr");
        // An empty JSON object leaves the constructor defaults in place: maxIter 50 and regParam
        // 0.0.
        ExampleParameters params = new ExampleParameters(new JSONObject());
        // The value is the string "20", which the MAX_ITER entry of SETTERS parses with
        // Integer.parseInt. regParam is not in the map, so it keeps 0.0.
        params.setCustomAlgorithmParamValues(new JSONObject().put(ExampleParameters.MAX_ITER, "20"), ExampleParameters.SETTERS);
        ModelKey modelKey = new ModelKey(algorithm, "user1");

        JSONObject trainJson = new JSONObject().put("method", "TRAIN").put("trainFile", getResourcePath("train.csv"));
        JSONObject result = algorithm.train(new TrainerParameters(Data.getData(algorithm, trainJson), modelKey), params, Storage.STRATUS);
        System.out.println("Training result: " + result);

        // queryList is a string that holds a JSON array, not a JSONArray. Each element is one row
        // of comma-separated feature values.
        JSONObject queryJson = new JSONObject().put("method", "QUERY").put("queryList", "[\"1.0,1.5\",\"6.5,7.0\"]");
        QueryParameters queryParams = new QueryParameters(modelKey, Data.getData(algorithm, queryJson));
        System.out.println("Predictions: " + algorithm.query(queryParams, params, Storage.STRATUS).toJSON());
        // Stops the Spark session after both steps, so its resources are released before main
        // returns.
        SparkUtils.getSparkSession().stop();
    }
}
