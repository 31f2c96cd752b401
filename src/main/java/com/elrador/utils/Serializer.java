package com.elrador.utils;

/**
 * Turns lists, maps and plain values into a string for the database or a Parcel, and back.
 * The format is JSON, so whole numbers come back as Long and decimals as Double.
 */
public class Serializer {

    public static String serialize(Object value) {
        return new JSONWriter().write(value);
    }

    /**
     * @return the value, or null for null text
     */
    public static Object deserialize(String text) {
        return new JSONReader().read(text);
    }
}
