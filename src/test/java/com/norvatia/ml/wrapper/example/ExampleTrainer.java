/*
 * Trains a Spark logistic regression for one model id. It builds a DataFrame from the training
 * data, assembles the feature vectors, and fits with the maxIter and regParam from
 * ExampleParameters. It then saves the model to the folder that ExampleQuery later loads from and
 * returns the accuracy on the training rows as JSON.
 */
package com.norvatia.ml.wrapper.example;

import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.spark.SparkData;
import com.norvatia.ml.wrapper.api.spark.SparkDataProcessor;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;

import org.apache.spark.ml.classification.LogisticRegression;
import org.apache.spark.ml.classification.LogisticRegressionModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.json.JSONObject;

/**
 * Fits a Spark logistic regression on the model's data file (label first) and saves it in the model folder.
 */
public class ExampleTrainer extends Trainer {

    @Override
    protected JSONObject createModel(TrainerParameters trainerParams, AlgorithmParameters algorithmParams) throws MLException {
        // Any AlgorithmParameters other than ExampleParameters throws ClassCastException here.
        ExampleParameters params = (ExampleParameters) algorithmParams;
        SparkData data = ((SparkData) trainerParams.getData()).createDataFrame().preprocess(true);
        Dataset<Row> train = SparkDataProcessor.CREATE_TRAIN_VECTOR.apply(data.getDataFrame());
        // With Example's parameters this becomes setMaxIter(20) and setRegParam(0.0), meaning no
        // regularization.
        LogisticRegressionModel model = new LogisticRegression().setMaxIter(params.getMaxIter())
                .setRegParam(params.getRegParam()).fit(train);
        try {
            // overwrite() replaces an earlier model saved under the same modelId. Without it,
            // Spark's save fails when the path already exists.
            model.write().overwrite().save(MLFiles.getModelModelFolderPath(trainerParams.getModelKey().getModelId()));
        } catch (IOException e) {
            // The IOException is wrapped, so callers of createModel see only MLException.
            throw new MLException("Cannot save the model", e);
        }
        // Accuracy is measured on the same rows the model was fitted on, so it shows the fit
        // rather than performance on unseen data.
        return new JSONObject().put("accuracy", SparkDataProcessor.classificationAccuracy(model.transform(train)));
    }
}
