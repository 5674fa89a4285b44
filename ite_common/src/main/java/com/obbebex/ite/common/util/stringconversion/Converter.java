package com.obbebex.ite.common.util.stringconversion;

/**
 * Turns values of one type into strings and back, e.g. to store them as preference values.
 */
public interface Converter<T> {

    String toString(T value);

    /**
     * Reads back a string made by toString.
     */
    T fromString(String string);
}
