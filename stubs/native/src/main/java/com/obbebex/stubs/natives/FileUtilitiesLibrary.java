/*
 * Stand-in for the vendor's Windows DLL that 012_library's FileUtilities binds through JNA
 * (FileUtilitiesDLL): folders from StandInPaths, settings from NativeSettings, processes from
 * Processes, file operations and compiler option parsing in Java. There is no licence server
 * here: the licence calls answer "no licence" (no server, port 0, no host id).
 */
package com.obbebex.stubs.natives;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

public class FileUtilitiesLibrary {

    /** Windows error codes the callers may report. */
    private static final int ERROR_FILE_NOT_FOUND = 2;
    private static final int ERROR_ACCESS_DENIED = 5;
    private static final int ERROR_ALREADY_EXISTS = 183;

    private static FileLock applicationLock;

    public String LIB_GetDocumentPath() {
        return StandInPaths.documents();
    }

    public String LIB_GetTessyInstallPath() {
        return StandInPaths.install();
    }

    public String LIB_GetSysPath() {
        return StandInPaths.sys();
    }

    public String LIB_GetTestAreaPath() {
        return StandInPaths.testArea();
    }

    public String LIB_GetAppDataPath() {
        return StandInPaths.appData();
    }

    /** "dir/name.ext" gives "name". */
    public String LIB_BaseName(final String filename) {
        final String name = new File(filename).getName();
        final int dot = name.lastIndexOf('.');
        return (dot <= 0) ? name : name.substring(0, dot);
    }

    /** The path with '/' between its names. */
    public String LIB_PosixName(final String filename) {
        return filename.replace('\\', '/');
    }

    /** "dir/name.ext" gives ".ext"; "" without one. */
    public String LIB_ExtensionName(final String filename) {
        final String name = new File(filename).getName();
        final int dot = name.lastIndexOf('.');
        return (dot <= 0) ? "" : name.substring(dot);
    }

    /** There are no short (8.3) names here, so the path stays; isReverse 1 turns '\' into '/'. */
    public String LIB_ShortPathEx(final String filename, final int isReverse) {
        return (isReverse != 0) ? filename.replace('\\', '/') : filename;
    }

    public String LIB_LongPathEx(final String filename, final int isReverse) {
        return LIB_ShortPathEx(filename, isReverse);
    }

    public int LIB_Execute(final String commandline) {
        return Processes.execute(commandline);
    }

    public int LIB_DetachedEx(final String commandline) {
        return Processes.detached(commandline);
    }

    /** Writes the trace to stderr and sends it to the program's message server, which shows it in its console. */
    public int LIB_TraceString(final String msg) {
        System.err.print(msg);
        System.err.flush();
        final int port = Preferences.userRoot().node("Obbebex/" + System.getProperty("wsIdentifier", "tessy") + "/MessageServer").getInt("Port", 0);
        if (port != 0) {
            try (DatagramSocket socket = new DatagramSocket()) {
                final byte[] data = msg.getBytes();
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            } catch (IOException e) {
                // no message server: stderr only
            }
        }
        return msg.length();
    }

    public int LIB_TerminateAll() {
        return Processes.terminateAll();
    }

    public int LIB_WaitForProcess(final int pd, final int timeout) {
        return Processes.waitFor(pd, timeout);
    }

    public int LIB_GetProcessExitCode(final int pd) {
        return Processes.exitCode(pd);
    }

    /**
     * Locks application.lock in the application data folder for the life of the process.
     * 
     * @return 0 when this process holds the lock, ERROR_ALREADY_EXISTS while another one does
     */
    public synchronized int LIB_CreateApplicationMutex() {
        if (applicationLock != null) {
            return 0;
        }
        final File file = new File(StandInPaths.appData(), "application.lock");
        file.getParentFile().mkdirs();
        try {
            @SuppressWarnings("resource") // kept open: the lock lasts as long as the process
            final FileLock lock = new RandomAccessFile(file, "rw").getChannel().tryLock();
            if (lock == null) {
                return ERROR_ALREADY_EXISTS;
            }
            applicationLock = lock;
            return 0;
        } catch (OverlappingFileLockException e) {
            return ERROR_ALREADY_EXISTS;
        } catch (IOException e) {
            return ERROR_ACCESS_DENIED;
        }
    }

    /** @return the INI file registered for a configuration XML file, "" if none is */
    public String LIB_GetConfigurationFile(final String filename) {
        return NativeSettings.get(1, "Configurations", filename, "");
    }

    /**
     * Makes the user's configuration folder (application data/config) and copies into it the
     * configuration files of the system folder (sys/config) that it does not hold yet.
     */
    public void LIB_CheckConfiguration() {
        final File userConfig = new File(StandInPaths.appData(), "config");
        userConfig.mkdirs();
        final File[] systemFiles = new File(StandInPaths.sys(), "config").listFiles();
        if (systemFiles != null) {
            for (final File file : systemFiles) {
                final File target = new File(userConfig, file.getName());
                if (file.isFile() && !target.exists()) {
                    try {
                        Files.copy(file.toPath(), target.toPath());
                    } catch (IOException e) {
                        LIB_TraceString(String.format("Failed to copy `%s`; %s\n", file, e.getMessage()));
                    }
                }
            }
        }
    }

    /** The version: property com.obbebex.library.version, default "3.1". */
    public String LIB_GetInstalledVersion() {
        return System.getProperty("com.obbebex.library.version", "3.1");
    }

    /**
     * Deletes a file, or the files matching a name with '*' and '?' in its folder.
     * 
     * @return 0 on success, else a Windows error code
     */
    public int LIB_RemoveFiles(final String filename) {
        final File file = new File(filename);
        final File folder = file.getAbsoluteFile().getParentFile();
        if (file.getName().indexOf('*') < 0 && file.getName().indexOf('?') < 0) {
            if (!file.isFile()) {
                return ERROR_FILE_NOT_FOUND;
            }
            return file.delete() ? 0 : ERROR_ACCESS_DENIED;
        }
        int result = 0;
        try (DirectoryStream<Path> matches = Files.newDirectoryStream(folder.toPath(), file.getName())) {
            for (final Path match : matches) {
                if (Files.isRegularFile(match) && !match.toFile().delete()) {
                    result = ERROR_ACCESS_DENIED;
                }
            }
        } catch (IOException e) {
            return ERROR_FILE_NOT_FOUND;
        }
        return result;
    }

    public String LIB_GetSettingsString(final int scope, final String section, final String key,
        final String default_value) {
        return NativeSettings.get(scope, section, key, default_value);
    }

    /** @return 0 when stored */
    public int LIB_SetSettingsString(final int scope, final String section, final String key, final String value) {
        return NativeSettings.set(scope, section, key, value);
    }

    /**
     * Builds compiler options: the command options, then a -D for each define of the comma
     * separated list, then the include folders of the comma separated list, each written with the
     * include pattern ("-I" when empty; "%s" in it stands for the folder, else the folder follows
     * it). doEscape 1 puts a backslash before each double quote.
     */
    public String CompilerOptions_expand(final long compiler, final String pattern, final int doEscape,
        final String commandLine, final String defines, final String includes) {
        final List<String> options = new ArrayList<String>();
        if (!commandLine.isEmpty()) {
            options.add(commandLine);
        }
        for (final String define : splitList(defines)) {
            options.add("-D" + define);
        }
        final String includePattern = pattern.isEmpty() ? "-I" : pattern;
        for (final String include : splitList(includes)) {
            final String folder = include.indexOf(' ') >= 0 ? "\"" + include + "\"" : include;
            options.add(includePattern.contains("%s") ? String.format(includePattern, folder) : includePattern + folder);
        }
        final String result = String.join(" ", options);
        return (doEscape != 0) ? result.replace("\"", "\\\"") : result;
    }

    /** @return the -D options of a command line, blank separated */
    public String CompilerOptions_parseDefines(final long compiler, final String command_options) {
        return String.join(" ", parse(command_options, 'D', true));
    }

    /** @return the folders of the -I options of a command line, comma separated */
    public String CompilerOptions_parseIncludes(final long compiler, final String command_options) {
        return String.join(",", parse(command_options, 'I', false));
    }

    /** @return the options of a command line that are no -D or -I, blank separated */
    public String CompilerOptions_parseOptions(final long compiler, final String command_options) {
        final List<String> words = Processes.split(command_options);
        final List<String> rest = new ArrayList<String>();
        for (int i = 0; i < words.size(); i++) {
            final String word = words.get(i);
            if (word.equals("-D") || word.equals("-I")) {
                i++;
            } else if (!word.startsWith("-D") && !word.startsWith("-I")) {
                rest.add(word.indexOf(' ') >= 0 ? "\"" + word + "\"" : word);
            }
        }
        return String.join(" ", rest);
    }

    /** @return negative if file1 is older than file2, 0 if as old, positive if newer */
    public int LIB_CompareFileTimes(final String file1, final String file2) {
        return Long.signum(new File(file1).lastModified() - new File(file2).lastModified());
    }

    public String LIC_GetServerName() {
        return "";
    }

    public int LIC_GetServerPort() {
        return 0;
    }

    public String LIC_GetHostId() {
        return "";
    }

    public String LIB_GetVersionInfo() {
        return String.format("%s %s (%s)", System.getProperty("os.name"), System.getProperty("os.version"),
            System.getProperty("os.arch"));
    }

    /** Sets the modification time to now, making an empty file if there is none. @return 0 on success */
    public int LIB_TouchFile(final String filename) {
        final File file = new File(filename);
        try {
            if (!file.exists()) {
                Files.createFile(file.toPath());
            }
            Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(System.currentTimeMillis()));
            return 0;
        } catch (IOException e) {
            return ERROR_ACCESS_DENIED;
        }
    }

    /** Copies a folder with all it holds into target, replacing files there. @return 0 on success */
    public int LIB_CopyTree(final String source, final String target) {
        final Path from = new File(source).toPath();
        final Path to = new File(target).toPath();
        try {
            Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) throws IOException {
                    Files.createDirectories(to.resolve(from.relativize(dir)));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                    Files.copy(file, to.resolve(from.relativize(file)), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
                    return FileVisitResult.CONTINUE;
                }
            });
            return 0;
        } catch (IOException e) {
            LIB_TraceString(String.format("Failed to copy `%s` to `%s`; %s\n", source, target, e));
            return 1;
        }
    }

    /** Copies one file, replacing the target. @return 1 on success, 0 on failure */
    public int LIB_CopyFile(final String source, final String target) {
        try {
            Files.copy(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
            return 1;
        } catch (IOException e) {
            LIB_TraceString(String.format("Failed to copy `%s` to `%s`; %s\n", source, target, e));
            return 0;
        }
    }

    /** Deletes a folder with all it holds. @return 0 on success, else a Windows error code */
    public int LIB_DeleteDirectory(final String filename) {
        final File folder = new File(filename);
        if (!folder.isDirectory()) {
            return ERROR_FILE_NOT_FOUND;
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (final Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
            return 0;
        } catch (IOException e) {
            return ERROR_ACCESS_DENIED;
        }
    }

    /**
     * Moves a file or folder to target, replacing a file there; a target folder that exists
     * receives it under its own name. @return 1 on success, 0 on failure
     */
    public int LIB_MoveFiles(final String source, final String target) {
        final File from = new File(source);
        File to = new File(target);
        if (to.isDirectory() && !from.isDirectory()) {
            to = new File(to, from.getName());
        }
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 1;
        } catch (IOException e) {
            LIB_TraceString(String.format("Failed to move `%s` to `%s`; %s\n", source, target, e));
            return 0;
        }
    }

    private static List<String> splitList(final String list) {
        final List<String> entries = new ArrayList<String>();
        for (final String entry : list.split(",")) {
            if (!entry.trim().isEmpty()) {
                entries.add(entry.trim());
            }
        }
        return entries;
    }

    /** The values of the options -X of a command line ("-Xvalue" or "-X value"), with or without the -X. */
    private static List<String> parse(final String commandLine, final char option, final boolean withOption) {
        final List<String> words = Processes.split(commandLine);
        final List<String> values = new ArrayList<String>();
        final String flag = "-" + option;
        for (int i = 0; i < words.size(); i++) {
            String value = null;
            if (words.get(i).equals(flag) && i + 1 < words.size()) {
                value = words.get(++i);
            } else if (words.get(i).startsWith(flag) && words.get(i).length() > 2) {
                value = words.get(i).substring(2);
            }
            if (value != null) {
                values.add(withOption ? flag + value : value);
            }
        }
        return values;
    }
}
