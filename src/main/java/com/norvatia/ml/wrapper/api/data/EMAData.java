/*
 * Parses EMA input into string training points, an optional users list and, for queries only, a
 * double array. The JSON constructor reads the "method" enum and dispatches to one of three
 * loaders. The loaders share one shape: a file-path key takes precedence over an inline list key,
 * and the users list is read on its own. The other constructors take lists or file paths directly.
 * The Data overrides return null from toJSON and do nothing on persist or append.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EMAData extends Data {
	/**
	 * Stays null unless a constructor or loader sets it, including when a loader finds neither a
	 * file key nor a list key.
	 */
	private List<String> trainingPoints = null;

	public List<String> getTrainingPoints() {
		return trainingPoints;
	}

	public void setTrainingPoints(List<String> trainingPoints) {
		this.trainingPoints = trainingPoints;
	}

	private List<String> users = null;

	public List<String> getUsers() {
		return users;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}

	/**
	 * Set only by the QUERY_VALUE branch of getQueryData; every other path leaves it null.
	 */
	private double[] dataPoints;

	public double[] getDataPoints() {
		return dataPoints;
	}

	public void setDataPoints(double[] dataPoints) {
		this.dataPoints = dataPoints;
	}

	public EMAData(final List<String> trainingPoints) {
		this.trainingPoints = trainingPoints;
	}

	public EMAData(String trainingFilePath) throws MLException {
		this.trainingPoints = FileUtils.convertFileToList(trainingFilePath);
	}

	public EMAData(final List<String> trainingPoints, final List<String> users) {
		this.trainingPoints = trainingPoints;
		this.users = users;
	}

	public EMAData(final String trainingFilePath, final String usersFilePath) throws MLException {
		this.trainingPoints = FileUtils.convertFileToList(trainingFilePath);
		this.users = FileUtils.convertFileToList(usersFilePath);
	}

	public EMAData(JSONObject dataJson) throws MLException {
		// JSON errors, including a missing or unrecognised "method", become BAD_REQUEST. The
		// MLException from the default branch is thrown outside this catch and is not rewrapped.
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
		if (dataJson.has(TRAIN_FILE))
			setTrainingPoints(FileUtils.convertFileToList(dataJson.getString(TRAIN_FILE)));

		else if (dataJson.has(TRAIN_LIST)) {
			// The list value is read as a string and then parsed, so it must hold JSON array text
			// such as ["a","b"]. A parse failure surfaces as a JSONException, which is wrapped
			// only when this method is called from the JSON constructor.
			JSONArray array = new JSONArray(dataJson.getString(TRAIN_LIST));
			setTrainingPoints(Utils.getListData(array));
		}

		if (dataJson.has(EMA_USERS_LIST)) {
			JSONArray array = new JSONArray(dataJson.getString(EMA_USERS_LIST));
			setUsers(Utils.getListData(array));
		}
	}

	public void getUpdateData(JSONObject dataJson) throws MLException {
		// Update data is stored in trainingPoints as well, so train and update results are read
		// through the same getter.
		if (dataJson.has(UPDATE_FILE))
			setTrainingPoints(FileUtils.convertFileToList(dataJson.getString(UPDATE_FILE)));

		else if (dataJson.has(UPDATE_LIST)) {
			JSONArray array = new JSONArray(dataJson.getString(UPDATE_LIST));
			setTrainingPoints(Utils.getListData(array));
		}

		if (dataJson.has(EMA_USERS_LIST)) {
			JSONArray array = new JSONArray(dataJson.getString(EMA_USERS_LIST));
			setUsers(Utils.getListData(array));
		}
	}

	public void getQueryData(JSONObject dataJson) throws MLException {
		if (dataJson.has(QUERY_FILE))
			setTrainingPoints(FileUtils.convertFileToList(dataJson.getString(QUERY_FILE)));

		else if (dataJson.has(QUERY_LIST)) {
			JSONArray array = new JSONArray(dataJson.getString(QUERY_LIST));
			setTrainingPoints(Utils.getListData(array));
		} else if (dataJson.has(QUERY_VALUE)) {
			JSONArray array = new JSONArray(dataJson.getString(QUERY_VALUE));
			setDataPoints(Utils.getDoubleArray(array));
		}

		// Users are read after the point source in every loader, whichever source matched, or even
		// if none did.
		if (dataJson.has(EMA_USERS_LIST)) {
			JSONArray array = new JSONArray(dataJson.getString(EMA_USERS_LIST));
			setUsers(Utils.getListData(array));
		}
	}

	public static final String EMA_USERS_LIST = "usersList";

	@Override
	public JSONObject toJSON() throws MLException {
		return null;
	}

	@Override
	public void persistInModelFolder(ModelKey modelKey) throws MLException {
	}

	@Override
	public void appendParentData(ModelKey parentModelkey) throws MLException {
	}

}
