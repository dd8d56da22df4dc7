package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;

import org.json.JSONObject;

public class ValidatorUtil {

	// The first argument is the JSON object; the remaining ones are the keys it must contain.
	@SafeVarargs
	public static <E> void validateJson(E... input) throws MLException {
		JSONObject inputJson = (JSONObject) input[0];

		for (int i = 1; i < input.length; i++) {
			if (!inputJson.has((String) input[i])) {
				throw new MLException("Missing Input Value " + input[i], null);
			}
		}
	}
}
