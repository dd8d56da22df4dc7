/*
 * Fits Spark principal component models on a "features" column and turns the fitted component
 * matrix into JSON for storage. It then projects data onto components rebuilt from that stored
 * form. The projection overloads all end in the RDD version: a single array becomes a one-row RDD,
 * and a dataset is converted row by row. Each result is the input rows times the rebuilt nRows by
 * nCols matrix.
 */
package com.norvatia.ml.wrapper.api.spark.preprocess;

import com.norvatia.ml.wrapper.api.spark.SparkDataProcessor;
import com.norvatia.ml.wrapper.api.spark.SparkUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.Arrays;
import java.util.List;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.ml.feature.PCAModel;
import org.apache.spark.ml.linalg.DenseMatrix;
import org.apache.spark.mllib.linalg.DenseVector;
import org.apache.spark.mllib.linalg.Matrix;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.mllib.linalg.Vectors;
import org.apache.spark.mllib.linalg.distributed.RowMatrix;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.json.JSONObject;

public class PCA {
    public static final String FEATURES = "features";
    public static final String OUTPUT_COL = "pcOutput";
    public static final String PC_COUNT = "pcCount";
    public static final String N_ROWS = "nRows";
    public static final String N_COLS = "nCols";
    public static final String EIGEN_VECTOR = "eigenVector";



    /**
     * Fits on the "features" column with k = pc, and transforming with the model writes
     * projections into "pcOutput".
     */
    public static PCAModel getPCAModel(Dataset<Row> parsedData, int pc) {

        return new org.apache.spark.ml.feature.PCA()
                        .setInputCol(FEATURES)
                        .setOutputCol(OUTPUT_COL)
                        .setK(pc)
                        .fit(parsedData);
    }

    /**
     * The component matrix has one row per input feature and one column per component, so these
     * saved sizes are what doPCA needs to rebuild it.
     */
    public static JSONObject getPCADetailsForSaving(PCAModel model, int pcCount) {
        DenseMatrix pc = model.pc();
        String eigenVector = SparkDataProcessor.getEigenVectorString(pc);

        return Utils.constructJSON(
                PC_COUNT, pcCount,
                N_ROWS, pc.numRows(),
                N_COLS, pc.numCols(),
                EIGEN_VECTOR, eigenVector);

    }

    /**
     * Each input row must have nRows values. For example, 3-feature rows times a 3 by 2 matrix
     * yield 2-value rows.
     */
    public static JavaRDD<Vector> doPCA(RDD<Vector> vecRDD, int pcCount, int nRows, int nCols, String eigenVector) {

        RowMatrix inputDataSet = new RowMatrix(vecRDD);
        //project the features onto the stored principal components
        Matrix matrix = SparkDataProcessor.getDenseMatrixfromEigenVector(nRows, nCols, eigenVector);
        RowMatrix projectedPC = inputDataSet.multiply(matrix);
        return projectedPC.rows().toJavaRDD();
    }


    /**
     * Runs the distributed path on a one-element RDD and returns its single result row.
     */
    public static double[] doPCA(double[] vector, int pcCount, int nRows, int nCols, String eigenVector) {

        List<Vector> vectorList = Arrays.asList(Vectors.dense(vector));
        RDD<Vector> vecRDD =  SparkUtils.getSparkContext().parallelize(vectorList).rdd();
        JavaRDD<Vector> resultVectorRDD = doPCA(vecRDD, pcCount, nRows, nCols, eigenVector);
        Vector resultVector = resultVectorRDD.collect().get(0);

        return resultVector.toArray();
    }

    public static JavaRDD<Vector> doPCA(Dataset<Row> parsedData, int pcCount, int nRows, int nCols, String eigenVector) {
        // Column 0 must hold an ml Vector, which is copied into an mllib DenseVector because
        // RowMatrix works on mllib types. The second map only widens the element type to Vector.
        RDD<Vector> vecRDD = parsedData.javaRDD()
                .map(row -> new DenseVector(((org.apache.spark.ml.linalg.Vector)row.get(0)).toArray()))
                .map((Function<DenseVector, Vector>)dv -> dv)
                .rdd();

        return doPCA(vecRDD, pcCount, nRows, nCols, eigenVector);
    }
}
