/*
 * Wraps an input stream as a Data value, opened from a file path, taken from a caller's stream, or
 * opened from a JSON object's trainFile or queryFile entry. Its JSON form is empty, and persisting
 * or appending parent data does nothing. The JSON constructor has the signature Data.initialize
 * looks up, so naming this class in classPath lets Data.getData build it.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BinaryOptionalQueryData extends Data {

	public BinaryOptionalQueryData(String filePath) throws MLException {

		try {
			// The file is opened right away, so a missing path fails here as a BAD_REQUEST
			// MLException rather than later on read.
			setInputStream(new FileInputStream(filePath));
		} catch (FileNotFoundException e) {
			throw new MLException(StatusCode.BAD_REQUEST, "Invalid data", e);
		}

	}

	/**
	 * Stores the stream as given, without checking it, so a null stream stays null.
	 */
	public BinaryOptionalQueryData(InputStream inputStream) {
		setInputStream(inputStream);
	}

	@Override
	public JSONObject toJSON() throws MLException {
		// Nothing is serialized; the result is always a new empty object.
		return new JSONObject();
	}

	@Override
	public void persistInModelFolder(ModelKey modelKey) throws MLException {
	}

	@Override
	public void appendParentData(ModelKey parentModelkey) throws MLException {
	}

	private InputStream inputStream;

	public InputStream getInputStream() {
		return inputStream;
	}

	private void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	private BinaryOptionalQueryData() {
	}

	public BinaryOptionalQueryData(JSONObject dataJson) throws MLException {

		try {

			// trainFile takes priority when both keys exist; with neither key, no stream is
			// opened, no exception is thrown and getInputStream returns null.
			if (dataJson.has("trainFile")) {
				setInputStream(
						new FileInputStream(dataJson.getString("trainFile")));
			}

			else if (dataJson.has("queryFile")) {
				setInputStream(
						new FileInputStream(dataJson.getString("queryFile")));
			}

		} catch (JSONException | FileNotFoundException e) {
			// getString raises JSONException for a non-string value, and both that and a missing
			// file become BAD_REQUEST.
			throw new MLException(StatusCode.BAD_REQUEST, "trainFile is missing", e);
		}

	}
}
