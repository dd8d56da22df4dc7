/*
 * Wraps a binary query payload as an open InputStream plus a content-type string, with an optional
 * second stream. Each public constructor either opens a file or takes a stream, then sets the
 * type. The JSON constructor chooses between the aadhaarFront/aadhaarBack keys and the
 * queryFile/queryFileContentType keys. The Data overrides return an empty JSON object and do
 * nothing when persisting or appending parent data.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BinaryQueryData extends Data {

	public BinaryQueryData(String filePath) throws MLException {

		try {
			// The stream is opened before the type is chosen, so a missing file fails with
			// BAD_REQUEST before any content type is set.
			setInputStream(new FileInputStream(filePath));
		} catch (FileNotFoundException e) {
			throw new MLException(StatusCode.BAD_REQUEST, "Invalid data", e);
		}

		// endsWith is case-sensitive: "scan.pdf" gives application/pdf, while "scan.PDF" gives
		// unknown.
		if (filePath.endsWith(".pdf")) {
			contentType = "application/pdf";
		} else {
			contentType = "unknown";
		}

	}

	public BinaryQueryData(InputStream inputStream) {
		setInputStream(inputStream);
		contentType = "unknown";
	}

	public BinaryQueryData(InputStream inputStream, String contentType) {
		setInputStream(inputStream);
		setContentType(contentType);
	}

	@Override
	public JSONObject toJSON() throws MLException {
		return new JSONObject();
	}

	@Override
	public void persistInModelFolder(ModelKey modelKey) throws MLException {
	}

	@Override
	public void appendParentData(ModelKey parentModelkey) throws MLException {
	}

	private String contentType;

	public String getContentType() {
		return contentType;
	}

	private void setContentType(String contentType) {
		this.contentType = contentType;
	}

	private InputStream inputStream;

	public InputStream getInputStream() {
		return inputStream;
	}

	private void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	private InputStream secondaryStream;

	private BinaryQueryData() {
	}

	public BinaryQueryData(JSONObject dataJson) throws MLException {

		try {

			// When aadhaarFront is present, the queryFile keys are ignored. aadhaarBack is
			// optional, and without it the secondary stream stays null.
			if (dataJson.has("aadhaarFront")) {
				setInputStream(
						new FileInputStream(dataJson.getString("aadhaarFront")));
				if (dataJson.has("aadhaarBack")) {
					setSecondaryStream(new FileInputStream(
							dataJson.getString("aadhaarBack")));
				}
				setContentType("none");
			} else {
				setInputStream(
						new FileInputStream(dataJson.getString("queryFile")));
				setContentType(dataJson.getString(QUERY_FILE_CONTENT_TYPE));
			}

		} catch (JSONException | FileNotFoundException e) {
			// Closes a primary stream that was opened before the failure, for example when
			// queryFile opens but queryFileContentType is absent. A close error is attached as
			// suppressed so it does not replace the cause.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException closeError) {
				e.addSuppressed(closeError);
			}
			throw new MLException(StatusCode.BAD_REQUEST, "queryFile is missing", e);
		}

	}

	public static final String QUERY_FILE_CONTENT_TYPE = "queryFileContentType";

	public InputStream getSecondaryStream() {
		return secondaryStream;
	}

	public void setSecondaryStream(InputStream secondaryStream) {
		this.secondaryStream = secondaryStream;
	}

}
