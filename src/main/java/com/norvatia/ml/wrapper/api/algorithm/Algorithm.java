/*
 * Keeps a static registry of algorithm descriptors keyed by tag, filled from a JSON array by
 * initialize. Each descriptor reads its name and flags from the entry's "algorithm" object, and
 * its parameter-name set from the class named in "algorithmParameter". Registering an entry also
 * hands the same algorithm and its JSON sections to AlgorithmParameters and Data for their own
 * setup. Callers then fetch a descriptor by tag through getAlgorithm and call train, query, update
 * or execute, which resolve the trainer, query or executor for that instance and delegate to it.
 * initialize must run before any lookup, and the map is shared by all callers.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.execute.Executor;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Algorithm implements AlgorithmInterface
{
	private static final Logger LOGGER = Logger.getLogger(Algorithm.class.getName());

	/**
	 * Filled only by initialize and read by getAlgorithm; a repeated tag replaces the earlier
	 * entry.
	 */
	protected static final Map<String, Algorithm> ALGO_MAP = new HashMap<>(); // <algoTag, algoObj>

	/**
	 * Lookup with Algorithm's access rights, used both to find getParametersName and as the caller
	 * context for the generated Supplier, so the target method must be accessible from this class.
	 */
	private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

	/**
	 * String identifiers for algorithm kinds; they are plain constants and are not checked against
	 * the tags loaded into ALGO_MAP.
	 */
	public static final String EMAILZONER_CLASSIFIER = "emailzoner";
	public static final String GRADIENT_BOOST_CLASSIFICATION = "gbc";
	public static final String LOGISTICS_REGRESSION = "lr";
	public static final String NAIVE_BAYES_CLASSIFICATION = "nb";
	public static final String RANDOM_FOREST_CLASSIFICATION = "rfc";
	public static final String SUPPORT_VECTOR_MACHINE = "svm";
	public static final String DOC2VEC_CLASSIFIER = "doc2vec";
	public static final String GRADIENT_BOOST_REGRESSION = "gbr";
	public static final String ISOTONIC_REGRESSION = "ir";
	public static final String LINEAR_REGRESSION = "linr";
	public static final String RANDOM_FOREST_REGRESSION = "rfr";
	public static final String SIMPLE_REGRESSION = "sr";
	public static final String DECISION_TREE = "decisiontree";
	public static final String RANDOM_FOREST = "randomforest";
	public static final String WVCS_AGENT_PREDICTOR = "wvcsagentpredictor";
	public static final String WVCSNLP = "wvcsnlp";
	public static final String COLLABORATIVE_FILTERING = "cf";
	public static final String PASSPHRASE = "passphrase";
	public static final String RPCA = "ad";
	public static final String SEASONAL_RPCA = "srpca";
	public static final String MATRIX_SKETCHING = "matrixsketching";
	public static final String TIMESERIES_FORECAST = "forecast";
	public static final String TIMESERIES_ANALYSIS = "timeseriesanalysis";
	public static final String EMA = "ema";
	public static final String AD_ENSEMBLE = "adensemble";
	public static final String LSLDA = "lslda";
	public static final String LDA = "lda";
	public static final String KMEANS = "kmeans";
	public static final String KMEANSPP = "kmeanspp";
	public static final String DBSCAN = "dbscan";
	public static final String SIMILAR_WORD_CLUSTER = "swc";
	public static final String COSINE_SIMILARITY = "cs";
	public static final String WVCS = "wvcs";
	public static final String FP_GROWTH = "fpmining";
	public static final String PREFIX_SPAN = "prefixspan";
	public static final String MARKOV_CHAINS = "markovchains";
	public static final String KEYWORD_EXTRACTOR = "keywordextraction";
	public static final String NER = "ner";
	public static final String TEXT_ANALYSIS = "textanalysis";
	public static final String PHONE_NUMBER_PARSER = "phonenumberparser";
	public static final String LANGUAGE_PREDICTION = "langpred";
	public static final String JLANGUAGE_DETECTION = "jlangdetect";
	public static final String WORD_PREDICTION = "wp";
	public static final String NAMED_ENTITY_RECOGNITION = "ner";
	public static final String SPELL_CHECK = "spellcheck";
	public static final String FASTTEXT = "fasttext";
	public static final String SIGNATURE_REMOVAL = "signatureremoval";
	public static final String PREPROCESS = "preprocess";
	public static final String CORRELATION = "correlation";
	public static final String SPELLCHECKER = "spellchecker";
	public static final String EMAIL_CONTENT_CLEANER = "emailcontentcleaner";
	public static final String OCR = "ocr";
	public static final String OBJECT_DETECTION = "objectdetection";
	public static final String EMOJI = "emoji";
	public static final String SOM = "som";
	public static final String OUTAGE_PREDICTION = "op";
	public static final String EVENT_CORRELATION = "rca";
	public static final String MATRIX_SKETCHING_ON_DERIVED_QUANTITIES = "dq";
	public static final String TEMPLATE_GENERATION = "templategeneration";
	public static final String KNOWLEDGE_GRAPH = "kg";
	public static final String EMAIL_ENGAGEMENT_PREDICTION = "ep";
	public static final String FEW_SHOT = "fewshot";
	public static final String HAMSPAM_CLASSIFIER = "hamspamclassifier";

	/**
	 * Descriptor values are read once in the constructor and never reassigned, so a registered
	 * Algorithm keeps them for its lifetime.
	 */
	private final String algorithmName;
	private final Set<String> algoParamsNameSet;
	private final boolean isExcludedAlgo;
	private final boolean isOnTheFlyAlgo;
	private final boolean isClassificationAlgo;
	private final boolean isTextAlgo;
	private final boolean isModelSavingAlgo;
	private final boolean isProtoBufCompression;
	private final JSONObject property;

	/**
	 * Each element must be a JSONObject with "tag", "algorithm", "algorithmParameter" and "data";
	 * a missing key or a non-object element throws an unchecked exception and stops the loop,
	 * leaving earlier entries registered.
	 */
	public static void initialize(JSONArray jArray) throws MLException
	{
		for (Object obj : jArray)
		{
			JSONObject json = (JSONObject) obj;
			JSONObject algorithm = json.getJSONObject("algorithm");
			JSONObject algorithmParameter = json.getJSONObject("algorithmParameter");
			Algorithm algoObject = new Algorithm(algorithm, algorithmParameter);
			// The descriptor is put in the map before parameter and data setup run, so if either
			// of those throws, this tag stays registered.
			ALGO_MAP.put(json.getString("tag"), algoObject);
			AlgorithmParameters.initialize(algoObject, algorithmParameter);
			Data.initialize(algoObject, json.getJSONObject("data"));
		}
		// Logs names rather than tags, in HashMap iteration order, which need not match the order
		// of the array.
		LOGGER.log(Level.INFO, "List of Loaded Algorithms:");
		ALGO_MAP.forEach((k, v) -> LOGGER.log(Level.INFO, v.getName()));
	}

	/**
	 * The parameter class is resolved first, so a bad class path fails before any flag is read.
	 * Every flag key must be present; Boolean.parseBoolean yields true only for "true" in any
	 * letter case, so "yes" or "1" give false.
	 */
	public Algorithm(JSONObject algorithm, JSONObject algorithmParameter) throws MLException
	{
		this.algoParamsNameSet = getAlgoParamsNameSet(algorithmParameter.getString("ParamsClassPath"));
		this.algorithmName = algorithm.getString("name");
		this.isExcludedAlgo = Boolean.parseBoolean(algorithm.getString("excludedAlgo"));
		this.isOnTheFlyAlgo = Boolean.parseBoolean(algorithm.getString("onTheFlyAlgo"));
		this.isClassificationAlgo = Boolean.parseBoolean(algorithm.getString("classificationAlgo"));
		this.isTextAlgo = Boolean.parseBoolean(algorithm.getString("textAlgo"));
		this.isModelSavingAlgo = Boolean.parseBoolean(algorithm.getString("isModelSavingAlgo"));
		this.isProtoBufCompression = Boolean.parseBoolean(algorithm.getString("isProtoBufCompression"));
		this.property = algorithm;
	}

	/**
	 * An unknown tag throws MLException with no cause rather than returning null; a null tag also
	 * throws unless null was stored as a tag.
	 */
	public static Algorithm getAlgorithm(String tag) throws MLException
	{
		if (ALGO_MAP.containsKey(tag))
		{
			return ALGO_MAP.get(tag);
		}
		throw new MLException("Algorithm tag not found in algorithm map. tag: " + tag, null);
	}

	public String getName()
	{
		return algorithmName;
	}

	public boolean isOnTheFlyAlgo()
	{
		return isOnTheFlyAlgo;
	}

	public Set<String> getAlgoParamsNameSet()
	{
		return algoParamsNameSet;
	}

	public boolean isExcludedAlgo()
	{
		return isExcludedAlgo;
	}

	public boolean isClassificationAlgo()
	{
		return isClassificationAlgo;
	}

	public boolean isTextAlgo()
	{
		return isTextAlgo;
	}

	public boolean isModelSavingAlgo()
	{
		return isModelSavingAlgo;
	}

	public boolean isProtoBufCompression()
	{
		return isProtoBufCompression;
	}

	/**
	 * Returns the same algorithm JSONObject given to the constructor, so changes made through it
	 * are seen by every later caller.
	 */
	public JSONObject toJSON()
	{
		return property;
	}

	/**
	 * Loads the named class, finds its static no-argument getParametersName whose declared return
	 * type is exactly Set, binds it to a Supplier through LambdaMetafactory and calls it once. Any
	 * failure, from a missing class to an error thrown inside the method, is wrapped in
	 * MLException with the original as cause.
	 */
	public static Set<String> getAlgoParamsNameSet(String algoParamsClassName) throws MLException
	{
		try
		{
			Class<?> c = Class.forName(algoParamsClassName);
			MethodHandle methodHandle = LOOKUP.findStatic(c, "getParametersName", MethodType.methodType(Set.class));
			// invokeExact needs the call-site type to be exactly ()Supplier, which the cast
			// provides; the erased ()Object type passed as the second type matches Supplier.get.
			@SuppressWarnings("unchecked")
			Supplier<Set<String>> paramsNameSet = (Supplier<Set<String>>) LambdaMetafactory
					.metafactory(LOOKUP, "get", MethodType.methodType(Supplier.class), methodHandle.type().generic(),
							methodHandle, methodHandle.type())
					.getTarget().invokeExact();
			return paramsNameSet.get();
		}
		catch (Throwable e)
		{
			throw new MLException("Cannot load algorithm parameters name set for: " + algoParamsClassName, e);
		}
	}

	/**
	 * train, query, update and execute each resolve the handler for this algorithm and pass their
	 * arguments through unchanged; errors from the lookup or the handler propagate as MLException.
	 */
	public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage)
			throws MLException
	{
		return Trainer.getTrainer(this).train(trainerParams, algorithmParams, storage);
	}

	public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
			Storage storage) throws MLException
	{
		return Query.getQuery(this).query(queryParameters, algorithmParameters, storage);
	}

	public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType,
			Storage storage) throws MLException
	{
		return Trainer.getTrainer(this).update(updateParams, algorithmParams, updateType, storage);
	}

	public QueryResponse execute(Data data, AlgorithmParameters algorithmParameters) throws MLException
	{
		return Executor.getExecutor(this).execute(data, algorithmParameters);
	}
}
