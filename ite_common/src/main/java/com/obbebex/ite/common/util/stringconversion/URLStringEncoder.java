package com.obbebex.ite.common.util.stringconversion;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes any text into a string that is safe as a file name (application/x-www-form-urlencoded,
 * UTF-8), and back.
 */
public final class URLStringEncoder {

    private URLStringEncoder() {
    }

    public static String encode(final String string) {
        // All but letters, digits and ". - * _" become percent-encoded UTF-8 bytes; spaces become
        // "+".
        return URLEncoder.encode(string, StandardCharsets.UTF_8);
    }

    public static String decode(final String string) {
        // Decoding turns "+" into a space, and a malformed "%" escape throws
        // IllegalArgumentException.
        return URLDecoder.decode(string, StandardCharsets.UTF_8);
    }
}
