/*
 * Saves a source tree with a nested file and a test-result file into an archive, restores it into
 * an empty folder, and checks that the nested file comes back byte for byte while the test result
 * does not.
 */
package com.obbebex.library.tar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TARTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void compressedSaveRestoresTreeWithoutTestResults() throws Exception {
    File source = temp.newFolder("source");
    File sub = new File(source, "sub");
    sub.mkdir();
    byte[] data = "module data\n".getBytes(StandardCharsets.UTF_8);
    Files.write(new File(sub, "testobject.xml").toPath(), data);
    Files.write(new File(source, "testresult_42.xml").toPath(), data);
    // The archive lies outside the source folder, so saving does not pack the archive into itself.
    File archive = new File(temp.getRoot(), "backup.tmb");

    new TAR(archive, true).save(source);
    File target = temp.newFolder("target");
    // A second TAR object restores the archive, so no state from the save is reused.
    new TAR(archive, true).restore(target);

    assertArrayEquals(data, Files.readAllBytes(new File(target, "sub/testobject.xml").toPath()));
    // without the preference service, test results are left out
    assertFalse(new File(target, "testresult_42.xml").exists());
  }
}
