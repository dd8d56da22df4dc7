/*
 * Carries text input for a model: a file path for training or updating, or a list of query
 * strings, chosen by the request's method. persistInModelFolder copies the input file into the
 * model folder and repoints inputFilePath to the copy.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleTextData extends Data {

	private String inputFilePath;
	private String fileName;
	private List<String> queryList;
	
	public SimpleTextData(String inputFilePath) {
		this.inputFilePath = inputFilePath;
		// fileName is the last path element and becomes the name of the copy in the model folder.
		fileName = new File(inputFilePath).getName();
	}
	
	public SimpleTextData(List<String> queryList) {
		this.queryList = queryList;
	}

	@SuppressWarnings("static-access")
	public SimpleTextData(JSONObject dataJson) throws MLException {
		try {
			Method method = dataJson.getEnum(Method.class, "method");
			switch (method) {
				case TRAIN:
					// TRAIN and UPDATE also need a separate file-name key, read with getString,
					// which throws when it is missing and is reported through the catch below.
					inputFilePath = getInputFilePath(dataJson, "trainFile");
					fileName = dataJson.getString("trainFileName");
					break;
				case UPDATE:
					inputFilePath = getInputFilePath(dataJson, "updateFile");
					fileName = dataJson.getString("updateFileName");
					break;
				case QUERY:
					queryList = getQueryData(dataJson);
					break;
				default:
					throw new MLException("Invalid method :" + method.name(), null);
			}
		} catch (JSONException e) {
			throw new MLException("key named method is missing / invalid in dataJson for text data", e);
		}
	}

	/**
	 * @param dataJson
	 * @param key
	 * @return input file path with the given key and validate.
	 * @throws MLException
	 */
	public static String getInputFilePath(JSONObject dataJson, String key) throws MLException {
		// optString returns an empty string for a missing key, so absent and empty paths both fail
		// here.
		String filePath = dataJson.optString(key);
		if(filePath.length() == 0) {
			throw new MLException("Input file path must not be empty", null);
		}
		return filePath;
	}

	/*
	 * {
	 * 		"queryValue": "info containing id : 4569878 ",
	 * 		"queryList' : ["info1", "info2"]
	 * }
	 */
	private static List<String> getQueryData(JSONObject dataJson) throws MLException {
		List<String> queryList;
		if(dataJson.has("queryValue")) {
			String queryValue = dataJson.optString("queryValue");
			if(!Utils.hasValue(queryValue)) {
				throw new MLException("queryValue must not be empty or null", null);
			}
			queryList = new ArrayList<String>();
			queryList.add(queryValue.trim());
		}
		else if(dataJson.has("queryList")) {
			JSONArray queryArr = new JSONArray(dataJson.optString("queryList"));
			queryList = Utils.getListData(queryArr);
		}
		else {
			throw new MLException("Query API call should have either queryValue or queryList", null);
		}
		return queryList;
	}

	@Override
	public JSONObject toJSON() throws MLException {
		return null;
	}

	@Override
	public void persistInModelFolder(ModelKey modelKey) throws MLException {
		// Needs fileName and inputFilePath, which only the path constructor and the TRAIN and
		// UPDATE forms set.
		String destPath = FileUtils.getPathInFolder(MLFiles.getModelFolderPath(modelKey.getModelId()), fileName);
		FileUtils.copyFile(inputFilePath, destPath);
		// Later calls to getInputFilePath return the copy inside the model folder.
		inputFilePath = destPath;
	}
	
	@Override
	public void appendParentData(ModelKey parentModelkey) throws MLException {
	}

	public String getInputFilePath() {
		return inputFilePath;
	}

	public List<String> getQueryList() {
		return queryList;
	}
}
