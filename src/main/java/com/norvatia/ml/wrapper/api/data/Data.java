/*
 * Base type for algorithm data, with a static registry mapping each Algorithm to a function that
 * builds its Data from JSON. initialize must run for an algorithm before getData can build
 * instances for it; otherwise getData returns null. Registration finds a one-JSONObject
 * constructor in the class named by classPath and turns it into a Function. The class also holds
 * the key names used in data JSON.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.exception.MLException;

import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

public abstract class Data {

	/**
	 * Written only by initialize and read by getData; initializing the same algorithm again
	 * replaces its earlier function.
	 */
	private static final Map<Algorithm, Function<JSONObject, Data>> DATA_MAP = new HashMap<>();

	/**
	 * The lookup carries Data's access rights, so findConstructor can only reach constructors
	 * accessible from this class.
	 */
	private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

	public static void initialize(Algorithm algorithm, JSONObject dataJson) throws MLException {

		// Without classPath nothing is registered, and getData for this algorithm then returns
		// null.
		if (dataJson.has("classPath")) {
			try {
				Class<?> dataImplementaionClass = Class.forName(dataJson.getString("classPath"));

				// The class must declare a constructor taking exactly one JSONObject, as
				// BinaryOptionalQueryData does.
				MethodHandle methodHandle = LOOKUP.findConstructor(dataImplementaionClass,
						MethodType.methodType(void.class, JSONObject.class));

				// metafactory builds a Function whose apply calls the constructor directly: the
				// erased type (Object)Object is the interface signature, (JSONObject)class type
				// the actual one, and invokeExact on the target yields the Function.
				Function<JSONObject, Data> constructorFunction = (Function<JSONObject, Data>) LambdaMetafactory
						.metafactory(LOOKUP, "apply", MethodType.methodType(Function.class), methodHandle.type().generic(),
								methodHandle, methodHandle.type())
						.getTarget().invokeExact();

				DATA_MAP.put(algorithm, constructorFunction);
			} catch (Throwable e) {
				// Any failure here, such as an unknown class or no matching constructor, is
				// wrapped with the algorithm's name.
				throw new MLException("Cannot initialize data for algorithm: " + algorithm.getName(), e);
			}
		}
	}

	public static Data getData(Algorithm algorithm, JSONObject dataJson) {
		if (DATA_MAP.containsKey(algorithm))
			return DATA_MAP.get(algorithm).apply(dataJson);

		return null;
	}

	/**
	 * BinaryOptionalQueryData returns an empty object here and leaves the other two methods as
	 * no-ops.
	 */
	public abstract JSONObject toJSON() throws MLException;

	public abstract void persistInModelFolder(ModelKey modelKey) throws MLException;

	public abstract void appendParentData(ModelKey parentModelkey) throws MLException;

	/**
	 * TRAIN_FILE and QUERY_FILE match the literal keys BinaryOptionalQueryData reads.
	 */
	public static final String TRAIN_FILE = "trainFile";

	public static final String TRAIN_LIST = "trainList";

	public static final String TRAIN_EPISODE = "trainEpisode";

	public static final String UPDATE_FILE = "updateFile";

	public static final String UPDATE_LIST = "updateList";

	public static final String UPDATE_EPISODE = "updateEpisode";

	public static final String QUERY_VALUE = "queryValue";

	public static final String QUERY_FILE = "queryFile";

	public static final String CALLBACKURL = "callBackUrl";

	public static final String ASYNC = "async";

	public static final String QUERY_LIST = "queryList";

	public static final String QUERY_EPISODE = "queryEpisode";

	public static final String QUERY_JSON = "queryJSON";

	public static final String DELIMITER = "delimiter";

	public static final String NUMERIC_TRAIN_FILE = "numericTrainFile";

	public static final String TEXT_TRAIN_FILE = "textTrainFile";

	public static final String NUMERIC_QUERY_FILE = "numericQueryFile";

	public static final String TEXT_QUERY_FILE = "textQueryFile";

	public static final String NUMERIC_UPDATE_FILE = "numericUpdateFile";

	public static final String TEXT_UPDATE_FILE = "textUpdateFile";

	public static final String NUMERIC_QUERY_VALUE = "numericQueryValue";

	public static final String NUMERIC_QUERY_LIST = "numericQueryList";

	public static final String TEXT_QUERY_VALUE = "textQueryValue";

	public static final String TEXT_QUERY_LIST = "textQueryList";

	public static final String SOURCE_FILE = "sourceFile";

	public static final String TARGET_FILE = "targetFile";
}
