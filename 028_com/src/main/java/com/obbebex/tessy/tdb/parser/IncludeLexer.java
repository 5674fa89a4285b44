package com.obbebex.tessy.tdb.parser;

import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.TestObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the files included by the source files of a test object's module: every
 * {@code #include "name"} or {@code #include <name>} line, in source order, each name once.
 */
public class IncludeLexer {

    /**
     * Group 1 is the name between the delimiters; MULTILINE lets ^ match at each line start, so
     * only a directive that opens its line is taken.
     */
    private static final Pattern INCLUDE = Pattern.compile("^\\s*#\\s*include\\s*[\"<]([^\">]+)[\">]", Pattern.MULTILINE);

    private final List<String> fIncludes = new ArrayList<String>();

    public IncludeLexer(TestObject testobject) {
        for (SourceFile source : testobject.getModule().getSourceFiles()) {
            File file = new File(source.getFile());
            // A source file that is missing or not a plain file is skipped without error.
            if (!file.isFile()) {
                continue;
            }
            try {
                // ISO-8859-1 maps every byte to one char, so no byte sequence makes the decoding
                // fail.
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                // comments are dropped so an include inside one is not taken
                text = text.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\n]*", "");
                Matcher matcher = INCLUDE.matcher(text);
                while (matcher.find()) {
                    // Keeps source order; a name seen again stays at its first place.
                    if (!fIncludes.contains(matcher.group(1))) {
                        fIncludes.add(matcher.group(1));
                    }
                }
            }
            catch (IOException e) {
                // One unreadable file ends the whole scan, with the IOException as cause of the
                // lexer exception.
                throw new RuntimeException(new IncludeLexerException().initCause(e));
            }
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<String> getIncludes() {
        return fIncludes;
    }
}
