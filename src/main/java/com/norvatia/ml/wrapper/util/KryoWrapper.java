/*
 * Serializes objects with Kryo and compresses them with Snappy, either to byte arrays or to files,
 * and also makes deep copies. init loads each class name with its registration id and serializer
 * type into a shared static set. Each thread builds its own Kryo instance from that set on first
 * use, with registration required, so every class written or read must be in it. init therefore
 * has to run before any thread first uses these helpers, because a thread's instance never picks
 * up entries added later.
 */
package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.VersionFieldSerializer;
import com.norvatia.ml.wrapper.exception.MLException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.json.JSONArray;
import org.xerial.snappy.Snappy;
import org.xerial.snappy.SnappyInputStream;
import org.xerial.snappy.SnappyOutputStream;

public class KryoWrapper {

    /**
     * Appended to the path passed to objectToFile and fileToObject, so both take the same base
     * path without the suffix.
     */
    private static final String FILE_EXTENSION = ".kryo.sz";

    /**
     * Filled by init and read only when a thread's Kryo instance is created; registration uses
     * explicit ids, so the set's iteration order does not matter.
     */
    private static final Set<KryoRegistarDetails> KRYO_SERIALIZABLES = new HashSet<>();

    /**
     * Each entry must be a class name that is also a key in kryoRegistrationDetails; for example a
     * value of "12,VERSION_FIELD" registers that class with id 12 and a VersionFieldSerializer. A
     * class that cannot be loaded ends the loop with a RuntimeException, and entries added before
     * it stay in the set.
     */
    public static void init(final JSONArray kryoSerializables, Properties kryoRegistrationDetails) throws MLException {
        kryoSerializables.forEach((Object serializable) -> {
            try {
                KryoRegistarDetails kryoRegistarDetails = new KryoRegistarDetails();
                String className = (String) serializable;

                kryoRegistarDetails.setKlass(ClassUtils.getClass(className));

                // property value format: "<registration id>,<serializer type>"
                String[] orderSerializer = kryoRegistrationDetails.getProperty(className).split(",");
                kryoRegistarDetails.setId(Integer.parseInt(orderSerializer[0]));
                kryoRegistarDetails.setSerializerType(KryoRegistarDetails.SerializerType.valueOf(orderSerializer[1]));

                KRYO_SERIALIZABLES.add(kryoRegistarDetails);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        });
    }

    /**
     * One Kryo per thread, because a Kryo instance is not thread-safe; initialValue runs on a
     * thread's first get.
     */
    private static final ThreadLocal<Kryo> KRYOS = new ThreadLocal<Kryo>() {
        @Override
        protected Kryo initialValue() {
            Kryo kryo = new Kryo();
            // With registration required, writing or reading an unregistered class throws instead
            // of writing the class name into the data.
            kryo.setRegistrationRequired(true);
            KRYO_SERIALIZABLES.forEach((registrar) -> {
                Serializer serializer = null;
                switch (registrar.getSerializerType()) {
                    case DEFAULT:
                        serializer = kryo.getDefaultSerializer(registrar.getKlass());
                        break;
                    case VERSION_FIELD:
                        serializer = new VersionFieldSerializer(kryo, registrar.getKlass());
                        break;
                    default:
                        break;
                }
                // The id is written in place of the class, so the same ids must be configured when
                // the data is read back.
                kryo.register(registrar.getKlass(), serializer, registrar.getId());
            });
            return kryo;
        }
    };

    public static byte[] objectToBytes(Object object) throws MLException {
        // The buffer starts at 512 bytes and grows up to 2097152 bytes; a larger serialized object
        // fails with a Kryo buffer overflow.
        Output output = new Output(512, 2097152);
        KRYOS.get().writeObject(output, object);
        try {
            // toBytes copies only the written part of the buffer, and Snappy compresses it as one
            // block; bytesToObject reverses both steps.
            return Snappy.compress(output.toBytes());
        } catch (IOException e) {
            throw new MLException("Error while compressing!!!", e);
        }
    }

    public static <T> T bytesToObject(byte[] bytes, Class<T> type) throws MLException {
        Input in = null;
        try {
            in = new Input(Snappy.uncompress(bytes));
        } catch (IOException e) {
            throw new MLException("Error while uncompressing!!!", e);
        }
        return KRYOS.get().readObject(in, type);
    }

    public static void objectToFile(String filePath, Object object) throws MLException {
        File outputFile = new File(filePath + FILE_EXTENSION);
        try {
            outputFile.getAbsoluteFile().getParentFile().mkdirs();
            outputFile.createNewFile();
            // Closing the Kryo output flushes it through the Snappy stream into the file.
            try (Output out = new Output(new SnappyOutputStream(new FileOutputStream(outputFile)))) {
                KRYOS.get().writeObject(out, object);
            }
        } catch (IOException e) {
            throw new MLException(e.getMessage(), e);
        }
    }

    public static <T> T fileToObject(String filePath, Class<T> type) throws MLException {
        try (FileInputStream file = new FileInputStream(filePath + FILE_EXTENSION);
                Input in = new Input(new SnappyInputStream(file))) {
            return KRYOS.get().readObject(in, type);
        } catch (IOException e) {
            throw new MLException(e.getMessage(), e);
        }
    }

    public static <T> T copyObject(T object) {
        return KRYOS.get().copy(object);
    }

}
