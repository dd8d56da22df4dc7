/*
 * A mutable holder for one registration entry: the class, a serializer kind chosen from the nested
 * enum, and an integer id. Nothing is validated, and id stays 0 until it is set.
 */
package com.norvatia.ml.wrapper.util;

/**
 * Details required for Kryo registration: Class, SerializerType & order of
 * serialization.
 */
public class KryoRegistarDetails {

    public enum SerializerType {
        DEFAULT,
        VERSION_FIELD;
    }

    private Class klass;

    private SerializerType serializerType;

    private int id;

    public Class getKlass() {
        return klass;
    }

    public void setKlass(Class klass) {
        this.klass = klass;
    }

    public SerializerType getSerializerType() {
        return serializerType;
    }

    public void setSerializerType(SerializerType serializerType) {
        this.serializerType = serializerType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
