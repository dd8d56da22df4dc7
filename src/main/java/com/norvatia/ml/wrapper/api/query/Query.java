package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps each algorithm to the query implementation that serves it. Instances are created once in
 * initialize and shared across calls.
 */
public abstract class Query
{
    /**
     * Filled only by initialize. A later entry with the same algorithm tag replaces the earlier
     * one.
     */
    private static final Map<Algorithm, Query> QUERY_MAP = new HashMap<>();

    public static Query getQuery (Algorithm algorithm)
    {
        // Returns null when no entry for this algorithm declared a "query" object.
        return QUERY_MAP.get(algorithm);
    }

    public static void initialize (JSONArray jArray) throws MLException
    {
        for (Object obj : jArray)
        {
            // Every array element must be a JSON object; anything else fails with
            // ClassCastException.
            JSONObject json = (JSONObject) obj;

            // Entries without a "query" object are skipped, so their algorithm has no query here.
            if (json.has("query"))
            {
                JSONObject queryObj = json.getJSONObject("query");
                QUERY_MAP.put(Algorithm.getAlgorithm(json.getString("tag")), (Query) Utils.getObject(queryObj.getString("queryClassPath")));
            }
        }
    }

    /**
     * Queries the model.
     *
     * @param queryParams
     * @param algorithmParameters
     * @param storage
     * @return {@link QueryResponse} the result of the query
     * @throws {@link MLException}
     */
    public QueryResponse query (QueryParameters queryParams, AlgorithmParameters algorithmParameters, Storage storage) throws MLException
    {
        // Must run first: the algorithm check below reads the model's property file, which
        // fetchModel brings local for STRATUS storage.
        fetchModel(queryParams.getModelKey(), storage);
        
        checkAlgorithmMisMatch(queryParams.getModelKey());
        
        return queryModel(queryParams, algorithmParameters, storage);
    }

    protected void checkAlgorithmMisMatch (ModelKey modelKey) throws MLException
    {
        JSONObject propertyJson = FileUtils.convertFileToJson(MLFiles.getPropertyPath(modelKey.getModelId()));
        Algorithm algorithm = modelKey.getAlgorithm();
        
        // The algorithm named in the model key must equal the name stored under "algorithm" in the
        // model's property file.
        if(!algorithm.getName().equals(propertyJson.getJSONObject("algorithm").getString("name")))
        {
            throw new MLException(StatusCode.BAD_REQUEST, "Algorithm mis-match between train and query", null);
        }
    }
    
    /**
     * Implemented by sub-classes to perform the query.
     *
     * @param queryParams
     * @param algorithmParameters
     * @param storage
     * @return {@link QueryResponse} the result of the query
     * @throws {@link MLException}
     */
    protected abstract QueryResponse queryModel (QueryParameters queryParams, AlgorithmParameters algorithmParameters, Storage storage) throws MLException;

    /**
     * Fetches the model and its property file from the storage when it is STRATUS, then unzips the model.
     * 
     * Override this and write custom implementation to make it local.
     * 
     * @param modelKey
     * @param storage
     * @throws MLException if the model file failed to be copied to the local storage
     */
    protected void fetchModel (ModelKey modelKey, Storage storage) throws MLException
    {
        // For any other storage, the model and property files are expected to exist locally
        // already.
        if (storage.equals(Storage.STRATUS))
        {
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.fetchModel(modelKey.getModelId(), modelKey.getZUID());
            impl.fetchProperty(modelKey.getModelId(), modelKey.getZUID());
            String modelDirectory = MLFiles.getModelModelFolderPath(modelKey.getModelId());
            // The model arrives as "<folder>.zip" and is extracted into "<folder>".
            FileUtils.unzipFolder(modelDirectory+".zip",modelDirectory);
        }
    }    
}
