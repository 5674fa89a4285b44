package com.obbebex.helper.commons.helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;

/**
 * Helpers for report files: time-stamped names, moving, removing and opening them.
 */
public final class FileHelper {

    /**
     * DateTimeFormatter is immutable, so one shared instance serves all threads, e.g.
     * "20240305_140709".
     */
    private static final DateTimeFormatter TIME_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private FileHelper() {
    }

    /** @return the current UTC time as "yyyyMMdd_HHmmss" */
    public static String generateTimeStamp() {
        // UTC and local stamps differ by the zone offset, so names made by the two methods do not
        // sort together.
        return LocalDateTime.now(ZoneOffset.UTC).format(TIME_STAMP);
    }

    /** @return the current local time as "yyyyMMdd_HHmmss" */
    public static String generateTimeStampLocalTime() {
        return LocalDateTime.now().format(TIME_STAMP);
    }

    /** @return the text after the last '.' of the name, or "" if it has none */
    public static String findExtension(final String fileName) {
        final int dot = fileName.lastIndexOf('.');
        // Only the last dot counts, so "a.tar.gz" gives "gz". A trailing dot gives "", and a dot
        // in a folder name also counts.
        return (dot < 0) ? "" : fileName.substring(dot + 1);
    }

    /**
     * Moves a file into a folder under a new name, replacing a file of that name.
     * 
     * @return the absolute path of the moved file
     */
    public static String moveTo(final String file, final String folder, final String name) throws IOException {
        final File target = new File(folder, name);
        // Replaces an existing target. Across file systems Files.move may copy and then delete.
        Files.move(new File(file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target.getAbsolutePath();
    }

    /**
     * Deletes the file if it exists; null is ignored.
     */
    public static void removeFile(final String file) {
        if (file != null) {
            // Whether the file was actually deleted is not reported to the caller.
            new File(file).delete();
        }
    }

    /**
     * Opens the file with the program the desktop associates with it.
     * 
     * @param shell the shell the request comes from
     * @param name the name the file is known by, for messages
     * @throws FileNotFoundException if the file does not exist
     * @throws IOException if no program could be started for it
     */
    public static void openFile(final Shell shell, final String name, final File file)
        throws FileNotFoundException, IOException {
        if (!file.isFile()) {
            throw new FileNotFoundException(String.format("File '%s' not found: %s", name, file.getAbsolutePath()));
        }
        // A one-element array lets the lambda, which may run on the UI thread, hand back its
        // result.
        final boolean[] launched = new boolean[1];
        final Runnable launch = () -> launched[0] = Program.launch(file.getAbsolutePath());
        // syncExec runs the launch on the display thread and blocks until it is done. Without a
        // live shell it runs on the calling thread.
        if (shell != null && !shell.isDisposed()) {
            shell.getDisplay().syncExec(launch);
        } else {
            launch.run();
        }
        if (!launched[0]) {
            throw new IOException(String.format("No program to open '%s'", name));
        }
    }
}
