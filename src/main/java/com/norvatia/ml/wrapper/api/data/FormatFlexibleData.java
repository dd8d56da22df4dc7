/*
 * Holds data points as a list of strings, loaded from a file, from a given list, or from a JSON
 * request whose "method" selects the train, query or update keys. checkBasics is a separate check
 * that rejects a null or empty list, and no constructor calls it. Persisting writes the list to
 * the model's data file only when Utils.hasValue accepts it. toJSON returns an empty object and
 * appendParentData does nothing.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatFlexibleData extends Data {

	/**
	 * Protected, so subclasses can read or replace it directly. It stays null until a constructor,
	 * a loader or setList sets it.
	 */
	protected List<String> list = null;

	/**
	 * Leaves list null, so checkBasics throws until setList or a loader fills it.
	 */
	public FormatFlexibleData() {
	}

	public FormatFlexibleData(final String filePath) throws MLException {
		setList(FileUtils.convertFileToList(filePath));
	}

	public FormatFlexibleData(final List<String> list) {
		setList(list);
	}

	public void checkBasics() throws MLException {
		if (list == null || list.isEmpty()) {
			throw new MLException(StatusCode.BAD_REQUEST, " Atleast one data point is mandatory ! ", null);
		}
	}

	public FormatFlexibleData(JSONObject dataJson) throws MLException {
		// JSON failures, including a missing "method", become BAD_REQUEST. The MLException from
		// the default branch is not rewrapped.
		try {
			Method method = dataJson.getEnum(Method.class, "method");
			switch (method) {
			case TRAIN:
				getTrainData(dataJson);
				break;
			case QUERY:
				getQueryData(dataJson);
				break;
			case UPDATE:
				getUpdateData(dataJson);
				break;
			default:
				throw new MLException("Invalid method :" + method.name(), null);
			}
		} catch (JSONException e) {
			throw new MLException(StatusCode.BAD_REQUEST, "Input data is required", e);
		}
	}

	public void getTrainData(JSONObject dataJson) throws MLException {
		// The file key takes precedence over the list key; with neither present, the list is left
		// unchanged. A list value must be JSON array text, because it is read with getString and
		// then parsed.
		if (dataJson.has(TRAIN_FILE))
			setList(FileUtils.convertFileToList(dataJson.getString(TRAIN_FILE)));
		else if (dataJson.has(TRAIN_LIST)) {
			JSONArray array = new JSONArray(dataJson.getString(TRAIN_LIST));
			setList(Utils.getListData(array));
		}
	}

	public void getUpdateData(JSONObject dataJson) throws MLException {
		if (dataJson.has(UPDATE_FILE)) {
			setList(FileUtils.convertFileToList(dataJson.getString(UPDATE_FILE)));
		} else if (dataJson.has(UPDATE_LIST)) {
			JSONArray jsonArray = new JSONArray(dataJson.getString(UPDATE_LIST));
			setList(Utils.getListData(jsonArray));
		}
	}

	public void getQueryData(JSONObject dataJson) throws MLException {
		if (dataJson.has(QUERY_FILE)) {
			setList(FileUtils.convertFileToList(dataJson.getString(QUERY_FILE)));
		} else if (dataJson.has(QUERY_LIST)) {
			JSONArray jsonArray = new JSONArray(dataJson.getString(QUERY_LIST));
			setList(Utils.getListData(jsonArray));
		} else if (dataJson.has(QUERY_VALUE)) {
			// A single query value becomes a fixed-size, one-element list, so "abc" gives ["abc"].
			// Calling add or remove on that list throws UnsupportedOperationException.
			setList(Arrays.asList(dataJson.getString(QUERY_VALUE)));
		}
	}

	@Override
	public JSONObject toJSON() throws MLException {
		return new JSONObject();
	}

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	@Override
	public void persistInModelFolder(ModelKey modelKey) throws MLException {
		if (Utils.hasValue(list))
			FileUtils.writeListAsFile(list, MLFiles.getModelDataFilePath(modelKey.getModelId()));
	}

	@Override
	public void appendParentData(ModelKey parentModelkey) throws MLException {
	}

}
