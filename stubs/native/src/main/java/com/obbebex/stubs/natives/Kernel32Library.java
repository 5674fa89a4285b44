/*
 * Stand-in for the Windows kernel32.dll functions that 012_library's Kernel32 binds through JNA:
 * process id and handles (a handle is the pid), the system language, named mutexes (file locks
 * in the temporary folder) and drive types.
 */
package com.obbebex.stubs.natives;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public class Kernel32Library {

    private static final int ERROR_ALREADY_EXISTS = 183;
    private static final int ERROR_ACCESS_DENIED = 5;
    private static final int DRIVE_NO_ROOT_DIR = 1;
    private static final int DRIVE_FIXED = 3;
    private static final int DRIVE_REMOTE = 4;

    private final ThreadLocal<Integer> lastError = ThreadLocal.withInitial(() -> 0);

    public int GetCurrentProcessId() {
        return (int) ProcessHandle.current().pid();
    }

    /** @return the pid as handle, or 0 if no such process runs */
    public int OpenProcess(final int dwDesiredAccess, final int bInheritHandle, final int dwProcessId) {
        return Processes.exists(dwProcessId) ? dwProcessId : 0;
    }

    /**
     * Frees nothing and always gives 1, unlike Windows, which closes the handle and gives 0 for an
     * invalid one.
     */
    public int CloseHandle(final int hObject) {
        return 1;
    }

    /** @return the Windows language id of the default locale: primary language, sublanguage 1 */
    public short GetSystemDefaultLangID() {
        final String[] languages = { "", "ar", "bg", "ca", "zh", "cs", "da", "de", "el", "en", "es", "fi", "fr", "he",
            "hu", "is", "it", "ja", "ko", "nl", "no", "pl", "pt", "rm", "ro", "ru", "hr", "sk", "sq", "sv", "th", "tr" };
        final String language = Locale.getDefault().getLanguage();
        for (int primary = 1; primary < languages.length; primary++) {
            if (languages[primary].equals(language)) {
                return (short) ((1 << 10) | primary);
            }
        }
        return 0; // LANG_NEUTRAL
    }

    /**
     * Takes a lock on the file named after the mutex in the temporary folder, held until the
     * process exits. As on Windows, a handle comes back also when another process holds it, and
     * GetLastError then tells ERROR_ALREADY_EXISTS.
     */
    public int CreateMutexA(final int lpSecurityAttributes, final int bInitialOwner, final String lpName) {
        final File file = new File(System.getProperty("java.io.tmpdir"), lpName + ".mutex");
        try {
            @SuppressWarnings("resource") // kept open: the lock lasts as long as the process
            final FileLock lock = new RandomAccessFile(file, "rw").getChannel().tryLock();
            lastError.set(lock == null ? ERROR_ALREADY_EXISTS : 0);
        } catch (OverlappingFileLockException e) {
            lastError.set(ERROR_ALREADY_EXISTS);
        } catch (IOException e) {
            lastError.set(ERROR_ACCESS_DENIED);
            return 0;
        }
        return lpName.hashCode() | 1;
    }

    /**
     * Only CreateMutexA sets this value here; on Windows most failing calls set the thread's last
     * error.
     */
    public int GetLastError() {
        return lastError.get();
    }

    /**
     * @return DRIVE_REMOTE for a network file system, DRIVE_FIXED for others, DRIVE_NO_ROOT_DIR if
     *         the path lies on none
     */
    public int GetDriveTypeA(final String lpRootPathName) {
        Path path = Paths.get(lpRootPathName).toAbsolutePath();
        while (path != null && !Files.exists(path)) {
            path = path.getParent();
        }
        if (path == null) {
            return DRIVE_NO_ROOT_DIR;
        }
        try {
            final String type = Files.getFileStore(path).type().toLowerCase(Locale.ROOT);
            return (type.contains("nfs") || type.contains("cifs") || type.contains("smb") || type.contains("sshfs"))
                ? DRIVE_REMOTE : DRIVE_FIXED;
        } catch (IOException e) {
            return DRIVE_NO_ROOT_DIR;
        }
    }
}
