/*
 * Holds query input as a plain list of strings, taken from a given list, a single text or a JSON
 * request.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.ModelKey;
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

public class SimpleQueryData extends Data {

	private List<String> list;
	
	public SimpleQueryData(List<String> list) {
		setList(list);
	}
	
	/**
	 * Wraps the text in a one-element list so callers read every form through getList.
	 */
	public SimpleQueryData(String text) {
		List<String> lst = new ArrayList<String>(1);
		lst.add(text);
		setList(lst);
	}
	
	/**
	 * Keys are tried in the order queryValue, queryList, queryFile; queryList is a JSON array
	 * encoded as a string, and a missing key set or malformed JSON gives BAD_REQUEST.
	 */
	public SimpleQueryData(JSONObject dataJson) throws MLException {

		try {
			if(dataJson.has("queryValue")) {
				// Arrays.asList gives a fixed-size list, so callers cannot add to it.
				setList(Arrays.asList(dataJson.getString("queryValue")));
			}
			else if(dataJson.has("queryList")) {
				setList(Utils.getListData(new JSONArray(dataJson.getString("queryList"))));
			}
			else if(dataJson.has("queryFile")) {
				setList(FileUtils.convertFileToList(dataJson.getString("queryFile")));
			}
			else {
				throw new MLException(StatusCode.BAD_REQUEST, "Input data missing/invalid", null);
			}
		} catch (JSONException e) {
			throw new MLException(StatusCode.BAD_REQUEST,"Input data missing/invalid", e);
		}		
	}

	@Override
	public JSONObject toJSON() {
		return null;
	}

	@Override
	public void persistInModelFolder(ModelKey modelKey) throws MLException {
	}

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}
	
	@Override
	public void appendParentData(ModelKey parentModelkey) throws MLException {
	}
}
