/*
 * Identifies one model by algorithm, owner ZUID, model id and tag, and turns those into
 * colon-joined storage keys and a small JSON form. A key is built by a constructor, or from JSON
 * through getModelKey, which picks the id and then lets setDetails fill the other fields and
 * resolve the algorithm. toJsonObject writes only the algorithm name and model id, so reading that
 * JSON back gives ZUID "public" and tag "default".
 */
package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelKey
{
	public static final String MODEL = "Model";
	public static final String MODEL_ID = "modelId";
	public static final String ZUID = "ZUID";
	public static final String PUBLIC = "public";
	public static final String MODEL_TAG = "modelTag";
	public static final String DEFAULT = "default";
	public static final String ALGORITHM = "algorithm";
	
	private String modelId;
	private String zUserId;
	private Algorithm algo;
	private String modelTag;

	/**
	 * Only getModelKey uses this, and it fills every field straight after.
	 */
	private ModelKey()
	{}
	
	/**
	 * 
	 * @param algorithm
	 * 
	 * It will generate modelId itself.
	 */
	public ModelKey(Algorithm algorithm)
	{
		this.modelId = MODEL + Utils.getRandom();
		this.algo = algorithm;
	}

	/**
	 * 
	 * @param algorithm
	 * @param zuid
	 * 
	 * It will generate modelID itself.
	 */
	public ModelKey(Algorithm algorithm, String zuid)
	{
		this.modelId = MODEL + Utils.getRandom();
		this.zUserId = zuid;
		this.algo = algorithm;
	}
	
	/**
	 * None of the public constructors sets modelTag, so it stays null until setModelTag or
	 * setDetails runs.
	 */
	public ModelKey(Algorithm algorithm, String zuid, String modelId)
	{
		this.modelId = modelId;
		this.zUserId = zuid;
		this.algo = algorithm;
	}
		
	/**
	 * It loads ModelKey into new Instance based on provided json.
	 * @param modelJson
	 * @return the loaded ModelKey
	 * @throws MLException if the algorithm field is missing
	 */
	public static ModelKey getModelKey(JSONObject modelJson) throws MLException
	{
		final ModelKey modelKey = new ModelKey();
		
		// The random fallback is built on every call, but it is used only when "modelId" is
		// absent.
		modelKey.modelId = modelJson.optString(MODEL_ID, MODEL + Utils.getRandom()); // If Model Id is not available create a random new Id.
		modelKey.setDetails(modelJson);
		return modelKey;
	}
	
	public void setDetails(JSONObject modelBuildJson) throws MLException
	{
		// Overwrites any existing ZUID and tag, with "public" and "default" for missing keys.
		zUserId = modelBuildJson.optString(ZUID, PUBLIC);
		modelTag = modelBuildJson.optString(MODEL_TAG, DEFAULT);
		try
		{		
			Object algorithm = modelBuildJson.get(ALGORITHM);
			// A String is looked up by name through Algorithm.getAlgorithm; any other value is
			// cast as an Algorithm object.
			algo = algorithm instanceof String ? Algorithm.getAlgorithm((String)algorithm) : (Algorithm)algorithm;
		}
		catch(JSONException | NullPointerException e)
		{
			throw new MLException("Field \"algorithm\" missing in ModelKey Json.", e);
		}
	}

	public void setModelId(String modelId)
	{
		this.modelId = modelId;
	}
	
	public String getModelId()
	{
		return modelId;
	}
	
	public void setZUID(String userId)
	{
		this.zUserId = userId;
	}
	
	public String getZUID()
	{
		return zUserId;
	}
	
	public void setAlgorithm(Algorithm algorithm)
	{
		this.algo = algorithm;
	}
	
	public Algorithm getAlgorithm()
	{
		return this.algo;
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public ModelKey setModelTag(String modelTag)
	{
		this.modelTag = modelTag;
		return this;
	}
	
	public String getModelTag()
	{
		return this.modelTag;
	}
	
	public String getModelKeyTag()
	{
		return Utils.getHashCaseString(algo.getName(), modelId, zUserId);
	}

	public JSONObject toJsonObject()
	{
		JSONObject result = new JSONObject();
		// ZUID and tag are left out, so this JSON does not round-trip those two fields.
		result.put(ALGORITHM, algo.getName());
		result.put(MODEL_ID, modelId);
		return result;
	}

	public String generateRedisKey()
	{
		// For example, name "kmeans", ZUID "42" and id "Model7" give "kmeans:42:Model7"; a null
		// ZUID is written as "null".
		return algo.getName() + ":" + zUserId + ":" + modelId;
	}

	public String generateRedisKeyPrefix()
	{
		// The trailing colon keeps a prefix for "Model7" from also matching "Model70".
		return generateRedisKey() + ":";
	}
	
	/**
	 * Ignores this instance's fields and builds the same three-part format from the arguments.
	 */
	public String generateRedisKey(String algorithmIdentifier, String zUserId, String modelId)
	{
		return algorithmIdentifier + ":" + zUserId + ":" + modelId;
	}
}
