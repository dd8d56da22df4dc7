/*
 * Keeps a shared registry from Algorithm to a factory that calls the JSONObject constructor of a
 * parameters class named in configuration. initialize must register an algorithm before
 * newInstance is called for it. Each subclass serialises itself through toJSON.
 * setCustomAlgorithmParamValues sends each JSON entry to a setter looked up by name.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.lang.invoke.LambdaConversionException;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

public abstract class AlgorithmParameters
{
	/**
	 * One factory per algorithm; initializing the same algorithm again replaces its factory.
	 */
	private static final Map<Algorithm, Function<JSONObject, AlgorithmParameters>> ALGOPARAM_MAP = new HashMap<>();

	private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();

	public abstract JSONObject toJSON();

	public static void initialize(Algorithm algorithm, JSONObject json) throws MLException
	{
		try
		{
			// "ParamsClassPath" must hold a fully qualified class name; a missing key or class
			// ends up wrapped as MLException by the Throwable catch.
			Class<?> algoParamClass = Class.forName(json.getString("ParamsClassPath"));
			MethodHandle methodHandle = LOOKUP.findConstructor(algoParamClass,
					MethodType.methodType(void.class, JSONObject.class));

			// Builds a Function whose apply calls the constructor directly: generic() gives the
			// erased (Object)Object signature of apply, the last argument keeps the real
			// JSONObject-to-class types, and invokeExact on the call site yields the Function.
			@SuppressWarnings("unchecked")
			Function<JSONObject, AlgorithmParameters> constructorFunction = (Function<JSONObject, AlgorithmParameters>) LambdaMetafactory
					.metafactory(LOOKUP, "apply", MethodType.methodType(Function.class), methodHandle.type().generic(),
							methodHandle, methodHandle.type())
					.getTarget().invokeExact();
			ALGOPARAM_MAP.put(algorithm, constructorFunction);
		}
		catch (MLException e)
		{
			throw e;
		}
		catch (NoSuchMethodException | IllegalAccessException | LambdaConversionException
				| WrongMethodTypeException e)
		{
			throw new MLException(e.getMessage(), e);
		}
		catch (Throwable e)
		{
			throw new MLException(e.getMessage(), e);
		}
	}

	public static AlgorithmParameters newInstance(ModelKey modelKey) throws MLException
	{
		// Reads the model's property file located by its id; getJSONObject throws JSONException if
		// "algorithmParameters" is absent.
		String propertyPath = MLFiles.getPropertyPath(modelKey.getModelId());
		JSONObject property = FileUtils.convertFileToJson(propertyPath);
		property = property.getJSONObject("algorithmParameters");
		return newInstance(property, modelKey.getAlgorithm());
	}

	public static AlgorithmParameters newInstance(JSONObject algorithmParamsJson, Algorithm algorithm)
	{
		// For an algorithm that was never initialized, get returns null and apply throws
		// NullPointerException.
		return ALGOPARAM_MAP.get(algorithm).apply(algorithmParamsJson);
	}

	public void setCustomAlgorithmParamValues(JSONObject algorithmParamsJson,
			Map<String, BiConsumer<AlgorithmParameters, String>> paramsSetterMap) throws MLException
	{
		// A null JSON leaves all fields unchanged.
		if (algorithmParamsJson != null)
		{
			String paramName;
			String paramValue;
			for (Iterator<String> iterator = algorithmParamsJson.keySet().iterator(); iterator.hasNext();)
			{
				paramName = iterator.next();
				// Every value must be a String and every key must have a setter in
				// paramsSetterMap, or the loop throws.
				paramValue = (String) algorithmParamsJson.get(paramName);
				paramsSetterMap.get(paramName).accept(this, paramValue);
			}
		}
	}
}
