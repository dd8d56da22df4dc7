/*
 * Tests the Java-serialization helpers in two ways. A HashMap holding a double array, an ArrayList
 * and a project enum must round-trip through a file and through a string. A serializable class
 * from commons-lang3 must be refused on reading, with an InvalidClassException as the cause. The
 * string path wraps that cause in SerializationException and the file path in MLException.
 */
package com.norvatia.ml.wrapper.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.InvalidClassException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SerializationUtilsTest {

    @Test
    public void objectsGoToFileAndStringAndBack(@TempDir Path dir) throws Exception {
        // The three values cover a primitive array, a JDK collection and an enum from this
        // project, and all of them must be accepted when read back.
        HashMap<String, Object> model = new HashMap<>();
        model.put("weights", new double[] {0.5, -1.5});
        model.put("labels", new ArrayList<>(Arrays.asList("a", "b")));
        model.put("status", StatusCode.BAD_REQUEST);

        // The "model" folder does not exist yet, so serialize has to create parent folders.
        String path = dir.resolve("model/model.ser").toString();
        SerializationUtils.serialize(model, path);
        HashMap<?, ?> read = (HashMap<?, ?>) SerializationUtils.deserialize(path);
        assertEquals(model.get("labels"), read.get("labels"));
        // double[] does not compare by content, so one element is checked instead of the whole
        // array.
        assertEquals(-1.5, ((double[]) read.get("weights"))[1]);
        // An enum deserializes to the same constant, so assertEquals holds.
        assertEquals(StatusCode.BAD_REQUEST, read.get("status"));

        String text = SerializationUtils.serializeToString(model);
        assertEquals(model.get("labels"), SerializationUtils.deserializeToObject(text, HashMap.class).get("labels"));
    }

    @Test
    public void classOutsideAllowedPackagesIsRefused(@TempDir Path dir) throws Exception {
        // ImmutablePair is Serializable but belongs to org.apache.commons.lang3, a package the
        // reader is expected to reject.
        ImmutablePair<String, String> outside = ImmutablePair.of("a", "b");

        SerializationException fromString = assertThrows(SerializationException.class,
                () -> SerializationUtils.deserializeToObject(SerializationUtils.serializeToString(outside), Object.class));
        assertTrue(fromString.getCause() instanceof InvalidClassException);

        String path = dir.resolve("pair.ser").toString();
        // Writing is not restricted: serialize accepts the pair, and only reading it back fails.
        SerializationUtils.serialize(outside, path);
        // The file path wraps the same cause in MLException, not in SerializationException.
        MLException fromFile = assertThrows(MLException.class, () -> SerializationUtils.deserialize(path));
        assertTrue(fromFile.getCause() instanceof InvalidClassException);
    }
}
