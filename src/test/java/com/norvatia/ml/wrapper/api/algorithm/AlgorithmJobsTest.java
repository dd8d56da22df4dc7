/*
 * Runs the algorithm jobs end to end with the example algorithms: lookup by name or tag, train,
 * query, update, delete, execute, and reloading parameters, all with Storage.STRATUS. The
 * algorithms are registered once before all tests, and the shared lr and params are set at the
 * same time. Each test that needs a model trains its own under a new ModelKey, so the tests do not
 * depend on each other's order. Results are checked in two places: the local files named by
 * MLFiles, and the folder under the system property "stratus.dir", laid out as
 * ZUID/modelId/fileName.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.data.Data;
import com.norvatia.ml.wrapper.api.data.LabelledData;
import com.norvatia.ml.wrapper.api.query.PredictionResult;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.example.Example;
import com.norvatia.ml.wrapper.example.ExampleParameters;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class AlgorithmJobsTest {

    private static final String ZUID = "user1";
    /**
     * Two query rows as a JSON array string. The query test expects the first to be predicted
     * "small" and the second "large".
     */
    private static final String QUERY_ROWS = "[\"1.0,1.5\",\"6.5,7.0\"]";

    private static Algorithm lr;
    private static ExampleParameters params;

    @BeforeAll
    public static void register() throws Exception {
        // Registration must come before the lookups, because lr and "mean" are fetched by name
        // after it.
        Example.register();
        lr = Algorithm.getAlgorithm("lr");
        // A maximum of 20 iterations, which the training test later reads back from property.json.
        params = new ExampleParameters(new JSONObject().put(ExampleParameters.MAX_ITER, 20));
    }

    /**
     * Trains on the resource train.csv under the given key and returns the training result JSON.
     */
    private static JSONObject train(ModelKey modelKey) throws Exception {
        JSONObject trainJson = new JSONObject().put("method", "TRAIN").put("trainFile", Example.getResourcePath("train.csv"));
        return lr.train(new TrainerParameters(Data.getData(lr, trainJson), modelKey), params, Storage.STRATUS);
    }

    private static ModelKey train() throws Exception {
        ModelKey modelKey = new ModelKey(lr, ZUID);
        train(modelKey);
        return modelKey;
    }

    private static Path stored(String modelId, String fileName) {
        // A stored file lies at <stratus.dir>/user1/<modelId>/<fileName>.
        return Paths.get(System.getProperty("stratus.dir"), ZUID, modelId, fileName);
    }

    // model.zip, data.zip and property.json are all in the stand-in's folder, or none is
    private static void assertStored(String modelId, boolean expected) {
        for (String file : new String[] {"model.zip", "data.zip", "property.json"}) {
            // The file name is the failure message, so a failing run shows which of the three
            // files broke the rule.
            assertEquals(expected, Files.exists(stored(modelId, file)), file);
        }
    }

    @Test
    public void registeredAlgorithmsAndToolsAreFoundByTag() throws Exception {
        assertEquals("lr", lr.getName());
        assertTrue(lr.isClassificationAlgo());
        assertTrue(Algorithm.getAlgorithm("mean").isOnTheFlyAlgo());
        assertEquals(ExampleParameters.SETTERS.keySet(), lr.getAlgoParamsNameSet());
        assertThrows(MLException.class, () -> Algorithm.getAlgorithm("unknown"));

        // writeStringAsFile appends, so the earlier config is deleted first. Otherwise a rerun
        // would leave two JSON objects in one file.
        FileUtils.deleteFile(MLFiles.getMLToolsConfDir() + File.separator + "sentiment.json");
        FileUtils.writeStringAsFile("{\"tag\":\"sentiment\",\"algorithm\":{\"name\":\"sentimentanalysis\","
                + "\"onTheFlyAlgo\":\"true\",\"dependencyAlgorithm\":\"lr\"}}", MLFiles.getMLToolsConfDir() + File.separator + "sentiment.json");
        // The tool types are read only after the config file is written, so initialize has to run
        // after the write for "sentiment" to be found.
        MLToolTypes.initialize();
        MLToolTypes tool = MLToolTypes.gettoolType("sentiment");
        assertEquals(MLToolTypes.SENTIMENT_ANALYSIS, tool.getName());
        // The dependency named "lr" resolves to the very instance registered for lr.
        assertSame(lr, tool.getDependencyAlgorithm());
        assertThrows(MLException.class, () -> MLToolTypes.gettoolType("unknown"));
    }

    @Test
    public void trainWritesPropertyAndPersistsToStratus() throws Exception {
        ModelKey modelKey = new ModelKey(lr, ZUID);
        JSONObject result = train(modelKey);

        assertEquals(modelKey.getModelId(), result.getString("modelId"));
        assertTrue(result.has("trainingTime"));
        // property.json in the local model folder records the algorithm name and the parameters
        // used, including the 20 set in register.
        JSONObject property = FileUtils.convertFileToJson(MLFiles.getPropertyPath(modelKey.getModelId()));
        assertEquals("lr", property.getJSONObject("algorithm").getString("name"));
        assertEquals(20, property.getJSONObject("algorithmParameters").getInt(ExampleParameters.MAX_ITER));
        assertStored(modelKey.getModelId(), true);
    }

    @Test
    public void trainPersistsToStratusWhenDataKeepsNoDataFile() throws Exception {
        ModelKey modelKey = new ModelKey(lr, ZUID);
        // The anonymous trainer returns an empty model JSON, so only the persistence path is
        // exercised. The data here is built from in-memory rows instead of a file.
        Trainer trainer = new Trainer() {
            @Override
            protected JSONObject createModel(TrainerParameters trainerParams, AlgorithmParameters algorithmParams) {
                return new JSONObject();
            }
        };
        trainer.train(new TrainerParameters(new LabelledData(List.of("0,1.0,1.5", "1,6.5,7.0"), List.of()), modelKey), params, Storage.STRATUS);
        assertStored(modelKey.getModelId(), true);
    }

    @Test
    public void queryFetchesModelFromStratusAndRefusesOtherAlgorithm() throws Exception {
        ModelKey modelKey = train();
        // Deletes the local model folder. Reverse order visits the deepest paths first, so each
        // folder is already empty when File.delete reaches it. The query below can then succeed
        // only by fetching the model from STRATUS.
        try (Stream<Path> files = Files.walk(Paths.get(MLFiles.getModelFolderPath(modelKey.getModelId())))) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        JSONObject queryJson = new JSONObject().put("method", "QUERY").put("queryList", QUERY_ROWS);
        PredictionResult result = (PredictionResult) lr.query(new QueryParameters(modelKey, Data.getData(lr, queryJson)), params, Storage.STRATUS);
        assertEquals(Map.of("1.0,1.5", "small", "6.5,7.0", "large"), result.getPredictionMap());

        // Same model id under the "mean" algorithm, so lr's query must refuse a key whose
        // algorithm differs, with BAD_REQUEST.
        ModelKey otherKey = new ModelKey(Algorithm.getAlgorithm("mean"), ZUID, modelKey.getModelId());
        MLException e = assertThrows(MLException.class, () -> Query.getQuery(lr)
                .query(new QueryParameters(otherKey, Data.getData(lr, queryJson)), params, Storage.STRATUS));
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());

        // a stored model zip whose entry leads out of the model folder is not unzipped
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(stored(modelKey.getModelId(), "model.zip")))) {
            zip.putNextEntry(new ZipEntry("../outside.txt"));
        }
        assertThrows(MLException.class, () -> lr.query(new QueryParameters(modelKey, Data.getData(lr, queryJson)), params, Storage.STRATUS));
        // The query must fail, and no outside.txt may be left in the model folder.
        assertTrue(Files.notExists(Paths.get(MLFiles.getModelFolderPath(modelKey.getModelId()), "outside.txt")));
    }

    @Test
    public void updateInplaceKeepsIdAndIncrementalCarriesOldData() throws Exception {
        ModelKey modelKey = train();
        // The update rows carry text labels, written as label,feature,feature.
        JSONObject updateJson = new JSONObject().put("method", "UPDATE").put("updateList", "[\"small,0.9,1.0\",\"large,7.0,7.0\"]");

        // INPLACE keeps the model id and extends the model's own data file.
        JSONObject inplace = lr.update(new TrainerParameters(Data.getData(lr, updateJson), modelKey), params, UpdateType.INPLACE, Storage.STRATUS);
        assertTrue(inplace.has("trainingTime"));
        List<String> dataAfterInplace = FileUtils.convertFileToList(MLFiles.getModelDataFilePath(modelKey.getModelId()));
        assertEquals(14, dataAfterInplace.size());

        // INCREMENTAL creates a new model id. Its data file is the old model's data after the
        // in-place update, followed by the two update rows in the order given, and the new model
        // is stored in STRATUS.
        JSONObject incremental = lr.update(new TrainerParameters(Data.getData(lr, updateJson), modelKey), params, UpdateType.INCREMENTAL, Storage.STRATUS);
        String newId = incremental.getString("modelId");
        assertNotEquals(modelKey.getModelId(), newId);
        List<String> expected = new ArrayList<>(dataAfterInplace);
        expected.addAll(List.of("small,0.9,1.0", "large,7.0,7.0"));
        assertEquals(expected, FileUtils.convertFileToList(MLFiles.getModelDataFilePath(newId)));
        assertTrue(Files.exists(stored(newId, "model.zip")));
    }

    @Test
    public void deleteRemovesModelFromStratus() throws Exception {
        ModelKey modelKey = train();
        // Deleting with STRATUS storage removes all three stored files.
        Trainer.getTrainer(lr).delete(modelKey, params, Storage.STRATUS);
        assertStored(modelKey.getModelId(), false);
    }

    @Test
    public void executeRunsTheExecutor() throws Exception {
        Algorithm mean = Algorithm.getAlgorithm("mean");
        Data data = Data.getData(mean, new JSONObject().put("queryList", "[\"1,2,6\"]"));
        // The mean of 1, 2 and 6 is 9 / 3 = 3.0, reported under the input row as its key.
        assertEquals("[{\"1,2,6\":\"3.0\"}]", mean.execute(data, params).toJSON().toString());
    }

    @Test
    public void parametersComeBackFromPropertyAndModelKeyNeedsAlgorithm() throws Exception {
        ModelKey modelKey = train();
        // A key built from a model id and an algorithm but no ZUID gets the ZUID "public".
        ModelKey loadedKey = ModelKey.getModelKey(new JSONObject().put("modelId", modelKey.getModelId()).put("algorithm", lr));
        assertEquals("public", loadedKey.getZUID());
        // Converting the key to JSON and back keeps the same registered algorithm instance.
        assertSame(lr, ModelKey.getModelKey(loadedKey.toJsonObject()).getAlgorithm());
        // The parameters reloaded from the stored property match the ones used for training,
        // compared by their JSON strings.
        ExampleParameters loaded = (ExampleParameters) AlgorithmParameters.newInstance(loadedKey);
        assertEquals(params.toJSON().toString(), loaded.toJSON().toString());

        // The string values "7" and "0.5" go through the SETTERS and come back as the int 7 and
        // the double 0.5.
        loaded.setCustomAlgorithmParamValues(new JSONObject().put("maxIter", "7").put("regParam", "0.5"), ExampleParameters.SETTERS);
        assertEquals(7, loaded.getMaxIter());
        assertEquals(0.5, loaded.getRegParam());

        // A model id without an algorithm cannot form a key.
        assertThrows(MLException.class, () -> ModelKey.getModelKey(new JSONObject().put("modelId", "m1")));
    }
}
