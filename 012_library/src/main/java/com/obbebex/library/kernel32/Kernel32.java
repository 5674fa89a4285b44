package com.obbebex.library.kernel32;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Kernel32.dll helper functions
 * 
 */
public class Kernel32 {

  /**
   * Interface to Kernel32.dll
   * 
   */
  interface Kernel32DLL extends Library {

    /**
     * Bound once when the interface is first used; every wrapper below shares this instance.
     */
    Kernel32DLL fInstance = com.obbebex.stubs.natives.NativeStandIn.load("kernel32", Kernel32DLL.class, com.obbebex.stubs.natives.Kernel32Library::new);

    int GetCurrentProcessId();

    int OpenProcess(int dwDesiredAccess, int bInheritHandle, int dwProcessId);

    int CloseHandle(int hObject);

    short GetSystemDefaultLangID();

    /**
     * The handle is deliberately not closed or stored, so the named mutex lives until the process
     * exits.
     */
    int CreateMutexA(int lpSecurityAttributes, int bInitialOwner, String lpName);

    int GetLastError();
    
    int GetDriveTypeA(String lpRootPathName);

  }

  /**
   * Returns a Windows PROCESS_HANDLE for the given <code>pid</code>.
   * 
   * @param pid
   *        the pid
   * @return the HANDLE
   */
  public static int getProcessHandle(int pid) {
    // Returns 0 on failure; callers must check it and pass any nonzero handle to closeHandle.
    return Kernel32DLL.fInstance.OpenProcess(0x10000000 /* GENERIC_ALL */, 0, pid);
  }

  /**
   * This method wraps calls into the <code>CloseHandle()</code> of Kernel32.dll.
   * 
   * @param handle
   *        The HANDLE to be closed
   */
  public static void closeHandle(int handle) {
    Kernel32DLL.fInstance.CloseHandle(handle);
  }

  /**
   * Wrapper for GetCurrentProcessId Windows API function.
   * 
   * @return the pid
   */
  public static int getpid() {
    return Kernel32DLL.fInstance.GetCurrentProcessId();
  }

  /**
   * Wrapper for GetSystemDefaultLangID Windows API function.
   * 
   * @return least significant byte of the system default language id
   */
  public static short getSystemDefaultLangID() {
    // Masking with 0xff keeps only the low byte; for example 0x0407 becomes 0x07.
    return (short) (Kernel32DLL.fInstance.GetSystemDefaultLangID() & 0xff); // only least significant byte of result
  }

  /**
   * Creates a global support mutex that is used to check if a TESSY-31 tool is
   * currently being executed. The mutex will be released when the process exits.
   */
  public static void createSupportMutex() {
    int hSemaphore = Kernel32DLL.fInstance.CreateMutexA(0, 1, "TESSY-31-SUPPORT-MUTEX");
    // A zero handle means creation failed; GetLastError must be read immediately, before any other
    // native call can overwrite it.
    if (hSemaphore == 0) {
      throw new RuntimeException(String.format("Failed to create mutex; error %d",
        Kernel32DLL.fInstance.GetLastError()));
    }
  }

  /*
   * Queries the type of a disk drive.
   * 
   * @param lpRootPathName the root directory of the disk to return information about. A trailing backslash is
   * required.
   * 
   * @return the type of disk drive as returned by GetDriveTypeA
   */
  public static int getDriveType(String lpRootPathName) {
    // Passes the string through unchanged, so the trailing backslash the doc asks for is the
    // caller's responsibility.
    return Kernel32DLL.fInstance.GetDriveTypeA(lpRootPathName);
  }

}
