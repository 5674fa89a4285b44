package com.obbebex.ite.common.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers. Paths are given as String or File; they are compared in canonical form, so
 * "a/../b" and "b" are the same path.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * Writes text to the file in UTF-8, replacing what it held.
     */
    public static void setContents(final File file, final String contents) throws IOException {
        // Creates the file if it is missing and truncates it if it exists. The parent folder must
        // already exist.
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param a a path (String or File), may be null
     * @param b a path (String or File), may be null
     * @return true if both are null or both name the same location
     */
    public static boolean equals(final Object a, final Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return canonical(a).equals(canonical(b));
    }

    /**
     * @return true if path lies below parent (not parent itself); false if either is null
     */
    public static boolean contains(final String parent, final String path) {
        if (parent == null || path == null) {
            return false;
        }
        final String parentPath = canonical(parent);
        final String childPath = canonical(path);
        // The trailing separator stops "/a/bc" counting as inside "/a/b". A root path already ends
        // with one.
        final String prefix = parentPath.endsWith(File.separator) ? parentPath : parentPath + File.separator;
        // Equal length means path is the parent itself, which is excluded.
        return childPath.startsWith(prefix) && childPath.length() > prefix.length();
    }

    private static String canonical(final Object path) {
        final File file = (path instanceof File) ? (File) path : new File(path.toString());
        try {
            // Canonical form resolves ".." and symbolic links, so two links to one file compare
            // equal.
            return file.getCanonicalPath();
        } catch (final IOException e) {
            // Falls back to the absolute path, which leaves ".." unresolved.
            return file.getAbsolutePath();
        }
    }
}
