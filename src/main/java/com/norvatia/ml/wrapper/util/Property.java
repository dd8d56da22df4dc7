/*
 * Assembles one JSON object from the trainer settings, the algorithm settings and a training
 * result, under the fixed key names declared here.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONObject;

public class Property {

    public static final String VERSION = "version";
    public static final String ALGORITHM = "algorithm";
    public static final String ALGORITHM_PARAMETERS = "algorithmParameters";
    public static final String TRAINING_RESULT = "trainingResult";
    public static final String DATA_JSON = "dataJson";

    public static JSONObject generateProperty(
            TrainerParameters trainerParameters,
            AlgorithmParameters algorithmParameters,
            JSONObject trainingResult) throws MLException {
        JSONObject property = new JSONObject();

        // The version is written as the number 2.0, not as a string, so readers must treat it as a
        // numeric field.
        property.put(VERSION, 2.0);
        // trainerParameters must carry a model key with an algorithm, and must carry data; if any
        // of these is null, a NullPointerException is thrown before the object is returned.
        property.put(ALGORITHM, trainerParameters.getModelKey().getAlgorithm().toJSON());
        property.put(ALGORITHM_PARAMETERS, algorithmParameters.toJSON());
        property.put(TRAINING_RESULT, trainingResult);
        property.put(DATA_JSON, trainerParameters.getData().toJSON());
        return property;

    }

}
