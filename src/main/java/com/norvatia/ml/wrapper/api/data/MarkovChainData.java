/*
 * Holds input data given as JSON, as a file converted to a list, or as ready word arrays;
 * checkBasics then rejects it when neither source has entries.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.util.List;

import org.json.JSONObject;

public class MarkovChainData extends FormatFlexibleData {

	private List<String[]> listOfWords;

	public MarkovChainData(JSONObject dataJson) throws MLException {
		super(dataJson);
	}

	@Override
	public void checkBasics() throws MLException {
		 // Either source alone is enough: a null inherited list with one word array passes, while
		 // both null or empty fails.
		 if( (list == null || list.isEmpty()) && (listOfWords == null || listOfWords.isEmpty()) ) {
			 throw new MLException(StatusCode.BAD_REQUEST, " Atleast one data point is mandatory ! ", null);
		}
	}
	
	public MarkovChainData(String filePath) throws MLException {
		super(FileUtils.convertFileToList(filePath));
		
	}

	/**
	 * Calls the parent's no-argument constructor implicitly and sets only listOfWords.
	 */
	public MarkovChainData(List<String[]> listOfWords) {
		setListOfWords(listOfWords);
	}

	public List<String[]> getListOfWords() {
		return listOfWords;
	}

	public void setListOfWords(List<String[]> listOfWords) {
		this.listOfWords = listOfWords;
	}

}
