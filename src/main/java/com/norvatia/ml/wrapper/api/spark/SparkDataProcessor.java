package com.norvatia.ml.wrapper.api.spark;

import com.norvatia.ml.wrapper.api.spark.preprocess.CategoricalResult;
import com.norvatia.ml.wrapper.api.spark.preprocess.Correlation;
import com.norvatia.ml.wrapper.api.spark.preprocess.PCA;
import com.norvatia.ml.wrapper.api.spark.preprocess.StratifiedSampling;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.FilterFunction;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.evaluation.MulticlassClassificationEvaluator;
import org.apache.spark.ml.evaluation.RegressionEvaluator;
import org.apache.spark.ml.feature.HashingTF;
import org.apache.spark.ml.feature.IndexToString;
import org.apache.spark.ml.feature.NGram;
import org.apache.spark.ml.feature.PCAModel;
import org.apache.spark.ml.feature.StopWordsRemover;
import org.apache.spark.ml.feature.StringIndexer;
import org.apache.spark.ml.feature.StringIndexerModel;
import org.apache.spark.ml.feature.VectorAssembler;
import org.apache.spark.ml.linalg.DenseMatrix;
import org.apache.spark.ml.linalg.DenseVector;
import org.apache.spark.mllib.linalg.Vector;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

import scala.Tuple2;
import scala.collection.JavaConversions;

@SuppressWarnings("serial")
public class SparkDataProcessor {

    /**
     * Obtained once during class initialisation; every DataFrame this class creates or reads goes
     * through this context or the session below.
     */
    private static final JavaSparkContext JSC = SparkUtils.getSparkContext();
    private static final SparkSession SPARK_SESSION = SparkUtils.getSparkSession();
    /**
     * Suffix for the column a StringIndexer writes; the original column is later dropped and only
     * the suffixed name is reported, e.g. "color" becomes "color_indexed".
     */
    private static final String INDEXED = "_indexed";
    /**
     * Must be the same for getEigenVectorString and getDenseMatrixfromEigenVector, since one
     * writes the matrix string and the other parses it back.
     */
    private static final String EIGENVALUE_SEPERATOR = ":";

    /*
     * Function to create StringType Features of passed length.
     */
    public static final StructType getStringSchema(int length) {
        StructField structField[] = new StructField[length];
        for (int i = 0; i < length; i++) {
            // Columns are named C0 to C(length-1) and marked non-nullable, e.g. length 3 gives C0,
            // C1, C2; getDoubleSchema below uses the same naming.
            structField[i] = new StructField("C" + i, DataTypes.StringType, false, Metadata.empty());
        }
        return new StructType(structField);
    }

    /*
     * Function to create DoubleType Features of passed length.
     */
    public static StructType getDoubleSchema(int length) {
        StructField structField[] = new StructField[length];
        for (int i = 0; i < length; i++) {
            structField[i] = new StructField("C" + i, DataTypes.DoubleType, false, Metadata.empty());
        }
        return new StructType(structField);
    }

    /**
     * Casts every column to double except "queryValue", which keeps its original type so query
     * rows can still be identified after vectorisation.
     */
    public static Dataset<Row> castToDouble(Dataset<Row> dataFrame) {

        for (String colName : dataFrame.columns()) {
            if (!colName.equals("queryValue")) {
                dataFrame = dataFrame.withColumn(colName, dataFrame.col(colName).cast(DataTypes.DoubleType));
            }
        }
        return dataFrame;
    }

    public static Dataset<Row> createDataset(List<String> list) {
        // The list is parallelised into an RDD and handled by the RDD overload below; the overload
        // taking a schema is handled the same way.
        return createDataset(JSC.parallelize(list));
    }

    public static Dataset<Row> createDataset(List<String> list, StructType schema) {
        return createDataset(JSC.parallelize(list), schema);
    }

    public static Dataset<Row> createDataset(String dataPath, boolean isColumNameSpecified, String delimiter) {
        // textFile yields one string column with one row per line, so the delimiter is not applied
        // here and the header must be removed by hand.
        Dataset<String> dataset = SPARK_SESSION.read().option("header", isColumNameSpecified).option("delimiter", delimiter)
                .option("inferSchema", true).textFile(dataPath);
        // the text reader keeps the header line: drop it, as the CSV reader does
        if (isColumNameSpecified) {
            String header = dataset.first();
            // Removes every line whose text equals the header, not only the first line; first()
            // above runs a Spark job to fetch it.
            dataset = dataset.filter((FilterFunction<String>) line -> !line.equals(header));
        }
        return dataset.toDF();
    }

    public static Dataset<Row> createDataset(JavaRDD<String> stringRDD) {
        // Each element becomes a one-field row; the single C0 column is then renamed to
        // SparkData.VALUE.
        JavaRDD<Row> rawData = stringRDD.map(value -> RowFactory.create(value));
        StructType schema = getStringSchema(1);
        Dataset<Row> dataFrame = SPARK_SESSION.createDataFrame(rawData, schema).toDF(SparkData.VALUE);
        return dataFrame;
    }

    public static Dataset<Row> createDataset(JavaRDD<String> stringRDD, StructType schema) {
        // Every row holds exactly one value, so the supplied schema must have exactly one field.
        JavaRDD<Row> rawData = stringRDD.map(value -> RowFactory.create(value));
        Dataset<Row> dataFrame = SPARK_SESSION.createDataFrame(rawData, schema);
        return dataFrame;
    }

    /*
     * Function to create dataframe from a given data file.
     */

    public static Dataset<Row> createDataFrame(String dataPath, String delimiter, boolean columnNameSpecified) {
        // The CSV reader splits on the delimiter and, with inferSchema, scans the data to choose
        // column types.
        return SPARK_SESSION.read().option("header", columnNameSpecified).option("delimiter", delimiter).option("inferSchema",
                true).csv(dataPath);
    }

    public static Dataset<Row> createDataFrame(String dataPath, String delimiter, boolean columnNameSpecified,
            StructType schema) {
        // Because a schema is given, Spark uses it for the column names and types instead of
        // inferring them.
        return SPARK_SESSION.read().option("header", columnNameSpecified).option("delimiter", delimiter).option("inferSchema",
                true).schema(schema).csv(dataPath);
    }

    /*
     * Function to create dataframe from a given list.
     */
    public static Dataset<Row> createDataFrame(List<String> list, String delimiter, boolean columnNameSpecified) {

        // Removes the header from the caller's own list, so the list must be modifiable and it
        // stays shortened after the call.
        if (columnNameSpecified)
            list.remove(0);

        // Pattern.quote makes the delimiter literal, so "|" or "." split as characters, and limit
        // -1 keeps trailing empty fields: "a,b," yields three fields, the last one empty.
        List<Row> rowList = list.stream().map(val -> val.split(Pattern.quote(delimiter), -1)).map(RowFactory::create)
                .collect(Collectors.toList());
        // The column count is taken from the first row, e.g. "x,y,z" gives C0 to C2; an empty list
        // makes get(0) throw.
        Dataset<Row> dataFrame = SPARK_SESSION.createDataFrame(rowList, getStringSchema(rowList.get(0).size()));
        return dataFrame;
    }

    public static Dataset<Row> createDataFrame(List<String> list, String delimiter, boolean columnNameSpecified,
            StructType schema) {

        if (columnNameSpecified)
            list.remove(0);

        List<Row> rowList = list.stream().map(val -> val.split(Pattern.quote(delimiter), -1)).map(RowFactory::create)
                .collect(Collectors.toList());
        // The caller's schema must have as many fields as each split line.
        Dataset<Row> dataFrame = SPARK_SESSION.createDataFrame(rowList, schema);
        return dataFrame;
    }

    /*
     * Function to create dataframe from a given JavaRDD,
     */

    public static Dataset<Row> createDataFrame(JavaRDD<String> stringRDD, String delimiter) {

        JavaRDD<Row> rawData = stringRDD.map(value -> {
            // Same literal split with trailing empty fields kept as in the list overloads.
            Object colArray[] = value.split(Pattern.quote(delimiter), -1);
            return RowFactory.create(colArray);
        });

        // first() runs a Spark job, and the first line's field count sets the width of the string
        // schema.
        StructType schema = getStringSchema(rawData.first().size());
        Dataset<Row> dataFrame = SPARK_SESSION.createDataFrame(rawData, schema);
        return dataFrame;
    }

    /*
     * To create a Vector for a given dataFrame.
     */
    public static Dataset<Row> vectorAssembler(Dataset<Row> dataFrame, String[] inputColumns, String outputColumn) {
        // Appends one vector column holding the listed columns' values in the given order; the
        // input columns stay in the result.
        dataFrame = new VectorAssembler().setInputCols(inputColumns).setOutputCol(outputColumn).transform(dataFrame);
        return dataFrame;
    }

    public static void checkEmptyRow(Dataset<Row> dataFrame) throws MLException {
        // The reassignment is local, so the caller's DataFrame is not cleaned; only the count
        // decides the result.
        dataFrame = removeNull(dataFrame);
        // Throws when no row is left with every field non-null and non-empty, which includes an
        // input with no rows at all.
        if (dataFrame.count() == 0)
            throw new MLException(StatusCode.BAD_REQUEST, "Data is null or It doesn't contain any row", null);
    }

    public static Dataset<Row> drop(Dataset<Row> dataFrame, List<String> dropCol) {
        // Keeps the remaining columns in their original order; names in dropCol that the DataFrame
        // lacks are simply ignored.
        List<String> colname = Arrays.stream(dataFrame.columns()).filter(col -> !dropCol.contains(col))
                .collect(Collectors.toList());
        return dataFrame.selectExpr(JavaConversions.asScalaBuffer(colname));
    }

    public static boolean isNumericType(String dataType) {
        // Compares against DataType names as dtypes() reports them, such as "DoubleType" or
        // "IntegerType"; decimal, byte and string types count as non-numeric.
        return dataType.equalsIgnoreCase(DataTypes.DoubleType.toString())
                || dataType.equalsIgnoreCase(DataTypes.IntegerType.toString())
                || dataType.equalsIgnoreCase(DataTypes.FloatType.toString())
                || dataType.equalsIgnoreCase(DataTypes.LongType.toString())
                || dataType.equalsIgnoreCase(DataTypes.ShortType.toString());
    }

    /* To remove the null values; an empty field of a list row is a null */

    public static Dataset<Row> removeNull(Dataset<Row> dataFrame) {
        // Every empty string in any column ("*") is first turned into null, then any row with a
        // null is dropped; a list row "1,,3" therefore disappears.
        return dataFrame.na().replace("*", Collections.singletonMap("", null)).na().drop();
    }

    public static Dataset<Row> replaceNegativeWithPositive(Dataset<Row> dataFrame) {

        for (Tuple2<String, String> column : dataFrame.dtypes()) {
            // Only numeric columns are rewritten, e.g. -2.5 becomes 2.5; values not above zero
            // take the otherwise branch, so 0 stays 0, and a null compares as unknown and stays
            // null.
            if (isNumericType(column._2))
                dataFrame = dataFrame.withColumn(column._1,
                        functions.when(dataFrame.col(column._1).$greater(0), dataFrame.col(column._1))
                                .otherwise(dataFrame.col(column._1).multiply(-1)));
        }

        return dataFrame;
    }

    /*
     * Function to return a Reduced DataFrame by Principal Component Analysis
     * technique.
     */
    public static Dataset<Row> doPCA(Dataset<Row> inputData, JSONObject preprocessJson) {

        int pcCount = preprocessJson.getInt("pcCount");
        // All input columns are assembled into "features", so every column must be of a type
        // VectorAssembler accepts.
        Dataset<Row> featureData = CREATE_FEATURE_VECTOR.apply(inputData);
        PCAModel model = PCA.getPCAModel(featureData, pcCount);

        JSONObject params = PCA.getPCADetailsForSaving(model, pcCount);
        // The "pcOutput" vectors are collected to the driver and spread into pcCount double
        // columns C0 to C(pcCount-1).
        Dataset<Row> outputData = getMultipleColDf(model.transform(featureData).select("pcOutput"), pcCount);

        // JSONObject.put returns the same object, so the saved PCA details are added and the
        // consumed "pcCount" key is removed in one chain.
        preprocessJson.put("PCA", params).remove("pcCount");

        return outputData;
    }

    /*
     * Function to create a DataFrame by dropping the correlated Column.
     */
    public static Dataset<Row> doCorrelation(Dataset<Row> inputData, JSONObject preprocessJson) {

        double threshold = preprocessJson.getDouble("threshold");
        String correlationType = preprocessJson.getString("correlationType");

        // The feature vector keeps inputData's column order, so each index returned here is also a
        // position in inputData.columns().
        Map<String, String> corrMap = Correlation.computeCorrelation(CREATE_FEATURE_VECTOR.apply(inputData), threshold, correlationType);

        String[] dropIndex = corrMap.get("dropIndex").split(";");

        // "dropIndex" holds ';'-separated entries whose first ','-separated part is a column
        // index; entries are filtered by Utils.hasValue first, and an entry such as "2,…;5,…"
        // yields [2, 5].
        List<Integer> columnDrop = Arrays.stream(dropIndex).filter(Utils::hasValue).map(index -> index.split(","))
                .map(index -> index[0])
                .mapToInt(Integer::parseInt)
                .boxed()
                .collect(Collectors.toList());

        JSONObject params = Utils.constructJSON("threshold", threshold, "correlationType", correlationType,
                "columnDropped", columnDrop.stream().map(String::valueOf).collect(Collectors.joining(",")));

        // All indexes are turned into names before anything is dropped, so removing one column
        // cannot shift the position of another.
        List<String> columnNames = columnDrop
                            .stream()
                            .map(index -> inputData.columns()[index])
                            .collect(Collectors.toList());

        Dataset<Row> outputData = inputData.drop(JavaConversions.asScalaBuffer(columnNames));

        // The result is saved under "CORRELATION" and both inputs are removed; "threshold" needs a
        // separate call because remove returns the removed value, not the JSONObject.
        preprocessJson.put("CORRELATION", params).remove("correlationType");
        preprocessJson.remove("threshold");

        return outputData;
    }

    /*
     * Function to pick a sample from a given dataFrame.
     */
    public static Dataset<Row> doStratifiedSampling(Dataset<Row> inputData, JSONObject preprocessjson) {

        double fraction = preprocessjson.getDouble("fraction");

        // The sampling itself is done by StratifiedSampling.getSampleExact; only the fraction is
        // recorded for the query side.
        Dataset<Row> outputData = StratifiedSampling.getSampleExact(inputData, fraction);

        JSONObject params = Utils.constructJSON("fraction", fraction);
        preprocessjson.put("STRATIFIED_SAMPLING", params).remove("fraction");

        return outputData;
    }

    /*
     * To create a eigen vector string from a DenseMatrix.
     */
    public static String getEigenVectorString(DenseMatrix denseMatrix) {

        // toArray lists the matrix in column-major order, so a 2x2 matrix with rows (1, 3) and (2,
        // 4) becomes "1.0:2.0:3.0:4.0".
        return Arrays.stream(denseMatrix.toArray()).mapToObj(String::valueOf).collect(Collectors.joining(EIGENVALUE_SEPERATOR));
    }

    /*
     * Transforms a DataFrame [[k1],[k2],[k3],...] to DataFrame[[k1, k2, k3,
     * ...]]
     */
    public static Dataset<Row> getMultipleColDf(Dataset<Row> parsedData, int pcCount) {

        // Collects every row to the driver; each row's first field must be a DenseVector or the
        // cast fails, and its length should equal pcCount to match the schema, e.g. [0.5, -1.2]
        // becomes a row in C0 and C1.
        List<Row> rowList = parsedData.collectAsList().stream()
                                        .map(vect -> ((DenseVector) vect.get(0)).toArray())
                                        .map(ArrayUtils::toObject)
                                        .map(RowFactory::create)
                                        .collect(Collectors.toList());

        return SPARK_SESSION.createDataFrame(rowList , getDoubleSchema(pcCount));
    }

    /*
     * Function return the DenseMatrix for a given rows, columns and string
     * eigenVector.
     */
    public static org.apache.spark.mllib.linalg.DenseMatrix getDenseMatrixfromEigenVector(int numRows, int numCols, String eigenVector) {

        // The parsed values are read in column-major order, the same order getEigenVectorString
        // writes, so numRows times numCols must equal the number of values.
        return new org.apache.spark.mllib.linalg.DenseMatrix(numRows, numCols, Utils.asDoubleArray(eigenVector, EIGENVALUE_SEPERATOR));
    }

    /*
     * Function is to index the categorical columns.
     */
    public static CategoricalResult constructCategoricalFeatures(List<Integer> categoricalColumns,
            Dataset<Row> inputData) {

        JSONObject indexToString = new JSONObject();
        List<String> cateColumns = new ArrayList<String>();

        // One fitted model per listed column, kept in list order so the pipeline below applies
        // them in that order.
        StringIndexerModel[] indexer = new StringIndexerModel[categoricalColumns.size()];
        String[] columns = inputData.columns();

        int index = 0;
        int colNo;
        StringIndexerModel model;

        for (Iterator<Integer> iterator = categoricalColumns.iterator(); iterator.hasNext();) {

            colNo = iterator.next();
            String colName = columns[colNo];
            // Each StringIndexer is fitted separately on the full input; by Spark's default the
            // most frequent value gets index 0.
            model = new StringIndexer().setInputCol(colName).setOutputCol(colName + INDEXED).fit(inputData);

            // Stored under colNo - 1, so column 3 gets key "2" and column 0 gets key "-1", the key
            // the label lookups below read.
            indexToString.put(String.valueOf(colNo - 1), Utils.asString(model.labels()));
            indexer[index++] = model;
            cateColumns.add(colName);
        }

        // Every stage is already fitted, so fitting the pipeline only wraps them; transform adds
        // one _indexed column per categorical column.
        Dataset<Row> outputData = new Pipeline().setStages(indexer).fit(inputData)
                .transform(inputData);

        // The raw categorical columns are dropped, and the reported names are switched to their
        // _indexed copies, which sit at the end of the row.
        outputData = drop(outputData, cateColumns);
        cateColumns = cateColumns.stream().map(col -> col + INDEXED).collect(Collectors.toList());
        CategoricalResult cateResult = new CategoricalResult()
                .setCategoricalColumns(cateColumns)
                .setIndexToString(indexToString)
                .setOutputDataFrame(outputData);

        return cateResult;
    }

    public static Dataset<Row> doqPCA(Dataset<Row> dataFrame, JSONObject params) {

        // All four values must be present in params; nRows and nCols together with eigenVector
        // describe the saved projection matrix.
        int pcCount = params.getInt("pcCount");
        int nRows = params.getInt("nRows");
        int nCols = params.getInt("nCols");
        String eigenVector = params.getString("eigenVector");
        Dataset<Row> parsedData = CREATE_FEATURE_VECTOR.apply(dataFrame);

        JavaRDD<Vector> jVec = PCA.doPCA(parsedData, pcCount, nRows, nCols, eigenVector);
        // The projected vectors are collected to the driver and rebuilt as pcCount double columns,
        // matching what doPCA produced at training.
        List<Row> rowList = jVec.map(vector -> vector.toArray())
                .map(array -> ArrayUtils.toObject(array))
                .map(objects -> RowFactory.create(objects)).collect();

        dataFrame = SPARK_SESSION.createDataFrame(rowList, getDoubleSchema(pcCount));
        return dataFrame;
    }

    public static Dataset<Row> doqCorrelation(Dataset<Row> dataFrame, JSONObject params) {

        String[] columns = dataFrame.columns();
        // Positions are resolved against this DataFrame's columns, so query data must keep the
        // training column order; names are resolved before dropping for the same shifting reason
        // as in doCorrelation.
        List<String> columnNames = Arrays.stream(params.getString("columnDropped").split(",")).filter(Utils::hasValue)
                .map(index -> columns[Integer.parseInt(index)]).collect(Collectors.toList());

        return dataFrame.drop(JavaConversions.asScalaBuffer(columnNames));
    }

    public static Dataset<Row> doqStratifiedSampling(Dataset<Row> dataFrame, JSONObject params) {
        // Query data is never sampled, so the rows pass through unchanged.
        return dataFrame;
    }

    public static CategoricalResult qconstructCategoricalFeatures(Dataset<Row> inputData, JSONObject indexToString) {

        // in column order, as at training
        List<String> categoricalColumns = indexToString.keySet().stream().sorted(Comparator.comparingInt(Integer::parseInt))
                .collect(Collectors.toList());
        List<String> categoricalColumnNames = new ArrayList<String>();

        // key "-1" holds the label mapping, not a feature column
        int size = categoricalColumns.contains("-1") ? (categoricalColumns.size() - 1) : categoricalColumns.size();
        StringIndexerModel[] indexer = new StringIndexerModel[size];
        String[] columns = inputData.columns();
        StringIndexerModel model;
        int index = 0;

        for (String colNo : categoricalColumns) {

            if(colNo.equals("-1"))
                continue;

            String colName = columns[Integer.parseInt(colNo)];
            String[] labels = indexToString.getString(colNo).split(",");
            // The model is built from the saved labels instead of being fitted, so a value maps to
            // the same index it had at training.
            model = new StringIndexerModel(labels).setInputCol(colName).setOutputCol(colName + INDEXED);
            indexer[index++] = model;
            categoricalColumnNames.add(colName);
        }

        // As in constructCategoricalFeatures, fitting a pipeline of ready models only wraps them;
        // unlike there, no indexToString mapping is set on the result.
        Dataset<Row> outputData  = new Pipeline().setStages(indexer).fit(inputData)
                .transform(inputData);

        outputData = drop(outputData, categoricalColumnNames);
        categoricalColumnNames =
                categoricalColumnNames.stream().map(col -> col + INDEXED).collect(Collectors.toList());

        CategoricalResult categoricalResult = new CategoricalResult();

        categoricalResult.setCategoricalColumns(categoricalColumnNames).setOutputDataFrame(outputData);

        return categoricalResult;
    }

    @SuppressWarnings("unchecked")
	public static <V> JavaRDD<String> indexToString(SparkData data, JavaRDD<V> rdd, int colNo) {

        JSONObject indexToString = data.getPreprocessJson().getJSONObject("IndexToString");
        // Labels for the column are kept in one ','-separated string under the column number's
        // key.
        String[] labels = indexToString.getString(String.valueOf(colNo)).split(",");

        // Each value must be a Double; its integer part indexes the labels, so 2.0 yields
        // labels[2], and an index outside the array throws.
        return rdd.map(val -> labels[((Double) val).intValue()]);
    }

    public static Dataset<Row> indexBackLabel(SparkData data, Dataset<Row> predictedDF) {

        JSONObject indexToString = data.getPreprocessJson().getJSONObject("IndexToString");
        // Key "-1" holds the labels of the predicted class, in index order.
        String[] labels = indexToString.getString(String.valueOf(-1)).split(",");

        // Turns the numeric "prediction" into its label string; predictedDF must also contain
        // "queryValue" and "probability" for the select below.
        predictedDF = new IndexToString().setInputCol("prediction").setLabels(labels).setOutputCol("predictionValue")
                .transform(predictedDF);

        return predictedDF.select("queryValue", "predictionValue", "probability");
    }

    public static Dataset<Row> indexBackLabel(JSONObject property, Dataset<Row> predictedDF) {

        // Same mapping, but the labels are read from the nested dataJson.preprocess.IndexToString
        // path and no probability column is returned.
        JSONObject indexToString = property.getJSONObject("dataJson").getJSONObject("preprocess").getJSONObject("IndexToString");
        String[] labels = indexToString.getString(String.valueOf(-1)).split(",");

        predictedDF = new IndexToString().setInputCol("prediction").setLabels(labels).setOutputCol("predictionValue")
                .transform(predictedDF);

        return predictedDF.select("queryValue", "predictionValue");
    }

    public static Dataset<Row> indexPredictionProbability(SparkData data, Dataset<Row> predictedDF) {

        JSONObject indexToString = data.getPreprocessJson().getJSONObject("IndexToString");
        String[] labels = indexToString.getString(String.valueOf(-1)).split(",");

        predictedDF = new IndexToString().setInputCol("prediction").setLabels(labels).setOutputCol("predictionValue")
                .transform(predictedDF);

        // Turns the probability vector into a JSON object keyed by label: labels [yes, no] with
        // vector [0.8, 0.2] give {"yes":0.8,"no":0.2}; the vector needs at least labels.length
        // entries.
        UDF1<DenseVector, String> f = (vector -> {
            JSONObject json = new JSONObject();
            for (int i = 0; i < labels.length; i++) {
                json.put(labels[i], vector.apply(i));
            }
            return json.toString();
        });

        // Registered on the session under one fixed name on every call, and invoked by that name
        // in the next statement.
        SparkUtils.getSparkSession().udf().register("indexBackProbability", f, DataTypes.StringType);
        Dataset<Row> output =
                predictedDF.withColumn("probability", functions.callUDF("indexBackProbability", new Column("probability")));

        return output.select("queryValue", "predictionValue", "probability");
    }


    public static List<String> indexPredictionProbability(SparkData data, List<String> predictions) {

        JSONObject indexToString = data.getPreprocessJson().getJSONObject("IndexToString");
        String[] labels = indexToString.getString(String.valueOf(-1)).split(",");
        List<String> indexedPrediction = new ArrayList<String>();

        for (String jsonStr : predictions) {

            JSONObject predictedJson = new JSONObject(jsonStr);
            // Each prediction string must be JSON holding probability.values as an array.
            JSONArray probabilityJson = predictedJson.getJSONObject("probability").getJSONArray("values");
            JSONObject indexedProbability = new JSONObject();

            for (int i = 0; i < probabilityJson.length(); i++) {
                // Entries are paired with labels by position, so more values than labels makes
                // labels[i] throw.
                indexedProbability.put(labels[i], probabilityJson.get(i));
            }

            predictedJson.put("probability",indexedProbability);
            indexedPrediction.add(predictedJson.toString());
        }

        return indexedPrediction;
    }

    public static Dataset<Row> appendDF(Dataset<Row> leftDF, Dataset<Row> rightDF) throws MLException {
        return appendDF(leftDF, rightDF, true);
    }

    public static Dataset<Row> appendDF(Dataset<Row> leftDF, Dataset<Row> rightDF, boolean castToDouble)
            throws MLException {

        // Both counts run a Spark job; rows are paired by position, so the sizes must match or the
        // request is rejected.
        int leftSize = (int) leftDF.count();
        int rightSize = (int) rightDF.count();

        if (leftSize != rightSize)
            throw new MLException(StatusCode.BAD_REQUEST, "Data is not in expected format.",
                    "Size of dataframes are not equal. It cannot be appended.", null);

        // Both sides are collected to the driver and joined row by row in collected order.
        List<Row> leftRow = leftDF.collectAsList();
        List<Row> rightRow = rightDF.collectAsList();
        List<Row> rowList = new ArrayList<Row>();
        int colLen = leftDF.columns().length + rightDF.columns().length;

        for (int i = 0; i < leftSize; i++) {

            if (!castToDouble) {
                // Without casting, the two rows' field arrays are concatenated and the combined
                // schema keeps each side's names and types.
                rowList.add(RowFactory.create(ArrayUtils.addAll(JavaConversions.seqAsJavaList(leftRow.get(i).toSeq()).toArray(),
                        JavaConversions.seqAsJavaList(rightRow.get(i).toSeq()).toArray())));
                continue;
            }
            // With casting, both rows are printed with ',' and split again, so every field must
            // print as a number without commas: (1, 2) and (3.5) give [1.0, 2.0, 3.5] in columns
            // C0 to C2.
            final String appended = leftRow.get(i).mkString(",") + "," + rightRow.get(i).mkString(",");
            final Object[] objArr =  Arrays.stream(appended.split(","))
                                                .mapToDouble(Double::parseDouble)
                                                .boxed()
                                                .toArray();

            Row row = RowFactory.create(objArr);
            rowList.add(row);
        }

        if(castToDouble)
            return SPARK_SESSION.createDataFrame(rowList, getDoubleSchema(colLen));
        else
            return SPARK_SESSION.createDataFrame(rowList, new StructType(ArrayUtils.addAll(leftDF.schema().fields(), rightDF.schema().fields())));
    }

    public static Double classificationAccuracy(Dataset<Row> predictions) {

        // Accuracy is the fraction of rows whose "prediction" equals "label".
        MulticlassClassificationEvaluator evaluator = new MulticlassClassificationEvaluator()
                .setLabelCol("label").setPredictionCol("prediction")
                .setMetricName("accuracy");

        return evaluator.evaluate(predictions);
    }


    public static Double regressionAccuracy(Dataset<Row> predictions) {

        // Returns the root mean squared error between "prediction" and "label", so a lower value
        // means a closer fit.
        RegressionEvaluator evaluator = new RegressionEvaluator().setMetricName("rmse")
                .setLabelCol("label").setPredictionCol("prediction");

        Double rmse = evaluator.evaluate(predictions);
        return rmse;
    }

    public static boolean validateLabelCol(Dataset<Row> data) {
        // Collects the label column to the driver; an empty dataset yields true because allMatch
        // holds on no rows.
        return data
                    .select("label")
                    .collectAsList()
                    .stream()
                    .allMatch(row -> {
                        try {
                            // mkString of a one-field row is that value's text, so a null label
                            // prints as "null" and fails to parse.
                            Double.parseDouble(row.mkString());
                            return true;
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    });
    }

    public static Dataset<Row> dropNullRow(Dataset<Row> data){

       // Drops rows that hold any null or NaN; unlike removeNull, empty strings are kept.
       return data.na().drop();
    }

    public static Dataset<Row> transformschema(Dataset<Row> data) throws MLException {
        final StructType schema = getDoubleSchema(data.columns().length);
        final ExpressionEncoder<Row> encoder = RowEncoder.apply(schema);

        // The parsing runs lazily inside map, so a value that is not a number only fails when an
        // action later evaluates the rows.
        data = data.map((MapFunction<Row, Row>) row -> {
                        // Every field must print as a number without commas; the result gets
                        // double columns C0 to C(n-1) from the encoder.
                        final String[] sarray = row.mkString(",").split(",");
                        final Object[] darray =  Arrays.stream(sarray)
                                .map(Double::parseDouble)
                                .toArray(Double[]::new);
                        return RowFactory.create(darray);
                    }, encoder);
        return data;
    }

    public static Dataset<Row> removeStopWords(Dataset<Row> dataset, List<String> stopWords){
        // Matching ignores case, so "The" is removed when "the" is in stopWords.
        StopWordsRemover remover = new StopWordsRemover().setCaseSensitive(false).setInputCol("lemma").setOutputCol("stopword")
          .setStopWords(stopWords.toArray(new String[0]));
        return remover.transform(dataset);
    }

    public static Dataset<Row> hashingTF(Dataset<Row> data, int numFeatures){
        // Each n-gram is hashed into one of numFeatures buckets; distinct n-grams can share a
        // bucket when numFeatures is small.
        HashingTF hashingTF = new HashingTF().setInputCol("ngrams").setOutputCol("features").setNumFeatures(numFeatures);
        return hashingTF.transform(data);
    }

    public static Dataset<Row> ngram(Dataset<Row> data, int num){
        // Joins every num consecutive tokens with a space; a row with fewer than num tokens gets
        // an empty list.
        NGram ngramTransformer = new NGram().setN(num).setInputCol("stopword").setOutputCol("ngrams");
        return ngramTransformer.transform(data);
    }

    public static final BiFunction<Dataset<Row>, String, Dataset<Row>> CREATE_FEATURES_ARRAY =
            (data, del) -> data.withColumn("split", functions.split(functions.col("value"), del));

    public static final Function<Dataset<Row>, Dataset<Row>> CREATE_TRAIN_VECTOR = data -> {
        // Every column except "label" is assembled in column order, and only label and features
        // are kept.
        data = vectorAssembler(data, data.drop("label").columns(), "features");
        return data.select("label", "features");
    };

    public static final Function<Dataset<Row>, Dataset<Row>> CREATE_QUERY_VECTOR = data -> {
        // Every column except "queryValue" is assembled, and queryValue is kept next to the
        // features so predictions can be matched to their query.
        data = vectorAssembler(data, data.drop("queryValue").columns(), "features");
        return data.select("queryValue", "features");
    };

    public static final Function<Dataset<Row>, Dataset<Row>> CREATE_FEATURE_VECTOR = data -> {
        // All columns are assembled in order, which is why doCorrelation can map feature positions
        // back to column names.
        data = vectorAssembler(data, data.columns(), "features");
        return data.select("features");
    };
}
