/*
 * Carries three values together: an output DataFrame, a JSONObject named indexToString and the
 * list of categorical column names. Each setter stores the reference as given, without copying,
 * and returns this. That lets a result be filled in one chained expression.
 */
package com.norvatia.ml.wrapper.api.spark.preprocess;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.json.JSONObject;

public class CategoricalResult {
    private Dataset<Row> outputDataFrame;
    private JSONObject indexToString;

    private List<String> categoricalColumns;


    public Dataset<Row> getOutputDataFrame() {
        return outputDataFrame;
    }

    public CategoricalResult setOutputDataFrame(Dataset<Row> outputDataFrame) {
        this.outputDataFrame = outputDataFrame;
        return this;
    }

    public JSONObject getIndexToString() {
        return indexToString;
    }

    public CategoricalResult setIndexToString(JSONObject indexToString) {
        this.indexToString = indexToString;
        return this;
    }

    public List<String> getCategoricalColumns() {
        return categoricalColumns;
    }

    public CategoricalResult setCategoricalColumns(List<String> categoricalColumns) {
        this.categoricalColumns = categoricalColumns;
        return this;
    }
}
