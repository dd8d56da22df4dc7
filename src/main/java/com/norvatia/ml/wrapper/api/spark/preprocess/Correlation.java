/*
 * Computes a correlation matrix over the "features" vector column and flattens its upper triangle
 * into a string map keyed "x,y". It also adds the smallest and largest coefficients, their
 * positions, and the pairs whose coefficient exceeds the threshold.
 */
package com.norvatia.ml.wrapper.api.spark.preprocess;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.ml.linalg.Matrix;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public class Correlation {

    public static Map<String, String> computeCorrelation(Dataset<Row> processedData, double threshold, String correlationType) {
        // Spark returns a single-row result whose first column holds the matrix, and
        // correlationType selects the method.
        Row matrixRow = org.apache.spark.ml.stat.Correlation.corr(processedData, "features", correlationType).head();
        Matrix matrix = (Matrix)matrixRow.get(0);

        Map<String, String> correlationMatrix = new HashMap<>();
        // Starting at the opposite extremes lets the first pair replace both. With fewer than two
        // features the map reports 1, -1 and empty indices.
        double minCorr = 1;
        double maxCorr = -1;
        String minCorrIndex = "";
        String maxCorrIndex = "";
        String dropIndex = "";

        // walk the upper triangle; pairs above the threshold are collected in dropIndex
        for (int x = 0; x < matrix.numRows(); ++x) {
            for (int y = x + 1; y < matrix.numCols(); ++y) {
                double value = 0.0;
                // A NaN coefficient, such as one from a constant column, counts as 0.0 in every
                // later comparison.
                if (!Double.isNaN(matrix.apply(x, y))) {
                    value = matrix.apply(x, y);
                }

                if (value < minCorr) {
                    minCorr = value;
                    minCorrIndex = x + "," + y;
                }
                if (value > maxCorr) {
                    maxCorr = value;
                    maxCorrIndex = x + "," + y;
                }
                // The comparison is signed: with threshold 0.8, 0.9 at (0,2) appends "0,2;", while
                // -0.95 is not added.
                if (value > threshold) {
                    dropIndex = dropIndex + x+","+y+";" ;
                }
                correlationMatrix.put(x + "," + y, String.valueOf(value));
            }
        }
        correlationMatrix.put("minCorr", String.valueOf(minCorr));
        correlationMatrix.put("maxCorr", String.valueOf(maxCorr));
        correlationMatrix.put("minCorrIndex", minCorrIndex);
        correlationMatrix.put("maxCorrIndex", maxCorrIndex);
        correlationMatrix.put("dropIndex", dropIndex);

        return correlationMatrix;
    }
}
