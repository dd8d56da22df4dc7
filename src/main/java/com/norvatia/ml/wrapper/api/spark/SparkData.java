/*
 * Wraps delimited text input (a file path or a list of lines) for Spark, together with its
 * delimiter, header flag, column count and preprocessing settings taken from a request JSON. The
 * JSON constructor dispatches on "method" to getTrainData, getQueryData or getUpdateData, which
 * pick the source and then call setDetails to fill in the shared settings. A createDataset or
 * createDataFrame call must run next, because preprocess, queryPreProcess, transform and the
 * column helpers all read and replace the dataFrame field. Training preprocessing stores the
 * fitted category mapping under "IndexToString" in preprocessJson, which toJSON exports and
 * constructQueryCategoricalFeatures later requires at query time.
 */
package com.norvatia.ml.wrapper.api.spark;

import com.norvatia.ml.wrapper.api.Method;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.spark.preprocess.CategoricalResult;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scala.collection.JavaConversions;
import scala.collection.mutable.Buffer;

public class SparkData extends Data
{
    /**
     * Keys read from the request dataJson; LABEL and QUERYVALUE also name columns that this class
     * adds to the data frame.
     */
    public static final String TRAIN_FILE = "trainFile";
    public static final String TRAIN_LIST = "trainList";
    public static final String UPDATE_FILE = "updateFile";
    public static final String UPDATE_LIST = "updateList";
    public static final String QUERY_VALUE = "queryValue";
    public static final String QUERY_FILE = "queryFile";
    public static final String QUERY_LIST = "queryList";
    public static final String DELIMITER = "delimiter";
    public static final String COL_NAME = "colName";
    public static final String COLUMN_NAME = "columnName";
    public static final String PREPROCESS = "preprocess";
    public static final String COMMA = ",";
    public static final String COL_COUNT = "colCount";
    public static final String VALUE = "value";
    public static final String LABEL = "label";
    public static final String PREDICTION = "prediction";
    public static final String PREDICTION_VALUE = "predictionValue";
    public static final String PROBABILITY = "probability";
    public static final String PREDICTION_PROBABILITY = "predictionProbability";
    public static final String FEATURES = "features";
    public static final String QUERYVALUE = "queryValue";
    public static final String PCA_OUTPUT = "pcaOutput";
    public static final String VALUES = "values";
    /**
     * filePath and inputList are alternative sources: every create method uses the file when
     * FileUtils.isExist(filePath) is true and the list otherwise.
     */
    private String filePath;
    private List<String> inputList;
    private String delimiter;
    private boolean columnNameSpecified;
    private String columnName;
    /**
     * Number of fields in the first line, split with limit -1 so that trailing empty fields count:
     * "a,b," gives 3, not 2.
     */
    private int colCount;
    /**
     * Starts as an empty object so the has() checks work when no "preprocess" key is given;
     * preprocess() later adds "IndexToString" to it.
     */
    private JSONObject preprocessJson = new JSONObject();
    /**
     * Working frame that each create and preprocess step replaces; parsedData is set only by
     * transform.
     */
    private Dataset<Row> dataFrame;
    private Dataset<Row> parsedData;


    /**
     * @param dataJson
     * @throws MLException
     * @see SparkData#getTrainData(JSONObject)
     * @see SparkData#getQueryData(JSONObject)
     * @see SparkData#getUpdateData(JSONObject)
     */
    public SparkData (JSONObject dataJson) throws MLException
    {
        try
        {
            // getEnum throws JSONException when "method" is missing or is not a Method constant,
            // which the catch below rewraps as an MLException.
            Method method = dataJson.getEnum(Method.class, "method");
            switch (method)
            {
                case TRAIN:
                    getTrainData(dataJson);
                    break;
                case QUERY:
                    getQueryData(dataJson);
                    break;
                case UPDATE:
                    getUpdateData(dataJson);
                    break;
                default:
                    throw new MLException("Invalid method :" +method.name(), null);
            }
        }
        catch (JSONException e)
        {
            throw new MLException("key named method is missing / invalid in dataJson for spark data", e);
        }
    }

    /**
     * @param filepath
     * @param columnNameSpecified
     * @param delimiter
     * @throws MLException
     */
    public SparkData (String filepath, boolean columnNameSpecified, String delimiter) throws MLException
    {
        this.filePath = filepath;
        this.columnNameSpecified = columnNameSpecified;
        this.delimiter = delimiter;
        // Pattern.quote makes the delimiter literal, so "|" splits on the pipe character instead
        // of acting as a regex alternation; with a header row, the header line is the one counted.
        String firstData = FileUtils.readNthLine(this.filePath, 1);
        this.colCount = firstData.split(Pattern.quote(this.delimiter), -1).length;
    }

    /**
     * @param list
     * @param columnNameSpecified
     * @param delimiter
     * @throws MLException
     */
    public SparkData (List<String> list, boolean columnNameSpecified, String delimiter) throws MLException
    {
        this.inputList = list;
        this.columnNameSpecified = columnNameSpecified;
        this.delimiter = delimiter;
        // An empty list makes get(0) throw IndexOutOfBoundsException, so callers must pass at
        // least one line.
        String firstData = list.get(0);
        this.colCount = firstData.split(Pattern.quote(this.delimiter), -1).length;
    }

    /**
     * @param list
     * @param columnNameSpecified
     * @param delimiter
     * @param preprocessJson
     * @throws MLException
     */
    public SparkData (List<String> list, boolean columnNameSpecified, String delimiter, JSONObject preprocessJson) throws MLException
    {
        this.inputList = list;
        this.columnNameSpecified = columnNameSpecified;
        this.delimiter = delimiter;
        String firstData = list.get(0);
        this.colCount = firstData.split(Pattern.quote(this.delimiter), -1).length;
        // Replaces the empty default object, so preprocess and queryPreProcess see the given
        // stages without a request JSON.
        this.preprocessJson = preprocessJson;
    }

    /**
     * @param dataJson
     *            Example: { "method": "train", "trainFile": "churn.csv", "delimiter":",",
     *            "colName":false, "preprocess":{ //Optional
     *            "CATEGORICALCOLUMNS":[0,2,3,6,7], //optional "PREPROCESSLIST":["PCA"] //optional
     *            }//end of preprocess }//end of dataJSON
     * @throws MLException
     */
    public void getTrainData (JSONObject dataJson) throws MLException
    {
        // optString returns "" when the key is absent, so filePath is never null here; when the
        // file exists, inputList becomes null even if trainList was also given.
        this.filePath = dataJson.optString(TRAIN_FILE);
        JSONArray jsonArray = null;
        // optString(key, null) is null only when the key is absent; a JSON array value comes back
        // as its text, which new JSONArray parses again.
        if(dataJson.optString(TRAIN_LIST, null) != null){
        	jsonArray = new JSONArray(dataJson.optString(TRAIN_LIST));
        }
        inputList = FileUtils.isExist(this.filePath) ? null : Utils.getListData(jsonArray);
        setDetails(dataJson);
    }
    
    public void getUpdateData (JSONObject dataJson) throws MLException
    {
        // Unlike training there is no existence check, so filePath and inputList may both be set;
        // the create methods still prefer an existing file.
        this.filePath = dataJson.optString(UPDATE_FILE);
        JSONArray jsonArray = null;
        if(dataJson.optString(UPDATE_LIST, null) != null){
        	jsonArray = new JSONArray(dataJson.optString(UPDATE_LIST));
        	inputList = Utils.getListData(jsonArray);
        }
        setDetails(dataJson);
        
    }
    /**
     * @param dataJson
     *            Example: { "method": "query", "queryFile":"churn_query",
     *            //optional (OR) "queryList": ["2,65000,2,25,4,500",
     *            "3,55000,2,30,5,25"] //optional (OR) "queryValue":
     *            "2,65000,2,25,4,500" -- single input, "delimiter":",",
     *            "colName":false, "preprocess":{ //Optional
     *            "CATEGORICALCOLUMNS":[0,2,3,6,7], //optional "PREPROCESSLIST":["PCA"] //optional
     *            }//end of preprocess }//end of dataJSON
     * @throws MLException
     */
    public void getQueryData (JSONObject dataJson) throws MLException
    {
        // Sources are tried in order: queryValue as a single line, then an existing queryFile read
        // into the list, then queryList.
        this.filePath = dataJson.optString(QUERY_FILE);
        String queryValue = dataJson.optString(QUERY_VALUE);
        JSONArray jsonArray = null;
        if(dataJson.optString(QUERY_LIST, null) != null){
        	jsonArray = new JSONArray(dataJson.optString(QUERY_LIST));
        }
        if (Utils.hasValue(queryValue))
        {
            // For queryValue "2,65000,2,25,4,500" the list is that one line; Arrays.asList gives a
            // fixed-size list, so it cannot be added to later.
            this.inputList = Arrays.asList(queryValue);
        }
        else
        {
            if (FileUtils.isExist(this.filePath)){
                this.inputList = FileUtils.convertFileToList(this.filePath);
            }
            else{
                this.inputList = Utils.getListData(jsonArray);    
            }
        }
        setDetails(dataJson);
    }

    /**
     * @param dataJson
     * @throws MLException
     */
    public void setDetails (JSONObject dataJson) throws MLException
    {
        // Defaults when the keys are absent: no header row and a comma delimiter.
        this.columnNameSpecified = dataJson.optBoolean(COL_NAME, false);
        this.delimiter = dataJson.optString(DELIMITER, ",");
        // Keeps any previously set preprocessJson when the request has no "preprocess" key.
        this.preprocessJson = dataJson.has(PREPROCESS) ? dataJson.getJSONObject(PREPROCESS) : this.preprocessJson;
        String firstData = null;
        // colCount comes from the list first, else from the file's first line; with neither
        // source, it keeps its previous value, which is 0 for a new object.
        if (inputList != null)
        {
            firstData = inputList.get(0);
            this.colCount = firstData.split(Pattern.quote(this.delimiter), -1).length;
        }
        else if (Utils.hasValue(this.filePath))
        {
            firstData = FileUtils.readNthLine(this.filePath, 1);
            this.colCount = firstData.split(Pattern.quote(this.delimiter), -1).length;
        }
    }
    
    
    /**
     * @param dataframe the data frame to wrap
     */
    public SparkData (Dataset<Row> dataframe)
    {
        // This constructor leaves delimiter null and preprocessJson empty, so a wrapped frame has
        // no delimiter for createQueryValueColumn or transform(BiFunction).
        dataFrame = dataframe;
    }

    public Dataset<Row> getParsedData ()
    {
        return this.parsedData;
    }

    public JSONObject getPreprocessJson ()
    {
        return preprocessJson;
    }

    /**
     * @return this
     */
    public SparkData createDataset ()
    {
        // Only the file branch passes the header flag and delimiter; the list overload receives
        // the raw lines alone.
        if (FileUtils.isExist(this.filePath))
        {
            this.dataFrame = SparkDataProcessor.createDataset(this.filePath, this.columnNameSpecified, this.delimiter);
        }
        else
        {
            this.dataFrame = SparkDataProcessor.createDataset(this.inputList);
        }
        return this;
    }

    /**
     * @param schema
     * @return this
     */
    public SparkData createDataset (StructType schema)
    {
        // The file is first read as usual, and its rows are then re-wrapped under the given schema
        // with Spark's createDataFrame(JavaRDD, StructType), which requires the rows to match that
        // schema.
        if (FileUtils.isExist(this.filePath))
        {
            dataFrame = SparkUtils.getSparkSession().createDataFrame(
                    SparkDataProcessor.createDataset(this.filePath, this.columnNameSpecified, this.delimiter).javaRDD(), schema);
        }
        else
        {
            dataFrame = SparkDataProcessor.createDataset(this.inputList, schema);
        }
        return this;
    }

    /**
     * @return this
     * @throws MLException
     */
    public SparkData createDataFrame () throws MLException
    {
        // Any parsing failure becomes a BAD_REQUEST MLException, so malformed input is reported to
        // the caller as a request error.
        try
        {
            if (FileUtils.isExist(this.filePath))
            {
                dataFrame = SparkDataProcessor.createDataFrame(this.filePath, this.delimiter, this.columnNameSpecified);
            }
            else
            {
                dataFrame = SparkDataProcessor.createDataFrame(this.inputList, this.delimiter, this.columnNameSpecified);
            }
            return this;
        }
        catch (Exception e)
        {
            throw new MLException(StatusCode.BAD_REQUEST, "Input Data is not in expected format", e);
        }
    }

    /**
     * @param schema
     * @return this
     * @throws MLException
     */
    public SparkData createDataFrame (StructType schema) throws MLException
    {
        try
        {
            if (FileUtils.isExist(this.filePath))
            {
                dataFrame = SparkDataProcessor.createDataFrame(this.filePath, this.delimiter, this.columnNameSpecified, schema);
            }
            else
            {
                dataFrame = SparkDataProcessor.createDataFrame(this.inputList, this.delimiter, this.columnNameSpecified, schema);
            }
            return this;

        }
        catch (Exception e)
        {
            throw new MLException(StatusCode.BAD_REQUEST, "Input Data is not in expected format", e);
        }
    }

    public void createLabelColumn ()
    {
        // Renames whatever column is first to "label"; the preprocess steps keep the target in
        // column 0 so that it is the one renamed.
        dataFrame = dataFrame.withColumnRenamed((dataFrame.columns()[0]), LABEL);
    }

    public void createQueryValueColumn ()
    {
        // Builds a Column for every current column and joins each row's values with the delimiter
        // into "queryValue", e.g. "2" and "65000" with "," give "2,65000"; concat_ws skips nulls,
        // and queryPreProcess keeps this column out of the numeric stages.
        Buffer<Column> seqCol = JavaConversions.asScalaBuffer(Arrays.stream(dataFrame.columns()).map(Column::new).collect(Collectors.toList()));
        dataFrame = dataFrame.withColumn(QUERYVALUE, functions.concat_ws(this.delimiter, seqCol));
    }

    /**
     * @param isClassification
     * @param categoricalJSon
     * @return the categorical result
     * @throws MLException
     */
    public CategoricalResult constructCategoricalFeatures (boolean isClassification, JSONArray categoricalJSon) throws MLException
    {
        // Column indexes from CATEGORICALCOLUMNS, sorted and passed through Utils.removeDuplicate
        // before indexing, e.g. [3,2] plus the label becomes [0,2,3].
        List<Integer> categoricalColumns = Utils.getIntList(categoricalJSon);
        if (isClassification)
        {
            // add(0) appends the value 0, the label column, so for classification the label is
            // indexed like the other categorical columns.
            categoricalColumns.add(0);
        }
        SparkDataProcessor.checkEmptyRow(dataFrame);
        Collections.sort(categoricalColumns);
        CategoricalResult cateResult = SparkDataProcessor.constructCategoricalFeatures(Utils.removeDuplicate(categoricalColumns), dataFrame);
        if (!isClassification)
        {
            // For regression the label column's name goes to the front of the categorical names,
            // so it stays out of continuous steps such as PCA.
            cateResult.getCategoricalColumns().add(0, dataFrame.columns()[0]);
        }
        return cateResult;
    }

    /**
     * @return the categorical result
     * @throws MLException
     */
    public CategoricalResult constructQueryCategoricalFeatures () throws MLException
    {
        // Requires the "IndexToString" mapping that preprocess() stores during training;
        // getJSONObject throws JSONException when it is absent.
        JSONObject indexJson = this.preprocessJson.getJSONObject("IndexToString");
        SparkDataProcessor.checkEmptyRow(dataFrame);
        CategoricalResult cateResult = SparkDataProcessor.qconstructCategoricalFeatures(dataFrame, indexJson);

        return cateResult;
    }

    /**
     * @param isClassification
     * @return this
     * @throws MLException
     */
    public SparkData preprocess (boolean isClassification) throws MLException
    {
        return preprocess(isClassification, false);
    }

    /**
     * @param isClassification
     * @param isTextClassification
     * @return this
     * @throws MLException
     */
    public SparkData preprocess (boolean isClassification, boolean isTextClassification) throws MLException
    {
        // Training flow: optional null removal, then a split into categorical and continuous
        // columns, then PREPROCESSLIST stages on the continuous part only, a rejoin, optional
        // stratified sampling on whole rows, and finally renaming of the first column to "label".
        List<String> categoricalColumns = new ArrayList<>();
        if (hasPreprocessStage("REMOVE_NULL"))
        {
            dataFrame = SparkDataProcessor.removeNull(dataFrame);
        }
        // Regression without categorical columns: only the first column (the label) is held out of
        // the continuous stages; with no stage list, the whole frame is just cast to double.
        if (!preprocessJson.has("CATEGORICALCOLUMNS") && !isClassification)
        {
            if(preprocessJson.has("PREPROCESSLIST")) {
                categoricalColumns.add(0, dataFrame.columns()[0]);
                Dataset<Row> continuousDataFrame = dataFrame.drop(JavaConversions.asScalaBuffer(categoricalColumns));

                Dataset<Row> categoricalDataFrame = dataFrame.selectExpr(JavaConversions.asScalaBuffer(categoricalColumns));
                continuousDataFrame = preprocess(continuousDataFrame);
                dataFrame = SparkDataProcessor.appendDF(categoricalDataFrame, continuousDataFrame);

            } else {
                dataFrame = SparkDataProcessor.castToDouble(dataFrame);
            }

        }
        else
        {
            // Classification without CATEGORICALCOLUMNS uses an empty array, so only the label
            // column is indexed.
            JSONArray categoricalJson = preprocessJson.has("CATEGORICALCOLUMNS") ? preprocessJson.getJSONArray("CATEGORICALCOLUMNS") : new JSONArray();
            CategoricalResult cateResult = constructCategoricalFeatures(isClassification, categoricalJson);
            // Stored for query time; toJSON exports preprocessJson, so the mapping travels with
            // the saved data settings.
            preprocessJson.put("IndexToString", cateResult.getIndexToString());
            categoricalColumns = cateResult.getCategoricalColumns();
            
            Dataset<Row> continuousDataFrame = cateResult.getOutputDataFrame().drop(JavaConversions.asScalaBuffer(categoricalColumns));
            Dataset<Row> categoricalDataFrame = cateResult.getOutputDataFrame().selectExpr(JavaConversions.asScalaBuffer(categoricalColumns));

            if (preprocessJson.has("PREPROCESSLIST")) 
            {
                continuousDataFrame = preprocess(continuousDataFrame);
            }
            dataFrame = SparkDataProcessor.appendDF(categoricalDataFrame, continuousDataFrame);
        }
        // Sampling runs after the rejoin so that rows keep their labels; the continuous stage loop
        // skips this stage.
        if (hasPreprocessStage("STRATIFIED_SAMPLING"))
        {
            dataFrame = SparkDataProcessor.doStratifiedSampling(dataFrame, preprocessJson);
        }
        createLabelColumn();
        return this;
    }

    private boolean hasPreprocessStage (String stage) throws MLException
    {
        // True only when PREPROCESSLIST exists and holds exactly this stage name.
        return preprocessJson.has("PREPROCESSLIST") && Utils.getListData(preprocessJson.getJSONArray("PREPROCESSLIST")).contains(stage);
    }
    
    
    public Dataset<Row> preprocess (Dataset<Row> continuousDataFrame) throws MLException
    {
        // Stages run in PREPROCESSLIST order on the part already cast to double; names not listed
        // in the switch are skipped without error.
        List<String> preprocessStages = Utils.getListData(preprocessJson.getJSONArray("PREPROCESSLIST"));
        Dataset<Row> contData = SparkDataProcessor.castToDouble(continuousDataFrame);

        for (String stage : preprocessStages)
        {
            switch (stage)
            {
                case "REMOVE_NULL":
                    // whole rows are dropped in preprocess(boolean, boolean), each with its label
                    break;
                case "REPLACE_NEG_WITH_POS":
                    contData = SparkDataProcessor.replaceNegativeWithPositive(contData);
                    break;
                case "PCA":
                    // Training variants receive the whole preprocessJson, whereas queryPreprocess
                    // passes only its "PCA" or "CORRELATION" sub-object.
                    contData = SparkDataProcessor.doPCA(contData, preprocessJson);
                    break;
                case "CORRELATION":
                    contData = SparkDataProcessor.doCorrelation(contData, preprocessJson);
                    break;
                case "STRATIFIED_SAMPLING":
                    // whole rows are sampled in preprocess(boolean, boolean), each with its label
                    break;
            }
        }
        
        return contData;
    }

    /**
     * @return this
     * @throws MLException
     */
    public SparkData queryPreProcess () throws MLException
    {
        // An empty varargs array, so select(QUERYVALUE, newColumns) below keeps only the
        // queryValue column.
        String[] newColumns = new String[0];
        List<String> categoricalColumns = new ArrayList<>();
        // Query flow mirrors training without a label column; "queryValue" is kept with the
        // categorical side so the original input text survives into the output.
        if (hasPreprocessStage("REMOVE_NULL"))
        {
            dataFrame = SparkDataProcessor.removeNull(dataFrame);
        }
        
        if(preprocessJson.has("CATEGORICALCOLUMNS"))
        {
            // Adding queryValue to the categorical names keeps it out of the continuous stages and
            // in the selected categorical part.
            CategoricalResult cateResult = constructQueryCategoricalFeatures();
            categoricalColumns = cateResult.getCategoricalColumns();
            categoricalColumns.add(QUERYVALUE);
            Dataset<Row> continuousDataFrame = SparkDataProcessor.drop(cateResult.getOutputDataFrame(), categoricalColumns);
            Dataset<Row> categoricalDataFrame = cateResult.getOutputDataFrame().selectExpr(JavaConversions.asScalaBuffer(categoricalColumns));
            if (preprocessJson.has("PREPROCESSLIST"))
            {
                continuousDataFrame = queryPreprocess(continuousDataFrame);
            }
            // Here the joined frame is cast to double as a whole; the next branch skips this
            // because queryPreprocess already casts its continuous part.
            dataFrame = SparkDataProcessor.castToDouble(SparkDataProcessor.appendDF(categoricalDataFrame, continuousDataFrame, false));
        }
        else if (preprocessJson.has("PREPROCESSLIST"))
        {
            // Needs createQueryValueColumn to have run first; Spark's select throws
            // AnalysisException for a missing column.
            Dataset<Row> categoricalDataFrame = dataFrame.select(QUERYVALUE, newColumns);
            Dataset<Row> continuousDataFrame = dataFrame.drop(QUERYVALUE);
            continuousDataFrame = queryPreprocess(continuousDataFrame);
            dataFrame = SparkDataProcessor.appendDF(categoricalDataFrame, continuousDataFrame, false);
        }
        else
        {
            // With no preprocessing settings the whole frame, queryValue included, is cast to
            // double.
            dataFrame = SparkDataProcessor.castToDouble(dataFrame);
        }
        return this;
    }

    /**
     * @param continuousDataFrame
     * @return the preprocessed data frame
     * @throws MLException
     */
    public Dataset<Row> queryPreprocess (Dataset<Row> continuousDataFrame) throws MLException
    {
        // Fitted settings come from sub-objects named after each stage: PREPROCESSLIST ["PCA"]
        // with no "PCA" object makes getJSONObject throw JSONException.
        List<String> preprocessStages = Utils.getListData(preprocessJson.getJSONArray("PREPROCESSLIST"));
        Dataset<Row> contData = SparkDataProcessor.castToDouble(continuousDataFrame);
        JSONObject params = new JSONObject();
        for (String stage : preprocessStages)
        {
            switch (stage)
            {
                case "REMOVE_NULL":
                    // whole rows are dropped in queryPreProcess()
                    break;
                case "REPLACE_NEG_WITH_POS":
                    contData = SparkDataProcessor.replaceNegativeWithPositive(contData);
                    break;
                case "PCA":
                    params = preprocessJson.getJSONObject("PCA");
                    contData = SparkDataProcessor.doqPCA(contData, params);
                    break;
                case "CORRELATION":
                    params = preprocessJson.getJSONObject("CORRELATION");
                    contData = SparkDataProcessor.doqCorrelation(contData, params);
                    break;
                // Unlike training, sampling here is applied to the continuous part, using its own
                // "STRATIFIED_SAMPLING" settings.
                case "STRATIFIED_SAMPLING":
                    params = preprocessJson.getJSONObject("STRATIFIED_SAMPLING");
                    contData = SparkDataProcessor.doqStratifiedSampling(contData, params);
                    break;
            }
        }
        return contData;

    }


    /**
     * Maps the input dataset to a new dataset.
     *
     * @param parser
     */
    public void transform (Function<Dataset<Row>, Dataset<Row>> parser)
    {
        // The result goes to parsedData and dataFrame is left unchanged; read it back through
        // getParsedData.
        this.parsedData = parser.apply(this.dataFrame);
    }

    /**
     * Maps the input dataset to a new dataset.
     *
     * @param parser
     *            contains an extra parameter `pattern` that takes in the
     *            quoted delimiter
     */
    public void transform (BiFunction<Dataset<Row>, String, Dataset<Row>> parser)
    {
        // The parser receives the quoted delimiter, so "|" arrives as \Q|\E and is safe to use in
        // a regex split.
        this.parsedData = parser.apply(this.dataFrame, Pattern.quote(this.delimiter));
    }

    public Dataset<Row> getDataFrame ()
    {
        return this.dataFrame;
    }

    @Override
    public JSONObject toJSON ()
    {
        // Records the settings needed to parse query input the same way as training: header flag,
        // delimiter, column count and preprocessJson with any "IndexToString" mapping.
        return (new JSONObject()).put(COLUMN_NAME, columnName).put("colName", this.columnNameSpecified).put(PREPROCESS, preprocessJson).put(DELIMITER, delimiter).put(COL_COUNT, colCount);
    }

    @Override
    public void persistInModelFolder (ModelKey modelKey) throws MLException
    {
        // Copies the input file, or writes the list, to the model's data file path and then points
        // filePath there, so later create calls read the persisted copy.
        String destinationPath = MLFiles.getModelDataFilePath(modelKey.getModelId());

        if (FileUtils.isExist(this.filePath))
        {
            // When the file is already at the destination, nothing is copied and filePath stays as
            // it is.
            if (!this.filePath.equals(destinationPath))
            {
                FileUtils.copyFile(this.filePath, destinationPath);
            }
            else
            {
                // No need to write in the same location
                return;
            }
        }
        else if (inputList != null)
        {
            // With neither an existing file nor a list, nothing is written, but filePath is still
            // set to the destination below.
            FileUtils.writeListAsFile(this.inputList, destinationPath);
        }

        this.filePath = destinationPath;
    }

    /**
     * @return the delimiter
     */
    public String getDelimiter ()
    {
        return delimiter;
    }

    /**
     * @return the colCount
     */
    public int getColCount ()
    {
        return colCount;
    }

    /**
     * Left empty: nothing from the parent model's data is merged into this object.
     */
    @Override
    public void appendParentData (ModelKey parentModelkey)  throws MLException
    {
    }

    /**
     * @return the filePath
     */
    public String getFilePath ()
    {
        return filePath;
    }

    /**
     * @param filePath
     *            the filePath to set
     */
    public void setFilePath (String filePath)
    {
        this.filePath = filePath;
    }

    /**
     * @return the inputList
     */
    public List<String> getInputList ()
    {
        // Returns the held list itself; for a queryValue request it is the fixed-size list from
        // Arrays.asList.
        return inputList;
    }
}
