/*
 * Holds a single episode string, taken either from a file's contents or from an inline JSON value,
 * according to the request's "method" of train, query or update. persistInModelFolder writes that
 * string to the data file path that MLFiles gives for the model id. toJSON returns null and
 * appendParentData does nothing.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeData extends Data {
	private String episode = null;

	public EpisodeData(JSONObject dataJson) throws MLException {
		// JSON failures, including a missing "method", become BAD_REQUEST. The MLException from
		// the default branch propagates without being rewrapped.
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
		// The file key takes precedence over the inline episode key; with neither key present,
		// episode stays null.
		if (dataJson.has(TRAIN_FILE))
			episode = FileUtils.convertFileToString(dataJson.getString(TRAIN_FILE));
		else if (dataJson.has(TRAIN_EPISODE))
			episode = dataJson.getString(TRAIN_EPISODE);
	}

	public void getQueryData(JSONObject dataJson) throws MLException {
		if (dataJson.has(QUERY_FILE))
			episode = FileUtils.convertFileToString(dataJson.getString(QUERY_FILE));
		else if (dataJson.has(QUERY_EPISODE))
			episode = dataJson.getString(QUERY_EPISODE);
	}

	public void getUpdateData(JSONObject dataJson) throws MLException {
		if (dataJson.has(UPDATE_FILE))
			episode = FileUtils.convertFileToString(dataJson.getString(UPDATE_FILE));
		else if (dataJson.has(UPDATE_EPISODE))
			episode = dataJson.getString(UPDATE_EPISODE);
	}

	public String getEpisode() {
		return episode;
	}

	@Override
	public JSONObject toJSON() throws MLException {
		return null;
	}

	@Override
	public void persistInModelFolder(ModelKey modelKey) throws MLException {
		// The path depends only on the model id, so persisting again for the same id targets the
		// same file.
		FileUtils.writeStringAsFile(this.episode, MLFiles.getModelDataFilePath(modelKey.getModelId()));

	}

	@Override
	public void appendParentData(ModelKey parentModelkey) throws MLException {
	}
}
