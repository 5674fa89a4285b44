/*
 * Converts strings by returning them unchanged in both directions, null included; since the
 * constructor is private, one shared instance serves all callers.
 */
package com.obbebex.ite.common.util.stringconversion;

/**
 * The converter for values that already are strings.
 */
public final class StringConverter implements Converter<String> {

    private static final StringConverter INSTANCE = new StringConverter();

    private StringConverter() {
    }

    public static StringConverter getInstance() {
        return INSTANCE;
    }

    @Override
    public String toString(final String value) {
        return value;
    }

    @Override
    public String fromString(final String string) {
        return string;
    }
}
