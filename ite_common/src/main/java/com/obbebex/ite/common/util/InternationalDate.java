package com.obbebex.ite.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The current local date and time in the ISO 8601 forms.
 */
public final class InternationalDate {

    /**
     * No zone or offset is written, so the values are local time and mean different instants in
     * different zones.
     */
    private static final DateTimeFormatter EXTENDED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * The basic form has no ':', which file names on Windows cannot contain.
     */
    private static final DateTimeFormatter BASIC = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");

    private InternationalDate() {
    }

    /** @return e.g. "2024-03-05T14:07:09" */
    public static String extendedDateTime() {
        return LocalDateTime.now().format(EXTENDED);
    }

    /** @return e.g. "20240305T140709", usable in file names */
    public static String basicDateTime() {
        return LocalDateTime.now().format(BASIC);
    }
}
