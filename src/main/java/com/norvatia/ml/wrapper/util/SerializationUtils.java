/*
 * Converts Serializable objects to and from Java serialization form, as files, raw byte arrays or
 * Base64 strings. Writing uses ObjectOutputStream directly or commons-lang3. Every read, from a
 * file or from bytes, goes through SecureObjectInputStream. Failures on the file paths are wrapped
 * in MLException, and failures when reading bytes are wrapped in commons-lang3
 * SerializationException.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.security.SecureObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerializationUtils {

    private static final Logger LOGGER = Logger.getLogger(SerializationUtils.class.getName());

    public static Object deserialize(String path) throws MLException {
        LOGGER.log(Level.INFO, "reading object .........:: {0}", path);
        try (FileInputStream fis = new FileInputStream(path); SecureObjectInputStream sois = new SecureObjectInputStream(fis)) {
            return sois.readObject();
        } catch (IOException | ClassNotFoundException exception) {
            throw new MLException("Cannot read model", exception);
        }
    }

    public static void serialize(Object obj, String path) throws MLException {
        // The file is created first; opening it with append set to false then overwrites any
        // existing content.
        FileUtils.createFile(path);

        try (FileOutputStream fileOut = new FileOutputStream(path, false); ObjectOutputStream out = new ObjectOutputStream(fileOut);) {

            out.writeObject(obj);
         
        } catch (IOException exception) {
            throw new MLException("Model Not found", exception);
        }

    }

    public static byte[] getSerializedByteArray(Serializable object) {
        return org.apache.commons.lang3.SerializationUtils.serialize(object);
    }

    public static String serializeToString(Serializable object) {
        byte[] bytes = org.apache.commons.lang3.SerializationUtils.serialize(object);
        // deserializeToObject decodes this Base64 text, so the two methods form a round trip.
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static <T> T deserializeToObject(String serializedObject, Class<T> type) {
        byte[] bytes = Base64.getDecoder().decode(serializedObject);
        // type.cast throws ClassCastException if the stored object is of another type.
        return type.cast(readObjectFromBytes(bytes));
    }

    public static Object getDeserializedObject(byte[] serializedObject) {
        return readObjectFromBytes(serializedObject);
    }

    private static Object readObjectFromBytes(byte[] bytes) {
        // Null is rejected up front with IllegalArgumentException rather than failing inside the
        // stream.
        if (bytes == null) {
            throw new IllegalArgumentException("The byte[] must not be null");
        }
        try (SecureObjectInputStream sois = new SecureObjectInputStream(new ByteArrayInputStream(bytes))) {
            return sois.readObject();
        } catch (IOException | ClassNotFoundException exception) {
            // Checked read errors become the unchecked SerializationException, so the byte and
            // string readers declare no checked exceptions.
            throw new org.apache.commons.lang3.SerializationException(exception);
        }
    }
    
    /**
     * Delegates to the one-argument overload, so it can throw SerializationException even though
     * it declares MLException.
     */
    public static Object getDeserializedObject(Algorithm algorithm,byte[] decodedByteArray) throws MLException {
        return SerializationUtils.getDeserializedObject(decodedByteArray);
    }

    public static byte[] getSerializedByteArray(Algorithm algorithm,Serializable mlObject) throws MLException
    {
        return SerializationUtils.getSerializedByteArray(mlObject);
    }
    
}
