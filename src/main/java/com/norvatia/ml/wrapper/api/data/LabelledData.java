/*
 * Parses comma-separated numeric rows into a target column, feature rows and query rows, taking
 * input from file paths, string lists, prebuilt lists or a JSON request whose method picks train,
 * update or query parsing. Training and update rows go through featuresTargetSplitter, which peels
 * the first value of each row off as the target. Query rows go through queryFileSetter, whose
 * width-checking form compares each row against the parsed feature count, so training rows must be
 * parsed first. Parsed rows are appended to the instance lists, and bad input is reported as a
 * BAD_REQUEST MLException.
 */
package com.norvatia.ml.wrapper.api.data;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelledData extends Data {
	/**
	 * Each inner list is one feature row in input order with the target already removed; row i
	 * pairs with element i of target.
	 */
	private ArrayList<ArrayList<Double>> features = new ArrayList<>();
	private ArrayList<Double> target = new ArrayList<>();
	/**
	 * Rows of query values; when parsed together with training data, each row holds as many values
	 * as a feature row.
	 */
	private ArrayList<ArrayList<Double>> queryPoints = new ArrayList<>();

    public LabelledData() {
    }

    /**
     * With only one path given, only that part is parsed; otherwise the training file is read
     * first so its feature width can check the query rows, e.g. training rows of three columns
     * give two features, so each query row must then hold exactly two values.
     */
    public LabelledData(String trainFilePath, String queryFilePath) throws MLException {
        if ( trainFilePath != null && queryFilePath == null ) {
            featuresTargetSplitter(trainFilePath);
        }
        else if ( trainFilePath == null && queryFilePath != null ) {
            queryFileSetter(queryFilePath);
        }
        else {
            featuresTargetSplitter(trainFilePath);
            queryFileSetter(queryFilePath, this.getFeatures().get(0).size());
        }
    }

    public LabelledData(List<String> trainPoints, List<String> queryPoints) throws MLException {
        if ( !trainPoints.isEmpty() && queryPoints.isEmpty()) {
            featuresTargetSplitter(trainPoints);
        }
        else if ( trainPoints.isEmpty() && !queryPoints.isEmpty()) {
            queryFileSetter(queryPoints);
        }
        else {
            featuresTargetSplitter(trainPoints);
            queryFileSetter(queryPoints, this.getFeatures().get(0).size());
        }
    }
    
    /**
     * Takes the given lists as its state, then requires both features and query points to be
     * non-empty, so this form cannot build training-only or query-only data.
     */
    public LabelledData(ArrayList<ArrayList<Double>> features, ArrayList<Double> target, ArrayList<ArrayList<Double>> queryPoints) throws MLException {
        this.features = features;
        this.target = target;
        this.queryPoints = queryPoints;
        checkBasics();
        queryCheckBasics();
    }



    private void featuresTargetSplitter(String filepath) throws MLException {
        featuresTargetSplitter(FileUtils.convertFileToList(filepath));
    }

    /**
     * Each row is split on commas, trimmed and parsed to doubles, and its first value moves to
     * target while the rest join features; for example " 3.0, 1.5,2" yields target 3.0 and
     * features [1.5, 2.0]. Column counts are checked for every row before any parsing, so a width
     * mismatch adds no rows.
     */
    private void featuresTargetSplitter(List<String> data) throws MLException {
    	checkBasics(data);
        int dataSize = data.size();
        // String.split drops trailing empty fields, so "1,2," counts as two columns and fails
        // against a three-column first row.
        int nCols = data.get(0).split(",").length;
    	for(int eachString = 0; eachString < dataSize; eachString++) {
    		if(nCols !=(data.get(eachString).split(",").length)) {
    			throw new MLException(StatusCode.BAD_REQUEST, "Some feature values are empty or size does not match with 1st feature row.", null);
    		}
    	}
        for(int eachString = 0; eachString < dataSize; eachString++) {
        	try {
            ArrayList<Double> eachRow =  (ArrayList<Double>) Arrays.stream(data.get(eachString).split(",")).map(
					String::trim).mapToDouble(Double::valueOf).boxed().collect(Collectors.toList());
            // remove(0) shifts the target out of the parsed row, and the rest of that list becomes
            // the feature row.
            target.add(eachRow.remove(0));
            features.add(eachRow);
        	}catch (Exception e) {
        		throw new MLException(StatusCode.BAD_REQUEST, "Cannot parse the data to double. ", e);
        	}
        }
    }

    private void queryFileSetter(String queryFilePath) throws MLException {
        queryFileSetter(FileUtils.convertFileToList(queryFilePath));
    }

    /**
     * Only a null or empty list is rejected here; rows of differing widths are accepted because no
     * training width is known.
     */
    private void queryFileSetter(List<String> queryPoints) throws MLException {
    	queryCheckBasics(queryPoints);
        int querySize = queryPoints.size();
        for(int eachQueryPoint = 0; eachQueryPoint < querySize; eachQueryPoint++) {
        	try {
            ArrayList<Double> eachRow =  (ArrayList<Double>) Arrays.stream(queryPoints.get(eachQueryPoint).split(",")).map
            		(String::trim).mapToDouble(Double::valueOf).boxed().collect(Collectors.toList()); 
            this.queryPoints.add(eachRow);
        	}catch (Exception e) {
        		throw new MLException(StatusCode.BAD_REQUEST, "Cannot parse the query data points to double. ", e);
        	}

        }
    }


    private void queryFileSetter(String queryFilePath , int trainFeatureSize) throws MLException {
        queryFileSetter(FileUtils.convertFileToList(queryFilePath), trainFeatureSize);
    }

    /**
     * The size MLException thrown inside the try is not a NumberFormatException, so it passes this
     * catch unchanged.
     */
    private void queryFileSetter(List<String> queryPoints, int trainFeaturSize) throws MLException {
        int querySize = queryPoints.size();
        for(int eachQueryPoint = 0; eachQueryPoint < querySize; eachQueryPoint++) {
        	try {
            ArrayList<Double> eachRow =  (ArrayList<Double>) Arrays.stream(queryPoints.get(eachQueryPoint).split(",")).map
            		(String::trim).mapToDouble(Double::valueOf).boxed().collect(Collectors.toList());
            if(eachRow.size() != trainFeaturSize) {
            	throw new MLException(StatusCode.BAD_REQUEST, "Number of features in training does not match with Query Features.", null);
            }
            this.queryPoints.add(eachRow);
        	}catch (NumberFormatException e) {
        		throw new MLException(StatusCode.BAD_REQUEST, "Cannot parse the query data points to double. ", e);
        	}

        }
    }



	/**
	 * getEnum throws a JSONException when method is absent or not a Method name; that, and JSON
	 * errors from the getters below, are reported as BAD_REQUEST.
	 */
	public LabelledData(JSONObject dataJson) throws MLException {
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
             default: throw new MLException("Invalid method :"+method.name(), null);
            }
		} catch (JSONException e) {
			throw new MLException(StatusCode.BAD_REQUEST,"Input data is required", e);
		}
	}


	/**
	 * trainFile wins over trainList; trainList holds a JSON array encoded as a string, and when
	 * neither key is present the lists stay empty.
	 */
	public void getTrainData(JSONObject dataJson) throws MLException {

		if(dataJson.has("trainFile")) {
			featuresTargetSplitter(dataJson.getString("trainFile"));
		}
		else if(dataJson.has("trainList")) {
			JSONArray array = new JSONArray(dataJson.getString("trainList"));
			featuresTargetSplitter(Utils.getListData(array));
		}
	}
	
    /**
     * Update rows use the training layout, first value as target, and are appended to the same
     * lists.
     */
    public void getUpdateData(JSONObject dataJson) throws MLException {

        if(dataJson.has("updateFile")) {
            featuresTargetSplitter(dataJson.getString("updateFile"));
        }
        else if(dataJson.has("updateList")) {
            JSONArray array = new JSONArray(dataJson.getString("updateList"));
            featuresTargetSplitter(Utils.getListData(array));
        }
    }

	/**
	 * queryFile wins over queryList, and rows read here are not checked against any feature width.
	 */
	public void getQueryData(JSONObject dataJson) throws MLException {

		if(dataJson.has("queryFile")) {
			queryFileSetter(FileUtils.convertFileToList(dataJson.getString("queryFile")));
		}
		else if (dataJson.has("queryList")) {
			JSONArray array = new JSONArray(dataJson.getString("queryList"));
			queryFileSetter(Utils.getListData(array));
		}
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
	
	/**
	 * Checks the parsed features rather than input lines, for use after lists are assigned
	 * directly.
	 */
	public void checkBasics() throws MLException {
		 if(this.getFeatures() == null || this.getFeatures().isEmpty()) {
			 throw new MLException(StatusCode.BAD_REQUEST, " Atleast one data point is mandatory ! ", null);
		 }
	}

    public void queryCheckBasics() throws MLException {
        if(this.getQueryPoints() == null || this.getQueryPoints().isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, " Atleast one query point is mandatory ! ", null);
        }
    }
	
	public void checkBasics(List<String> trainList) throws MLException {
		 if(trainList == null || trainList.isEmpty()) {
			 throw new MLException(StatusCode.BAD_REQUEST, " Atleast one data point is mandatory ! ", null);
		 }
	}

    public void queryCheckBasics(List<String> queryList) throws MLException {
        if( queryList == null || queryList.isEmpty()) {
            throw new MLException(StatusCode.BAD_REQUEST, " Atleast one query point is mandatory ! ", null);
        }
    }

	public ArrayList<ArrayList<Double>> getFeatures() {
		return features;
	}


	public void setFeatures(ArrayList<ArrayList<Double>> features) {
		this.features = features;
	}


	public ArrayList<Double> getTarget() {
		return target;
	}


	public void setTarget(ArrayList<Double> target) {
		this.target = target;
	}


	public ArrayList<ArrayList<Double>> getQueryPoints() {
		return queryPoints;
	}


	public void setQueryPoints(ArrayList<ArrayList<Double>> queryPoints) {
		this.queryPoints = queryPoints;
	}

}
