/*
 * Answers a query from a model that ExampleTrainer saved. It reads the model's property JSON,
 * turns the query rows into a feature-vector DataFrame, and loads the Spark
 * LogisticRegressionModel from the same model folder path the trainer writes. It then predicts and
 * passes the predictions through indexBackLabel with the property. The result maps each query row
 * string to a label string.
 */
package com.norvatia.ml.wrapper.example;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.query.PredictionResult;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.api.spark.SparkData;
import com.norvatia.ml.wrapper.api.spark.SparkDataProcessor;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.FileUtils;

import org.apache.spark.ml.classification.LogisticRegressionModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.json.JSONObject;

/**
 * Loads the saved logistic regression and predicts the label of each query row.
 */
public class ExampleQuery extends Query {

    @Override
    protected QueryResponse queryModel(QueryParameters queryParams, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        String modelId = queryParams.getModelKey().getModelId();
        // Read before predicting and used only by indexBackLabel below. If the property file is
        // absent, the query cannot map predictions back.
        JSONObject property = FileUtils.convertFileToJson(MLFiles.getPropertyPath(modelId));
        // The steps run in a fixed order: build the DataFrame, add the query value column,
        // preprocess, and finally assemble the vector column that model.transform reads.
        SparkData data = ((SparkData) queryParams.getData()).createDataFrame();
        data.createQueryValueColumn();
        Dataset<Row> query = SparkDataProcessor.CREATE_QUERY_VECTOR.apply(data.queryPreProcess().getDataFrame());
        // This is the path ExampleTrainer passes to save, so the two classes must agree on
        // getModelModelFolderPath for the same modelId.
        LogisticRegressionModel model = LogisticRegressionModel.load(MLFiles.getModelModelFolderPath(modelId));

        PredictionResult result = new PredictionResult();
        // collectAsList pulls every predicted row to the driver. Column 0 must hold the query row
        // and column 1 the label, both as strings, or getString throws. Equal query rows collapse
        // into one map entry.
        SparkDataProcessor.indexBackLabel(property, model.transform(query)).collectAsList()
                .forEach(row -> result.getPredictionMap().put(row.getString(0), row.getString(1)));
        return result;
    }
}
