package com.obbebex.tessy.ui.project.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.model.ModelPlatform;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.persistence.impl.PersistenceManager;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;
import com.obbebex.tessy.model.project.api.ProjectActionConfiguration;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The desktop's start (ProjectInitializer) on a project whose database an older program left, on
 * the platform's real services (023's ModelPlatform) in desktop mode. The start opens the project
 * selected last, so it runs in a process of its own (Desktop), as the program started again.
 */
public class ProjectInitializerTest {

    @AfterClass
    public static void stopPlatform() throws Exception {
        ModelPlatform.stop();
    }

    @Test
    public void olderDatabaseIsUpdatedWhenTheUserAgreesAndTheProjectOpens() throws Exception {
        File root = Files.createTempDirectory("startup").toFile();
        // the installation's settings file, which 031's activator reads
        Files.createDirectories(new File(root, "sys/config").toPath());
        // An empty settings file is enough for the activator here.
        Files.createFile(new File(root, "sys/config/tessy.conf").toPath());
        // Desktop mode, so that the start asks the user instead of deciding alone.
        ApplicationPreferences.setHeadlessMode(false);
        ModelPlatform.start(root, "test");
        // the project's database is made on its first open; an older program left version 3
        ModelPlatform.openProject(ModelPlatform.createProject(root, "old", "[Environments]\n"));
        // The project is closed first, so that the database can be changed below without it.
        assertTrue(Services.require(TessyProjectService.class).execute(ProjectActionConfiguration.closeProject()).isOK());
        String url = "jdbc:derby:" + new File(root, "old/tessy/persist/tessy/tessydb");
        try (Connection connection = DriverManager.getConnection(url)) {
            // TESSY_DATABASE holds a single row, so exactly one row is updated.
            assertEquals(1, connection.createStatement().executeUpdate("UPDATE TESSY_DATABASE SET VERSION = 3"));
        }
        try {
            // Derby reports a successful shutdown of one database as an SQLException with state
            // 08006. Shutting it down lets the second process boot the same database files.
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException shutdown) {
            assertEquals("08006", shutdown.getSQLState());
        }
        ApplicationPreferences.setSelectedProject("old");
        // Flushed so that the second process reads the selected project.
        Preferences.userRoot().flush();
        // its own application data (the application lock stays with this process), with the settings
        File appData = new File(root, "appdata-desktop");
        appData.mkdirs();
        Files.copy(new File(root, "appdata-test/settings.properties").toPath(), new File(appData, "settings.properties").toPath());

        File log = new File(root, "desktop.log");
        // Same Java and class path as this test; the root folder becomes args[0] of Desktop.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), Desktop.class.getName(), root.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        // If the process hangs, for example on a dialog nobody answers, it is killed after 60
        // seconds. After a normal exit, destroyForcibly changes nothing.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly();
        String output = Files.readString(log.toPath());

        // The log is the failure message. "&Yes" is the button text with its mnemonic; version 4
        // shows that the database was updated from 3.
        assertTrue(output, ended && output.contains("answered [&Yes], opened old, database version 4"));
    }

    /** The desktop's start; the user answers the question with its default button (Yes). */
    public static final class Desktop {
        public static void main(String[] args) throws Exception {
            ApplicationPreferences.setHeadlessMode(false);
            ModelPlatform.start(new File(args[0]), "desktop");
            Display display = Display.getDefault();
            List<String> answered = new ArrayList<String>();
            // This runs only once the display dispatches events, that is, while the question's
            // dialog loop is running inside initProject. It presses the default button of every
            // open shell.
            display.asyncExec(() -> {
                for (Shell shell : display.getShells()) {
                    Button button = shell.getDefaultButton();
                    answered.add(button.getText());
                    button.notifyListeners(SWT.Selection, new Event());
                }
            });
            Project project = new ProjectInitializer().initProject();
            // The version is read through the program's own persistence, after the update.
            System.out.println(String.format("answered %s, opened %s, database version %s", answered, project == null ? null : project.getName(),
                    PersistenceManager.getInstance().getEntityManager().createNativeQuery("SELECT VERSION FROM TESSY_DATABASE").getSingleResult()));
            // Exits explicitly, so that waitFor sees the process end without the platform being
            // stopped.
            System.exit(0);
        }
    }
}
