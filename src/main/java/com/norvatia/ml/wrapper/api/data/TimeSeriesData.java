/*
 * Collects time-series input as raw text lines from a file, a list or a JSON request, and can turn
 * two-column records into parallel lists of timestamps and values. For updates, appendParentData
 * puts the parent model's stored data ahead of the new lines. persistInModelFolder writes the
 * lines to the model's data file, the same path that appendParentData reads for a parent. A query
 * may instead carry a JSON object, which isQueryJSON reports.
 */
package com.norvatia.ml.wrapper.api.data;

import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;
import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSeriesData extends Data {
	private int trainListSize = 0;
	private int queryListSize = 0;
	private List<String> list = null;
	private List<Double> doubleList = null;
	private JSONObject queryJSON = null;
	/**
	 * The Kryo annotation marks this field as present from serialization version 1 onward.
	 */
	@VersionFieldSerializer.Since(1)
	private List<Long> time = null;

	
	public TimeSeriesData() {
	}
	
	public TimeSeriesData(String filePath) throws MLException {
		setList(FileUtils.convertFileToList(filePath));

	}
	
	public TimeSeriesData(List<String> list) {
		setList(list);
	}
	
	public TimeSeriesData(JSONObject dataJson) throws MLException {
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
			throw new MLException(StatusCode.BAD_REQUEST, "Input data is required !", e);
		}
	}

	/**
	 * Each record must be a pair of strings, a long timestamp then a double value, e.g. ["1000",
	 * "2.5"] adds 1000 to time and 2.5 to doubleList at the same index. After the size checks both
	 * lists are replaced, and at least minLimit records are needed.
	 */
	public void univariateExtraction(List<String[]> timeseries, int minLimit) throws MLException {

		if (timeseries == null || timeseries.isEmpty()) {
			throw new MLException(StatusCode.BAD_REQUEST, "Null/Empty list !", null);
		}

		int instants = timeseries.size();
		if (instants < minLimit) {
			throw new MLException(StatusCode.BAD_REQUEST, "Atleast " + minLimit + " records required !", null);
		}

		time = new ArrayList<Long>();
		doubleList = new ArrayList<Double>();

		String[] eachRecord = null;
		for (int eachInstant = 0; eachInstant < instants; eachInstant++) {
			eachRecord = timeseries.get(eachInstant);

			if (eachRecord.length != 2) {
				throw new MLException(StatusCode.BAD_REQUEST, "Invalid univariate format at record " + eachInstant + " !", null);
			}

			try {
				time.add(Long.parseLong(eachRecord[0]));
				doubleList.add(Double.parseDouble(eachRecord[1]));
			} catch (NumberFormatException nFE) {
				// The failing record's index is reported; the parse exception itself is not
				// attached.
				throw new MLException(StatusCode.BAD_REQUEST, "Record  " + eachInstant + " not parsable !", null);
			}

		}
	}

	/**
	 * Without trainFile the trainList key is required; its absence raises a JSONException, which
	 * the JSON constructor reports as BAD_REQUEST.
	 */
	public void getTrainData(JSONObject dataJson) throws MLException {

		if (dataJson.has("trainFile")) {
			setList(FileUtils.convertFileToList(dataJson.getString("trainFile")));
		} else {
			JSONArray array = new JSONArray(dataJson.getString("trainList"));
			setList(Utils.getListData(array));
		}
	}

	public void getUpdateData(JSONObject dataJson) throws MLException {

		if (dataJson.has("updateFile")) {
			setList(FileUtils.convertFileToList(dataJson.getString("updateFile")));
		} else {
			JSONArray array = new JSONArray(dataJson.getString("updateList"));
			setList(Utils.getListData(array));
		}
	}

	/**
	 * Keys are tried as queryFile, queryList, queryValue, then queryJSON, which holds a JSON
	 * object encoded as a string and leaves list unset.
	 */
	public void getQueryData(JSONObject dataJson) throws MLException {

		if (dataJson.has("queryFile")) {
			setList(FileUtils.convertFileToList(dataJson.getString("queryFile")));
		} else if (dataJson.has("queryList")) {
			JSONArray array = new JSONArray(dataJson.getString("queryList"));
			setList(Utils.getListData(array));
		} else if (dataJson.has("queryValue")) {
			setList(Arrays.asList(dataJson.getString("queryValue")));
		} else {
			setQueryJSON(new JSONObject(dataJson.getString("queryJSON")));
		}
	}

	public boolean isQueryJSON() {
		return queryJSON != null;
	}

	@Override
	public void appendParentData(ModelKey parentModelkey) throws MLException {
		String parentDataPath = MLFiles.getModelDataFilePath(parentModelkey.getModelId());
		List<String> parentData = FileUtils.convertFileToList(parentDataPath);
		// Parent lines go in at index 0 so older records come before the new ones; list must
		// already be set and accept insertion.
		list.addAll(0, parentData);
	}
	
	@Override
	public JSONObject toJSON() {
		return new JSONObject();
	}

	@Override
	public void persistInModelFolder(ModelKey modelKey) throws MLException {
		// Nothing is written unless Utils.hasValue accepts the list; the file written here is what
		// appendParentData reads for a child model.
		if(Utils.hasValue(list)) {
			FileUtils.writeListAsFile(list, MLFiles.getModelDataFilePath(modelKey.getModelId()));
		}
	}

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	public List<Double> getDoubleList() {
		return doubleList;
	}

	public void setDoubleList(List<Double> doubleList) {
		this.doubleList = doubleList;
	}

	public JSONObject getQueryJSON() {
		return queryJSON;
	}

	public void setQueryJSON(JSONObject queryJSON) {
		this.queryJSON = queryJSON;
	}

	public int getTrainListSize() {
		return trainListSize;
	}

	public void setTrainListSize(int trainListSize) {
		this.trainListSize = trainListSize;
	}

	public int getQueryListSize() {
		return queryListSize;
	}

	public void setQueryListSize(int queryListSize) {
		this.queryListSize = queryListSize;
	}

	public List<Long> getTime() {
		return time;
	}
}
