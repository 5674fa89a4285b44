package com.obbebex.tessy.idb;


import com.obbebex.tessy.model.ModelPlatform;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Test helper: the platform with the model's services (ModelPlatform of 023's tests), and an open
 * project holding one module with its test objects, as after the analysis of its source.
 */
public final class TessyTestProject {

    /**
     * Temporary folder of the one shared project, created by the first module call.
     */
    private static File root;

    private static Project project;

    private TessyTestProject() {
    }

    /**
     * Starts the platform and opens a project once; then adds a module with the given test
     * objects, in the project's one environment.
     */
    public static synchronized Module module(String name, String... testObjects) throws Exception {
        // Platform and project are opened once per JVM. synchronized keeps concurrent first calls
        // from opening them twice.
        if (project == null) {
            project = open();
        }
        // Each module gets its own document of the same name; the tests pass distinct names
        // ("idb", "cmp", "alias").
        Module module = project.createDocument(name).createModule(name);
        for (String testObject : testObjects) {
            module.createTestObject(TestObject.Type.NORMAL, testObject);
        }
        // "GCC" has to match the environment name written into the project settings by open.
        module.setEnvironment(Services.require(TessyEnvironmentService.class).getEnvironment("GCC"));
        return module;
    }

    private static Project open() throws Exception {
        root = Files.createTempDirectory("tessy").toFile();
        ModelPlatform.start(root, "test");
        // what the environment editor leaves in a project: one environment, for a compiler with the
        // stand-in type table
        return ModelPlatform.openProject(ModelPlatform.createProject(root, "test",
                "[Environments]\nEnvironment1=GCC\n[GCC]\nCompiler Id=Integer:0:0\nType Table File=String:0:none\n"));
    }

    /** Copies an interface (module.midb.xml, *.fidb.xml) from the test resources into a folder. */
    public static void copyInterface(String resource, File folder, String... files) throws IOException {
        folder.mkdirs();
        for (String file : files) {
            // getResourceAsStream gives null for a missing resource and Files.copy then throws, so
            // a wrong name fails the test.
            try (InputStream in = TessyTestProject.class.getResourceAsStream(resource + "/" + file)) {
                // REPLACE_EXISTING lets a copy overwrite interface files already in the folder.
                Files.copy(in, new File(folder, file).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
