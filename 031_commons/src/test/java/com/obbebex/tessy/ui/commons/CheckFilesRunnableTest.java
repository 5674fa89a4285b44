/*
 * Checks that CheckFilesRunnable compiles each source of a module into the module's working
 * folder, leaving an object file only for a source that compiles. The test sets up an installation
 * root in a temporary directory and starts the model platform on it. It then builds a GCC
 * environment in INI form from the properties in configuration.xml and creates and opens a project
 * with that environment. Finally it adds one valid and one broken C file to a new module and runs
 * the check on them.
 */
package com.obbebex.tessy.ui.commons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.model.ModelPlatform;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.AfterClass;
import org.junit.Test;

/** Check Sources on the program's services (023's ModelPlatform) with the installation's GCC environment. */
public class CheckFilesRunnableTest {

    /**
     * Runs once after all tests of the class; the platform it stops is started inside the test
     * itself.
     */
    @AfterClass
    public static void stopPlatform() throws Exception {
        ModelPlatform.stop();
    }

    @Test
    public void checkSourcesCompilesEachSourceIntoTheModulesWorkingFolder() throws Exception {
        File root = Files.createTempDirectory("checksources").toFile();
        // the installation's tessy.conf, which this part's activator reads
        new File(root, "sys/config").mkdirs();
        // The resource must be on the test classpath, and the copy must come before
        // ModelPlatform.start so that the configuration is present when the platform reads it.
        Files.copy(getClass().getClassLoader().getResourceAsStream("sys/config/tessy.conf"), new File(root, "sys/config/tessy.conf").toPath());
        ModelPlatform.start(root, "test");
        // the GCC environment as the environment editor makes it of the system configuration's properties
        StringBuilder ini = new StringBuilder("[Environments]\nEnvironment1=GCC\n[GCC]\n");
        String xml = new String(getClass().getClassLoader().getResourceAsStream("sys/config/configuration.xml").readAllBytes());
        // Captures type, name and value, which must appear in that order in double quotes; for
        // example type="string" name="CC" value="gcc" becomes the line CC=string:0:gcc in the GCC
        // section.
        Matcher property = Pattern.compile("<property type=\"(\\w+)\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(xml);
        while (property.find()) {
            ini.append(property.group(2)).append('=').append(property.group(1)).append(":0:").append(property.group(3)).append('\n');
        }
        Project project = ModelPlatform.openProject(ModelPlatform.createProject(root, "alpha", ini.toString()));
        File good = new File(root, "good.c");
        File bad = new File(root, "bad.c");
        Files.writeString(good.toPath(), "int add(int a, int b) { return a + b; }\n");
        Files.writeString(bad.toPath(), "int broken(int a) { return a +; }\n");
        Module module = project.createDocument("d").createModule("m");
        // "GCC" is the name declared under [Environments] in the INI text given to createProject.
        module.setEnvironment(Services.require(TessyEnvironmentService.class).getEnvironment("GCC"));
        module.setCommandLineOptions("");
        module.addFile(good.getAbsolutePath());
        module.addFile(bad.getAbsolutePath());

        new CheckFilesRunnable(module.getSourceFiles()).run(new NullProgressMonitor());

        // The object file name is the whole source name with ".o" appended, so good.c gives
        // good.c.o.
        assertTrue(new File(module.getWorkingFolder(), "good.c.o").isFile());
        // The source with "a +;" does not compile; run returns normally anyway, and no object file
        // is left for it.
        assertFalse(new File(module.getWorkingFolder(), "bad.c.o").exists());
    }
}
