/*
 * Stores string prediction pairs and serializes them as a JSON array holding one single-key object
 * per entry.
 */
package com.norvatia.ml.wrapper.api.query;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PredictionResult implements QueryResponse
{
    private Map<String, String> predictionMap;

    public PredictionResult ()
    {
        setPredictionMap(new HashMap<String, String>());
    }
    
    public Map<String, String> getPredictionMap ()
    {
        return predictionMap;
    }

    public void setPredictionMap (Map<String, String> predictionMap)
    {
        this.predictionMap = predictionMap;
    }

    @Override
    public JSONArray toJSON ()
    {
        JSONArray resutArray = new JSONArray();
        // Array order follows the map's iteration order, which a HashMap leaves unspecified; an
        // empty map yields an empty array.
        this.predictionMap.forEach((k, v) -> resutArray.put(new JSONObject().put(k, v)));
        return resutArray;
    }
}
