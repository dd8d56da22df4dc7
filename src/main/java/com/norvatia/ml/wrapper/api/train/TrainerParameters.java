/*
 * Bundles the input Data and the ModelKey that a Trainer needs for training or updating. The data
 * can be replaced after construction, but the key has no setter.
 */
package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONObject;

public class TrainerParameters {
    private Data data;
    private ModelKey modelKey;

    public TrainerParameters(Data data, ModelKey modelKey) {
        this.data = data;
        this.modelKey = modelKey;
    }

    /**
     * Parses the key from modelJson before building the data, so a bad model JSON fails before
     * Data.getData runs. Data.getData chooses its form from the algorithm, and the constructor
     * declares MLException for these steps.
     */
    public TrainerParameters(Algorithm algorithm, JSONObject dataJson, JSONObject modelJson) throws MLException {
        this.modelKey = ModelKey.getModelKey(modelJson);
        this.data = Data.getData(algorithm, dataJson);
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }
}
