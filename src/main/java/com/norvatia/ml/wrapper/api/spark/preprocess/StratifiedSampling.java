/*
 * Draws random subsets of a dataset, either uniformly or per distinct value of a column with the
 * same fraction for each value.
 */
package com.norvatia.ml.wrapper.api.spark.preprocess;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class StratifiedSampling {

    public static Dataset<Row> getSampleExact(Dataset<Row> dataFrame, double fraction ){
        // Keeps each row independently with probability fraction and without replacement, so the
        // size only approximates fraction times the row count.
        dataFrame = dataFrame.sample(false, fraction);
        return dataFrame;
    }


    private static Map<Object, Double> getFractionsMap(Dataset<Row> categorizedData, String colName, double fraction){

        List<Row> keysList = categorizedData.select(colName).distinct().collectAsList();
        Map<Object, Double> fractions =
                keysList.stream()
                        .map(row -> row.get(0))
                        .collect(Collectors.toMap(Function.identity(), key -> fraction));
        return fractions;
    }

    public static Dataset<Row> getSample(Dataset<Row> storedData, String colName, double fraction){
        Map<Object, Double> fractionsMap = getFractionsMap(storedData, colName, fraction);
        // The fixed seed 123 makes repeated calls on the same data and partitioning return the
        // same sample.
        return storedData.stat().sampleBy(colName, fractionsMap, 123L);
    }
}
