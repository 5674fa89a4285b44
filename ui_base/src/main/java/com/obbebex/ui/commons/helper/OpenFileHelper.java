package com.obbebex.ui.commons.helper;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.program.Program;

/**
 * Opens a file with the program the desktop associates with it.
 */
public final class OpenFileHelper {

    private OpenFileHelper() {
    }

    /** Must run in the display thread; IOException when no program could open the file. */
    public static void open(File file) throws IOException {
        // Program.launch returns false when no program could be started. That becomes an
        // IOException so callers handle it like other file failures.
        if (!Program.launch(file.getAbsolutePath())) {
            throw new IOException("No program opens " + file.getAbsolutePath());
        }
    }
}
