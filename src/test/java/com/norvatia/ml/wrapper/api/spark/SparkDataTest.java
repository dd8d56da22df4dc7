/*
 * Drives SparkData through training and query. Rows are given either as JSON lists or as temp
 * files. The training frame is built and preprocessed, and the preprocess JSON it produces is
 * handed to the query request, so the query frame is prepared with what training learned.
 * roundTrip also asserts that every query vector has the width of the training vectors. The other
 * tests cover parsing with other delimiters, accuracy measures, and text features.
 */
package com.norvatia.ml.wrapper.api.spark;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.spark.preprocess.StratifiedSampling;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.ml.classification.LogisticRegression;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SparkDataTest {

    /**
     * Six rows, each a label followed by three features. Every label-1 row has a positive second
     * feature and every label-0 row a negative one, which later tests use to check that labels
     * stay with their rows.
     */
    private static final List<String> TRAIN = List.of("1,2.0,3.0,4.1", "0,1.0,-4.0,2.2", "1,3.0,5.0,6.3", "0,0.5,-1.0,1.0",
            "1,2.5,3.5,5.0", "0,0.7,-2.0,1.5");
    /**
     * The features of the first and fourth training rows.
     */
    private static final List<String> QUERY = List.of("2.0,3.0,4.1", "0.5,-1.0,1.0");

    /**
     * One folder shared by all tests; createTempFile gives each call its own file name within it.
     */
    @TempDir
    static Path dir;

    // trains on the rows (as a list or as a file), then prepares the query rows with the trained preprocess
    private static SparkData[] roundTrip(List<String> train, List<String> query, String preprocess, boolean classification,
            boolean asFile) throws Exception {
        JSONObject trainJson = new JSONObject().put("method", "TRAIN").put("preprocess", new JSONObject(preprocess));
        JSONObject queryJson = new JSONObject().put("method", "QUERY");
        if (asFile) {
            trainJson.put("trainFile", Files.write(Files.createTempFile(dir, "train", ".csv"), train).toString());
            queryJson.put("queryFile", Files.write(Files.createTempFile(dir, "query", ".csv"), query).toString());
        } else {
            trainJson.put("trainList", new JSONArray(train).toString());
            queryJson.put("queryList", new JSONArray(query).toString());
        }
        // The training pipeline runs in this order: build the data frame, then preprocess it.
        SparkData trained = new SparkData(trainJson).createDataFrame().preprocess(classification);
        // The trained preprocess is copied through its string form, so the query works on its own
        // JSON object and does not share the one held by the trained data.
        queryJson.put("preprocess", new JSONObject(trained.toJSON().getJSONObject("preprocess").toString()));
        SparkData queried = new SparkData(queryJson).createDataFrame();
        // The query value column is created before the query preprocess runs.
        queried.createQueryValueColumn();
        queried.queryPreProcess();

        // Field 1 of each vector row is the feature vector. The query vectors must have the same
        // width as the training vector.
        Row trainRow = SparkDataProcessor.CREATE_TRAIN_VECTOR.apply(trained.getDataFrame()).first();
        List<Row> queryRows = SparkDataProcessor.CREATE_QUERY_VECTOR.apply(queried.getDataFrame()).collectAsList();
        // REMOVE_NULL drops the query rows with an empty field
        assertEquals(query.stream().filter(row -> !Arrays.asList(row.split(",", -1)).contains("")).collect(Collectors.toList()),
                queryRows.stream().map(row -> row.getString(0)).collect(Collectors.toList()));
        for (Row row : queryRows) {
            assertEquals(((Vector) trainRow.get(1)).size(), ((Vector) row.get(1)).size(), preprocess);
        }
        return new SparkData[] {trained, queried};
    }

    private static List<double[]> features(SparkData data, String idColumn) {
        // After dropping the id column, the row's fields are joined with commas and each is parsed
        // as a double, so every remaining field must be numeric.
        return data.getDataFrame().drop(idColumn).collectAsList().stream()
                .map(row -> Arrays.stream(row.mkString(",").split(",")).mapToDouble(Double::parseDouble).toArray())
                .collect(Collectors.toList());
    }

    @Test
    public void classificationWithCategoricalColumnPredictsLabels() throws Exception {
        // the first feature becomes a category: a with label 1, b with label 0
        List<String> train = TRAIN.stream().map(row -> row.replaceFirst(",[^,]+,", row.contains("-") ? ",b," : ",a,"))
                .collect(Collectors.toList());
        for (boolean asFile : new boolean[] {false, true}) {
            // Column 1 counts the label as column 0, so it names the new category column. The test
            // runs once with lists and once with files.
            SparkData[] data = roundTrip(train, List.of("a,3.0,4.1", "b,-1.0,1.0"), "{\"CATEGORICALCOLUMNS\":[1]}", true, asFile);
            Dataset<Row> trainVectors = SparkDataProcessor.CREATE_TRAIN_VECTOR.apply(data[0].getDataFrame());
            // Spark's logistic regression is fitted on the training vectors and predicts the query
            // vectors.
            Dataset<Row> predictions = new LogisticRegression().fit(trainVectors)
                    .transform(SparkDataProcessor.CREATE_QUERY_VECTOR.apply(data[1].getDataFrame()));

            Map<String, String> labels = SparkDataProcessor.indexBackLabel(data[1], predictions).collectAsList().stream()
                    .collect(Collectors.toMap(row -> row.getString(0), row -> row.getString(1)));
            assertEquals(Map.of("a,3.0,4.1", "1", "b,-1.0,1.0", "0"), labels);
            for (Row row : SparkDataProcessor.indexPredictionProbability(data[1], predictions).collectAsList()) {
                // Field 2 is parsed as a JSON object and looked up by the label in field 1. That
                // value must exceed 0.5 for every query row.
                assertTrue(new JSONObject(row.getString(2)).getDouble(row.getString(1)) > 0.5, row.toString());
            }
        }
    }

    @Test
    public void queryIndexesCategoricalColumnsInTrainingOrder() throws Exception {
        // categorical columns 2 and 12 of 13, indexed a=1, b=0 and x=1, y=0
        List<String> train = List.of("1,1.0,a,1,1,1,1,1,1,1,1,1,y", "0,2.0,b,1,1,1,1,1,1,1,1,1,y", "1,3.0,b,1,1,1,1,1,1,1,1,1,x");
        // substring(2) drops the one-character label and its comma, so each query row is the
        // training row's features.
        List<String> query = train.stream().map(row -> row.substring(2)).collect(Collectors.toList());
        SparkData[] data = roundTrip(train, query, "{\"CATEGORICALCOLUMNS\":[2,12]}", true, false);
        List<double[]> queried = features(data[1], "queryValue");
        List<double[]> trained = features(data[0], "label");
        // Each query row must come out with exactly the features of its training row, which holds
        // only if the categories are indexed the same way at query.
        for (int i = 0; i < train.size(); i++) {
            assertArrayEquals(trained.get(i), queried.get(i), train.get(i));
        }
    }

    @Test
    public void preprocessStagesApplyAtTrainingAndQuery() throws Exception {
        // Sixty rows: ten copies of the six training rows, so sampling has enough rows to keep
        // some and drop others.
        List<String> manyRows = Collections.nCopies(10, TRAIN).stream().flatMap(List::stream).collect(Collectors.toList());
        for (boolean asFile : new boolean[] {false, true}) {
            // a training row with its empty field last, a query row with an empty field
            List<String> withNull = new ArrayList<>(TRAIN);
            // The field after the last comma is empty, so REMOVE_NULL must drop this row and leave
            // six.
            withNull.add("0,1.0,-4.0,");
            for (boolean classification : new boolean[] {false, true}) {
                SparkData[] nullDropped = roundTrip(withNull, List.of("2.0,3.0,4.1", "0.5,,1.0"), "{\"PREPROCESSLIST\":[\"REMOVE_NULL\"]}",
                        classification, asFile);
                List<Row> rows = nullDropped[0].getDataFrame().collectAsList();
                assertEquals(TRAIN.size(), rows.size());
                // For classification, the label column holds an index, and IndexToString "-1"
                // lists the original labels in index order. For regression the label value is
                // itself 0 or 1. Either way, a label of "1" must go with a positive second
                // feature.
                String[] labels = classification
                        ? nullDropped[0].getPreprocessJson().getJSONObject("IndexToString").getString("-1").split(",") : new String[] {"0", "1"};
                for (Row row : rows) {
                    assertEquals(labels[(int) row.getDouble(0)].equals("1"), row.getDouble(2) > 0, row.toString());
                }
            }

            SparkData[] positive = roundTrip(TRAIN, QUERY, "{\"PREPROCESSLIST\":[\"REPLACE_NEG_WITH_POS\"]}", false, asFile);
            // After REPLACE_NEG_WITH_POS no training feature is negative. The second query row's
            // second feature goes from -1.0 to 1.0.
            assertTrue(features(positive[0], "label").stream().flatMapToDouble(Arrays::stream).allMatch(value -> value >= 0));
            assertEquals(1.0, features(positive[1], "queryValue").get(1)[1]);

            SparkData[] pca = roundTrip(TRAIN, QUERY, "{\"PREPROCESSLIST\":[\"PCA\"],\"pcCount\":2}", true, asFile);
            // With pcCount 2, both the training frame and the query frame end up with three
            // columns.
            assertEquals(3, pca[0].getDataFrame().columns().length);
            assertEquals(3, pca[1].getDataFrame().columns().length);

            SparkData[] correlation = roundTrip(TRAIN, QUERY,
                    "{\"PREPROCESSLIST\":[\"CORRELATION\"],\"threshold\":0.95,\"correlationType\":\"pearson\"}", false, asFile);
            // At threshold 0.95 feature column "0" is recorded as dropped. The second query row
            // "0.5,-1.0,1.0" then starts with -1.0.
            assertEquals("0", correlation[0].getPreprocessJson().getJSONObject("CORRELATION").getString("columnDropped"));
            assertEquals(-1.0, features(correlation[1], "queryValue").get(1)[0]);
            SparkData[] uncorrelated = roundTrip(TRAIN, QUERY,
                    "{\"PREPROCESSLIST\":[\"CORRELATION\"],\"threshold\":1.0,\"correlationType\":\"pearson\"}", false, asFile);
            // At threshold 1.0 no column is dropped: the label plus three features make four
            // columns.
            assertEquals(4, uncorrelated[0].getDataFrame().columns().length);

            SparkData[] sampled = roundTrip(manyRows, QUERY, "{\"PREPROCESSLIST\":[\"STRATIFIED_SAMPLING\"],\"fraction\":0.5}", false, asFile);
            List<Row> rows = sampled[0].getDataFrame().collectAsList();
            // At fraction 0.5, some but not all of the 60 rows are kept. Each kept row still pairs
            // label 1.0 with a positive second feature. The query keeps both of its rows, so
            // sampling is not applied at query time.
            assertTrue(rows.size() > 0 && rows.size() < manyRows.size(), "sampled rows: " + rows.size());
            for (Row row : rows) {
                assertEquals(row.getDouble(0) == 1.0, row.getDouble(2) > 0, row.toString());
            }
            assertEquals(2, sampled[1].getDataFrame().count());
        }
    }

    @Test
    public void rowsKeepEveryFieldWhateverTheDelimiterAndSource() throws Exception {
        // Splitting on "|" keeps empty trailing fields: "1|2.5|" gives three fields, the last one
        // "".
        SparkData piped = new SparkData(List.of("1|2.5|", "0|3.5|x"), false, "|");
        assertEquals(3, piped.getColCount());
        assertEquals(List.of(RowFactory.create("1", "2.5", ""), RowFactory.create("0", "3.5", "x")),
                piped.createDataFrame().getDataFrame().collectAsList());
        // With a comma, "d,," gives "d" followed by two empty fields.
        assertEquals(List.of(RowFactory.create("a", "b", "c"), RowFactory.create("d", "", "")), SparkDataProcessor
                .createDataFrame(SparkUtils.getSparkContext().parallelize(List.of("a,b,c", "d,,")), ",").collectAsList());

        // the query list as a JSON array, as the class documents it
        SparkData query = new SparkData(new JSONObject().put("method", "QUERY").put("queryList", new JSONArray(QUERY)));
        assertEquals(QUERY, query.getInputList());

        // the header line of a file is no data row
        Path file = Files.write(Files.createTempFile(dir, "text", ".txt"), List.of("words", "the cat sat", "a dog ran"));
        // With the second argument true, the first line "words" is skipped. Each remaining line
        // has no comma, so it stays a single field.
        assertEquals(List.of(RowFactory.create("the cat sat"), RowFactory.create("a dog ran")),
                new SparkData(file.toString(), true, ",").createDataset().getDataFrame().collectAsList());

        // sampling by a text label keeps every row at fraction 1
        Dataset<Row> labelled = SparkDataProcessor.createDataFrame(new ArrayList<>(List.of("a,1", "b,2", "a,3")), ",", false);
        // C0 is the first column, holding the text labels. At fraction 1.0 all three rows are
        // kept.
        assertEquals(3, StratifiedSampling.getSample(labelled, "C0", 1.0).count());
    }

    @Test
    public void accuracyAndTextFeatures() throws Exception {
        Dataset<Row> predictions = SparkUtils.getSparkSession().createDataFrame(
                List.of(RowFactory.create(1.0, 1.0), RowFactory.create(0.0, 1.0), RowFactory.create(1.0, 1.0), RowFactory.create(2.0, 4.0)),
                SparkDataProcessor.getDoubleSchema(2)).toDF("label", "prediction");
        // Rows are (label, prediction). Two of four match, so accuracy is 0.5. The errors 0, 1, 0
        // and 2 square to a sum of 5, giving an RMSE of sqrt(5 / 4).
        assertEquals(0.5, SparkDataProcessor.classificationAccuracy(predictions));
        assertEquals(Math.sqrt(5.0 / 4), SparkDataProcessor.regressionAccuracy(predictions), 1e-9);

        Dataset<Row> texts = SparkUtils.getSparkSession().createDataFrame(
                List.of(RowFactory.create(List.of("the", "cat", "sat")), RowFactory.create(List.of("a", "dog", "ran", "home"))),
                new StructType().add("lemma", DataTypes.createArrayType(DataTypes.StringType)));
        // Stop words "the" and "A" remove "a" as well, so case does not matter. Field 1 holds the
        // remaining words, field 2 their bigrams, and field 3 a 64-slot term-frequency vector. The
        // two bigrams of row 1 sum to 2.0.
        List<Row> rows = SparkDataProcessor.hashingTF(SparkDataProcessor.ngram(SparkDataProcessor.removeStopWords(texts, List.of("the", "A")), 2), 64)
                .collectAsList();
        assertEquals(List.of("cat", "sat"), rows.get(0).getList(1));
        assertEquals(List.of("dog ran", "ran home"), rows.get(1).getList(2));
        assertEquals(2.0, Arrays.stream(((Vector) rows.get(1).get(3)).toArray()).sum());

        SparkData sentences = new SparkData(List.of("the cat sat"), false, " ").createDataset();
        // Splitting on " " gives the sentence's words as field 1 of the parsed data.
        sentences.transform(SparkDataProcessor.CREATE_FEATURES_ARRAY);
        assertEquals(List.of("the", "cat", "sat"), sentences.getParsedData().first().getList(1));
    }
}
