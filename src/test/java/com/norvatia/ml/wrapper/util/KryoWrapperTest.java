/*
 * Checks that KryoWrapper, after init registers ArrayList and TimeSeriesData, round-trips a
 * TimeSeriesData. The round trip goes through a byte array, a file in a nested folder, and a bare
 * file name in the working folder. Both the list and the separately set trainListSize must
 * survive.
 */
package com.norvatia.ml.wrapper.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvatia.ml.wrapper.api.data.TimeSeriesData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KryoWrapperTest {

    @Test
    public void registeredObjectGoesToBytesAndFileAndBack(@TempDir Path dir) throws Exception {
        // Each property maps a class name to that class's registration value. The JSONArray given
        // to init lists the same two classes.
        Properties registration = new Properties();
        registration.setProperty("java.util.ArrayList", "10,DEFAULT");
        registration.setProperty(TimeSeriesData.class.getName(), "11,VERSION_FIELD");
        KryoWrapper.init(new JSONArray().put("java.util.ArrayList").put(TimeSeriesData.class.getName()), registration);

        TimeSeriesData data = new TimeSeriesData(new ArrayList<>(Arrays.asList("1,2.5", "2,3.5")));
        // trainListSize is set apart from the constructor, so checking it after the round trip
        // shows this field is written, not only the list.
        data.setTrainListSize(2);

        TimeSeriesData fromBytes = KryoWrapper.bytesToObject(KryoWrapper.objectToBytes(data), TimeSeriesData.class);
        assertEquals(data.getList(), fromBytes.getList());
        assertEquals(2, fromBytes.getTrainListSize());

        // The "sub" folder does not exist in the temporary directory, so objectToFile has to
        // create parent folders. The path carries no extension.
        String path = dir.resolve("sub/series").toString();
        KryoWrapper.objectToFile(path, data);
        assertEquals(data.getList(), KryoWrapper.fileToObject(path, TimeSeriesData.class).getList());

        // a plain file name is saved in the working folder
        try {
            // The cleanup deletes series.kryo.sz for the plain name series. The finally block
            // removes that file from the working folder even when the assertion fails.
            KryoWrapper.objectToFile("series", data);
            assertEquals(data.getList(), KryoWrapper.fileToObject("series", TimeSeriesData.class).getList());
        } finally {
            Files.deleteIfExists(Paths.get("series.kryo.sz"));
        }
    }
}
