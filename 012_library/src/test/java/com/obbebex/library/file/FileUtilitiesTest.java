/*
 * Tests two FileUtilities helpers. One starts a detached shell process, gets a handle for its pid
 * and polls it until it ends, then reads its exit code. The other moves a file within one folder
 * and checks that the bytes arrive and the source is gone.
 */
package com.obbebex.library.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.obbebex.library.kernel32.Kernel32;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilitiesTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void detachedProcessIsWaitedForAndGivesItsExitCode() {
    // The shell sleeps for 0.2 s and exits with 3, so the first short wait below still finds it
    // running.
    int pid = FileUtilities.detached("sh -c \"sleep 0.2; exit 3\"");
    assertNotEquals(0, pid);
    int handle = Kernel32.getProcessHandle(pid);
    assertNotEquals(0, handle);
    // A wait that returns 0 means the process has not ended yet; the loop polls until the result
    // is not 0.
    assertEquals(0, FileUtilities.wait(handle, 10)); // still running
    int ended;
    do {
      ended = FileUtilities.wait(handle, 100);
    } while (ended == 0);
    // The exit code is read through the handle after the process has ended.
    assertEquals(3, FileUtilities.getProcessExitCode(handle));
  }

  @Test
  public void moveFileRenamesWithinFolder() throws Exception {
    File namemap = temp.newFile("namemap.dat");
    Files.write(namemap.toPath(), new byte[] { 1, 2, 3 });
    File backup = new File(temp.getRoot(), "namemap.backup");

    FileUtilities.moveFile(namemap, backup);

    assertFalse(namemap.exists());
    assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(backup.toPath()));
  }
}
