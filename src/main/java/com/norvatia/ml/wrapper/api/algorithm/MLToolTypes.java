/*
 * Loads tool descriptors from the ML tools config directory into a static registry keyed by tag.
 * Each tool names a dependency algorithm, which is resolved through Algorithm's registry while the
 * tool is built. Algorithm.initialize must therefore run first, or construction fails with
 * MLException. Lookups then go through gettoolType, which throws for unknown tags.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MLToolTypes implements AlgorithmInterface
{
	private static final Logger LOGGER = Logger.getLogger(MLToolTypes.class.getName());

	protected static final Map<String, MLToolTypes> TOOL_MAP = new HashMap<>(); // <toolTag, MLToolTypes>

	public static final String SENTIMENT_ANALYSIS = "sentimentanalysis";
	public static final String SIGNATURE_REMOVAL = "signatureremoval";
	public static final String NOISE_REMOVAL = "noiseremoval";
	public static final String LANGUAGE_PREDICTION = "languageprediction";

	private final String algorithmName;
	private final Algorithm dependencyAlgorithm;

	private boolean isOnTheFlyAlgo;

	/**
	 * If the directory does not exist, the registry stays empty without error, and every later
	 * lookup throws.
	 */
	public static void initialize() throws MLException
	{
		if (FileUtils.isExist(MLFiles.getMLToolsConfDir()))
		{
			JSONArray jArray = FileUtils.getJSONArrayFromDir(MLFiles.getMLToolsConfDir());
			for (Object obj : jArray)
			{
				JSONObject json = (JSONObject) obj;
				JSONObject mlToolJson = json.getJSONObject("algorithm");
				MLToolTypes mltoolObj = new MLToolTypes(mlToolJson);
				TOOL_MAP.put(json.getString("tag"), mltoolObj);
			}
			LOGGER.log(Level.INFO, "List of loaded tools: ");
			TOOL_MAP.forEach((k, v) -> LOGGER.log(Level.INFO, v.getName()));
		}
	}

	public static MLToolTypes gettoolType(String toolTag) throws MLException
	{
		if (TOOL_MAP.containsKey(toolTag))
		{
			return TOOL_MAP.get(toolTag);
		}
		throw new MLException("No tag found in MLToolMap for: " + toolTag, null);
	}

	/**
	 * The dependency tag must already be registered; a missing one throws and aborts the rest of
	 * initialize, keeping the tools added before it.
	 */
	public MLToolTypes(JSONObject mlToolJson) throws MLException
	{
		this.algorithmName = mlToolJson.getString("name");
		this.isOnTheFlyAlgo = Boolean.parseBoolean(mlToolJson.getString("onTheFlyAlgo"));
		this.dependencyAlgorithm = Algorithm.getAlgorithm(mlToolJson.getString("dependencyAlgorithm"));
	}

	public String getName()
	{
		return algorithmName;
	}

	public boolean isOnTheFlyAlgo()
	{
		return isOnTheFlyAlgo;
	}

	public Algorithm getDependencyAlgorithm()
	{
		return dependencyAlgorithm;
	}
}
