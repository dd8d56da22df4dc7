/*
 * Checks how each data class reads a request JSON object made of a "method" and one input key such
 * as trainList, queryList or updateList. Input that cannot be used must fail with BAD_REQUEST,
 * either at construction or at checkBasics. It also checks how data is written into, or read back
 * from, a model folder named by MLFiles. Models are created with new ModelKey(null) wherever only
 * a folder is needed.
 */
package com.norvatia.ml.wrapper.api.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DataTest {

    /**
     * Builds {"method": method, key: value}, with the value kept as the given string.
     */
    private static JSONObject request(String method, String key, String value) {
        return new JSONObject().put("method", method).put(key, value);
    }

    /**
     * The call must throw, and the exception's status must be BAD_REQUEST. The Executable type is
     * written out in full because it is not imported.
     */
    private static void assertBadRequest(org.junit.jupiter.api.function.Executable call) {
        MLException e = assertThrows(MLException.class, call);
        assertEquals(StatusCode.BAD_REQUEST, e.getStatusCode());
    }

    @Test
    public void labelledDataSplitsTrainRowsAndReadsQueryRows() throws Exception {
        LabelledData train = new LabelledData(request("TRAIN", "trainList", "[\"1,2,3\",\"0,4.5,6\"]"));
        // The first field of a training row is the target and the rest are features. For example,
        // "1,2,3" gives target 1.0 and features [2.0, 3.0].
        assertEquals(Arrays.asList(1.0, 0.0), train.getTarget());
        assertEquals(Arrays.asList(Arrays.asList(2.0, 3.0), Arrays.asList(4.5, 6.0)), train.getFeatures());

        LabelledData query = new LabelledData(request("QUERY", "queryList", "[\"2,3\",\"9,9\"]"));
        assertEquals(Arrays.asList(Arrays.asList(2.0, 3.0), Arrays.asList(9.0, 9.0)), query.getQueryPoints());
        // A query list with no rows is refused.
        assertBadRequest(() -> new LabelledData(request("QUERY", "queryList", "[]")));

        // The second row has one feature where the first has two, so the rows are refused.
        assertBadRequest(() -> new LabelledData(request("TRAIN", "trainList", "[\"1,2,3\",\"0,4\"]")));
    }

    @Test
    public void timeSeriesDataReadsRequestsAndAppendsParentRows() throws Exception {
        ModelKey parent = new ModelKey(null);
        // The parent model stores the rows 1,10 and 2,20. The update then places them before its
        // own row, giving three rows in order.
        new TimeSeriesData(request("TRAIN", "trainList", "[\"1,10\",\"2,20\"]")).persistInModelFolder(parent);
        TimeSeriesData update = new TimeSeriesData(request("UPDATE", "updateList", "[\"3,30\"]"));
        update.appendParentData(parent);
        assertEquals(Arrays.asList("1,10", "2,20", "3,30"), update.getList());

        // Each String[] holds a time, parsed as a long, and a value, parsed as a double. "20.5"
        // becomes 20.5.
        update.univariateExtraction(Arrays.asList(new String[] {"1", "10"}, new String[] {"2", "20.5"}), 2);
        assertEquals(Arrays.asList(1L, 2L), update.getTime());
        assertEquals(Arrays.asList(10.0, 20.5), update.getDoubleList());
        // With the same second argument 2, a row of three fields is refused, and so is a list with
        // a single row.
        assertBadRequest(() -> update.univariateExtraction(Arrays.asList(new String[] {"1", "10", "5"}, new String[] {"2", "20"}), 2));
        assertBadRequest(() -> update.univariateExtraction(Arrays.<String[]>asList(new String[] {"1", "10"}), 2));

        // The queryJSON key yields a JSON query instead of a list.
        TimeSeriesData query = new TimeSeriesData(request("QUERY", "queryJSON", "{\"horizon\":3}"));
        assertTrue(query.isQueryJSON());
        assertEquals(3, query.getQueryJSON().getInt("horizon"));
    }

    @Test
    public void formatFlexibleAndMarkovChainDataNeedData() throws Exception {
        // Space-separated rows are kept whole, one string per row.
        FormatFlexibleData update = new FormatFlexibleData(request("UPDATE", "updateList", "[\"a b\",\"c d\"]"));
        assertEquals(Arrays.asList("a b", "c d"), update.getList());
        update.checkBasics();
        // Construction succeeds without updateList, and the refusal comes only from checkBasics.
        assertBadRequest(() -> new FormatFlexibleData(request("UPDATE", "other", "x")).checkBasics());

        MarkovChainData chain = new MarkovChainData(request("UPDATE", "updateList", "[\"a b\"]"));
        chain.checkBasics();
        // The same rule holds for a Markov chain TRAIN request that has no training list.
        assertBadRequest(() -> new MarkovChainData(request("TRAIN", "other", "x")).checkBasics());
    }

    @Test
    public void emaDataReadsQueryValuesAndUsers() throws Exception {
        // queryValue is parsed into a double array, and usersList is read as a separate list of
        // names.
        EMAData query = new EMAData(request("QUERY", "queryValue", "[1, 2.5]").put("usersList", "[\"u1\",\"u2\"]"));
        assertArrayEquals(new double[] {1, 2.5}, query.getDataPoints());
        assertEquals(Arrays.asList("u1", "u2"), query.getUsers());
    }

    @Test
    public void episodeDataIsPersistedInModelFolder() throws Exception {
        ModelKey modelKey = new ModelKey(null);
        // The trainEpisode string is written exactly as given as the model's data file.
        new EpisodeData(request("TRAIN", "trainEpisode", "s1 a1 r1")).persistInModelFolder(modelKey);
        assertEquals("s1 a1 r1", FileUtils.convertFileToString(MLFiles.getModelDataFilePath(modelKey.getModelId())));
    }

    @Test
    public void simpleQueryAndTextData(@TempDir Path dir) throws Exception {
        assertEquals(Arrays.asList("hi", "there"), new SimpleQueryData(request("QUERY", "queryList", "[\"hi\",\"there\"]")).getList());
        assertEquals(Arrays.asList("hi", "there"), new SimpleTextData(request("QUERY", "queryList", "[\"hi\",\"there\"]")).getQueryList());
        // A single queryValue is trimmed and becomes a one-element list: " hi " gives ["hi"]. An
        // empty value throws an MLException, whose status is not checked here.
        assertEquals(List.of("hi"), new SimpleTextData(request("QUERY", "queryValue", " hi ")).getQueryList());
        assertThrows(MLException.class, () -> new SimpleTextData(request("QUERY", "queryValue", "")));

        Path trainFile = Files.writeString(dir.resolve("in.txt"), "some text");
        // The training file is copied into the model folder under trainFileName, and
        // getInputFilePath then points at the copy, not at the original.
        SimpleTextData train = new SimpleTextData(request("TRAIN", "trainFile", trainFile.toString()).put("trainFileName", "corpus.txt"));
        ModelKey modelKey = new ModelKey(null);
        train.persistInModelFolder(modelKey);
        String copied = MLFiles.getModelFolderPath(modelKey.getModelId()) + File.separator + "corpus.txt";
        assertEquals(copied, train.getInputFilePath());
        assertEquals("some text", FileUtils.convertFileToString(copied));

        // a file name leading out of the model folder is refused
        String outsideName = "../" + modelKey.getModelId() + ".txt";
        SimpleTextData outside = new SimpleTextData(request("TRAIN", "trainFile", trainFile.toString()).put("trainFileName", outsideName));
        assertBadRequest(() -> outside.persistInModelFolder(modelKey));
        assertFalse(new File(MLFiles.getModelFolderPath(modelKey.getModelId()), outsideName).exists());
    }

    @Test
    public void binaryDataOpensQueryFile(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("scan.pdf"), new byte[] {1, 2, 3});
        BinaryQueryData query = new BinaryQueryData(request("QUERY", "queryFile", file.toString()).put("queryFileContentType", "application/pdf"));
        assertEquals("application/pdf", query.getContentType());
        assertArrayEquals(new byte[] {1, 2, 3}, query.getInputStream().readAllBytes());
        // Given only the path, the content type of scan.pdf still comes out as "application/pdf".
        assertEquals("application/pdf", new BinaryQueryData(file.toString()).getContentType());
        // The optional variant opens the query file without a content type in the request.
        assertArrayEquals(new byte[] {1, 2, 3}, new BinaryOptionalQueryData(request("QUERY", "queryFile", file.toString())).getInputStream().readAllBytes());

        String missing = dir.resolve("missing.pdf").toString();
        // A query file that does not exist is refused with BAD_REQUEST already at construction.
        assertBadRequest(() -> new BinaryQueryData(request("QUERY", "queryFile", missing).put("queryFileContentType", "x")));
        assertBadRequest(() -> new BinaryOptionalQueryData(request("QUERY", "queryFile", missing)));
    }
}
