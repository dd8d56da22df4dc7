package com.norvatia.ml.wrapper.api.execute;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An abstract class to represent an executor for an algorithm.<br>
 * Any algorithm specific logic around executing an algorithm should be defined in a subclass.
 *
 */
public abstract class Executor
{
    private static final Map<Algorithm, Executor> EXECUTOR_MAP = new HashMap<>();
    
    public static Executor getExecutor (Algorithm algorithm)
    {
        return EXECUTOR_MAP.get(algorithm);
    }

    public static void initialize (JSONArray jArray) throws MLException
    {
        for (Object obj : jArray)
        {
            JSONObject json = (JSONObject) obj;

            if (json.has("executor"))
            {
                JSONObject executorJson = json.getJSONObject("executor");
                EXECUTOR_MAP.put(Algorithm.getAlgorithm(json.getString("tag")), (Executor) Utils.getObject(executorJson.getString("executorClassPath")));
            }
        }
    }

    /**
     * Executes the algorithm.
     *
     * @param data
     * @param algorithmParameters
     * @param modelType
     * @return {@link QueryResponse} the result of the execution
     * @throws {@link MLException}
     */
    public final QueryResponse execute (Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException
    {
        preExecutorProcess(data, algorithmParameters, modelType);

        QueryResponse queryResponse = executeAlgorithm(data, algorithmParameters, modelType);
        postExecutorProcess(data, algorithmParameters);
        return queryResponse;
    }

    protected abstract void preExecutorProcess (Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException;
    protected abstract QueryResponse executeAlgorithm (Data data, AlgorithmParameters algorithmParameters, String modelType) throws MLException;

    public QueryResponse execute (Data data, AlgorithmParameters algorithmParameters) throws MLException
    {
        return execute(data, algorithmParameters, "NONE");
    }

    /**
     * Any post processing clean ups should be done in this method; by default it does nothing.<br>
     * OVERRIDE this to add post processing.
     * @param data
     * @param algorithmParameters 
     * @throws MLException if post processing failed in the subclass
     */
    protected void postExecutorProcess (Data data, AlgorithmParameters algorithmParameters) throws MLException
    {
    }    
}
