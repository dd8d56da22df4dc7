package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONObject;

/**
 * A class for storing the query parameters.
 *
 */
public class QueryParameters
{
    private ModelKey modelKey;
    private Data data;
        
    /**
     * @param modelKey The model key
     * @param data The data for which to make the prediction
     */
    public QueryParameters (ModelKey modelKey, Data data)
    {
        this.modelKey = modelKey;
        this.data = data;
    }

    /**
     * @param algorithm
     * @param dataJson
     * @param modelJson
     * @throws MLException If the model key or the data could not be built
     * @see ModelKey#getModelKey(JSONObject)
     * @see Data#getData(Algorithm, JSONObject)
     */
    public QueryParameters (Algorithm algorithm, JSONObject dataJson, JSONObject modelJson) throws MLException
    {
        this.modelKey = ModelKey.getModelKey(modelJson);
        this.data = Data.getData(algorithm, dataJson);
    }

    public ModelKey getModelKey ()
    {
        return modelKey;
    }

    public Data getData ()
    {
        return data;
    }

    public void setData (Data data)
    {
        this.data = data;
    }
}
