/*
 * Stand-in for the process calls of the vendor's Windows DLL and of kernel32: starts command
 * lines, keeps the processes started detached by pid (a pid also serves as the process
 * handle), waits for them and ends them.
 */
package com.obbebex.stubs.natives;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class Processes {

    /** What GetExitCodeProcess answers for a process still running. */
    static final int STILL_ACTIVE = 259;

    private static final String FOLDER_SEPARATOR = ":@:";

    private static final Map<Integer, Process> STARTED = new ConcurrentHashMap<Integer, Process>();

    private Processes() {
    }

    /**
     * Starts a command line "[folder:@:]program arguments..."; words are split at blanks outside
     * double quotes. A program without a folder is looked for in the binaries folder first.
     */
    static Process start(final String commandLine) throws IOException {
        String command = commandLine;
        File folder = null;
        final int separator = commandLine.indexOf(FOLDER_SEPARATOR);
        if (separator >= 0) {
            folder = new File(commandLine.substring(0, separator));
            command = commandLine.substring(separator + FOLDER_SEPARATOR.length());
        }
        final List<String> words = split(command);
        if (words.isEmpty()) {
            throw new IOException("Empty command line");
        }
        final File program = new File(StandInPaths.bin(), words.get(0));
        if (words.get(0).indexOf('/') < 0 && program.canExecute()) {
            words.set(0, program.getPath());
        }
        return new ProcessBuilder(words).directory(folder).inheritIO().start();
    }

    /** @return the exit code, or -1 if the command could not be started */
    static int execute(final String commandLine) {
        try {
            final Process process = start(commandLine);
            return process.waitFor();
        } catch (IOException e) {
            System.err.println(e.getMessage());
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** @return the pid of the started process, or 0 if it could not be started */
    static int detached(final String commandLine) {
        try {
            final Process process = start(commandLine);
            final int pid = (int) process.pid();
            STARTED.put(pid, process);
            return pid;
        } catch (IOException e) {
            System.err.println(e.getMessage());
            return 0;
        }
    }

    /** @return 0 if the process still runs after timeout milliseconds, else 1 */
    static int waitFor(final int pid, final int timeout) {
        final Process process = STARTED.get(pid);
        try {
            if (process != null) {
                return process.waitFor(timeout, TimeUnit.MILLISECONDS) ? 1 : 0;
            }
            final Optional<ProcessHandle> handle = ProcessHandle.of(pid);
            if (handle.isPresent() && handle.get().isAlive()) {
                Thread.sleep(timeout);
                return handle.get().isAlive() ? 0 : 1;
            }
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    /** @return the exit code, STILL_ACTIVE while it runs, -1 for a process not started here */
    static int exitCode(final int pid) {
        final Process process = STARTED.get(pid);
        if (process == null) {
            return -1;
        }
        return process.isAlive() ? STILL_ACTIVE : process.exitValue();
    }

    /** Ends the process and the processes it started. @return 1 if it was running, else 0 */
    static int terminate(final int pid) {
        final Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        if (!handle.isPresent()) {
            return 0;
        }
        handle.get().descendants().forEach(ProcessHandle::destroyForcibly);
        return handle.get().destroyForcibly() ? 1 : 0;
    }

    /** Ends all processes started detached. @return 0 */
    static int terminateAll() {
        for (final Integer pid : STARTED.keySet()) {
            terminate(pid);
        }
        return 0;
    }

    /** @return true if the pid names a running process */
    static boolean exists(final int pid) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false) || STARTED.containsKey(pid);
    }

    /**
     * Splits a command line into words at blanks outside double quotes; \" is a quote inside a
     * word.
     */
    static List<String> split(final String commandLine) {
        final List<String> words = new ArrayList<String>();
        final StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean inWord = false;
        for (int i = 0; i < commandLine.length(); i++) {
            final char c = commandLine.charAt(i);
            // Only a backslash right before a double quote counts as an escape here, and it always
            // gives a literal quote. The Microsoft C runtime instead halves a run of backslashes
            // before a quote. So \\" gives one backslash and opens or closes quoting there, but
            // gives a backslash and a literal quote here.
            if (c == '\\' && i + 1 < commandLine.length() && commandLine.charAt(i + 1) == '"') {
                word.append('"');
                inWord = true;
                i++;
            } else if (c == '"') {
                quoted = !quoted;
                inWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }
}
