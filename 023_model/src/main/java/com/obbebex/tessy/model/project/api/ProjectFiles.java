/*
 * Maps a project's names to concrete files and folders, and converts stored paths between absolute
 * form and forms that use the $(PROJECTROOT) and $(USERPROFILE) tokens. The static getters only
 * compose java.io.File paths and never touch the disk. The find methods and setupFolders do query
 * or create directories. Configuration data passes through a fixed pipeline of copy, collapse or
 * expand, then fillDefaults, so stored configurations can carry tokens and runtime ones carry real
 * paths. setupFolders runs expandConfiguration first and builds the whole directory tree from its
 * result.
 */
package com.obbebex.tessy.model.project.api;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.Activator;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Utility class to manage projects, locations and files. */
public final class ProjectFiles {

    // ========================
    // DIRECTORY/FILE CATALOGUE
    // ========================

    private ProjectFiles() {
        // Any instantiation fails, including a reflective one, because the class only holds static
        // members.
        throw new AssertionError();
    }

    public static final String TESSY_BACKUP_DIRECTORY = "backup";

    public static final String TESSY_CONFIGURATION_DIRECTORY = "config";

    public static final String TESSY_CONFIGURATION_FILE = "configuration.xml";

    /**
     * Although its text matches TESSY_DEFAULT_PROJECT_LOCATION, this name is used only as the
     * subfolder under the persistence directory.
     */
    public static final String TESSY_DATABASE_DIRECTORY = "tessy";

    public static final String ITE_DATABASE_DIRECTORY = "ite";

    public static final String TESSY_LOG_DIRECTORY = "log";

    public static final String TESSY_PERSISTENCE_DIRECTORY = "persist";

    public static final String TESSY_PROJECT_DATABASE_DIRECTORY = "project";

    /**
     * The extension includes its dot, so a base name concatenates directly: "tessy" plus ".pdbx"
     * gives "tessy.pdbx".
     */
    public static final String TESSY_PROJECT_FILE_TYPE = ".pdbx";

    public static final String TESSY_PROJECT_LIST_FILE = "projects.xml";

    public static final String TESSY_WORKING_DIRECTORY = "work";

    /**
     * The file name is the same as the Tessy list, but getIteProjectList resolves it one level
     * deeper, under "modelworkspace".
     */
    public static final String ITE_PROJECT_LIST_FILE = "projects.xml";

    public static File getTessyProjectList(final File workspaceLocation) {

        Assert.isNotNull(workspaceLocation, "workspaceLocation");

        // The list sits directly in the workspace, e.g. "/ws" gives "/ws/projects.xml".
        return new File(workspaceLocation, ProjectFiles.TESSY_PROJECT_LIST_FILE);
    }

    public static File getIteProjectList(final File workspaceLocation) {

        Assert.isNotNull(workspaceLocation, "workspaceLocation");

        // For "/ws" this gives "/ws/modelworkspace/projects.xml", which keeps it apart from the
        // Tessy list of the same name.
        final File modelWorkspace = new File(workspaceLocation, "modelworkspace");

        return new File(modelWorkspace, ProjectFiles.ITE_PROJECT_LIST_FILE);
    }

    public static File getConfigurationDirectory(final File projectLocation) {

        Assert.isNotNull(projectLocation, "projectLocation");

        return new File(projectLocation, ProjectFiles.TESSY_CONFIGURATION_DIRECTORY);
    }

    public static final String TESSY_DEFAULT_CONFIGURATION_FILE = "default_configuration.xml";

    public static File getConfigurationFile(final File projectLocation) {

        Assert.isNotNull(projectLocation, "projectLocation");

        return new File(getConfigurationDirectory(projectLocation), ProjectFiles.TESSY_CONFIGURATION_FILE);
    }

    public static File getDefaultConfigurationFile(final File projectLocation) {

        Assert.isNotNull(projectLocation, "projectLocation");

        return new File(getConfigurationDirectory(projectLocation), ProjectFiles.TESSY_DEFAULT_CONFIGURATION_FILE);
    }

    /**
     * The project's own configuration is preferred; the default file is returned whenever the
     * first is not an existing regular file. The default itself is not checked, so the result may
     * not exist.
     */
    public static File findConfigurationFile(final File projectLocation) {

        Assert.isNotNull(projectLocation, "projectLocation");

        File configurationFile = ProjectFiles.getConfigurationFile(projectLocation);

        if (!configurationFile.isFile()) {
            configurationFile = ProjectFiles.getDefaultConfigurationFile(projectLocation);
        }

        return configurationFile;
    }

    /**
     * The database tree is laid out as databaseLocation/persist/{tessy/project, ite}, plus
     * databaseLocation/work and databaseLocation/log.
     */
    public static File getPersistenceDirectory(final File databaseLocation) {

        Assert.isNotNull(databaseLocation, "databaseLocation");

        return new File(databaseLocation, ProjectFiles.TESSY_PERSISTENCE_DIRECTORY);
    }

    public static File getWorkingDirectory(final File databaseLocation) {

        Assert.isNotNull(databaseLocation, "databaseLocation");

        return new File(databaseLocation, ProjectFiles.TESSY_WORKING_DIRECTORY);
    }

    public static File getTessyDatabaseDirectory(final File databaseLocation) {

        Assert.isNotNull(databaseLocation, "databaseLocation");

        final File persistenceDirectory = ProjectFiles.getPersistenceDirectory(databaseLocation);

        return new File(persistenceDirectory, ProjectFiles.TESSY_DATABASE_DIRECTORY);
    }

    /**
     * With "/db" as input this yields "/db/persist/tessy/project", which setupFolders creates.
     */
    public static File getTessyProjectDatabaseDirectory(final File databaseLocation) {

        Assert.isNotNull(databaseLocation, "databaseLocation");

        final File databaseDirectory = ProjectFiles.getTessyDatabaseDirectory(databaseLocation);

        return new File(databaseDirectory, ProjectFiles.TESSY_PROJECT_DATABASE_DIRECTORY);
    }

    public static File getIteDatabaseDirectory(final File databaseLocation) {

        Assert.isNotNull(databaseLocation, "databaseLocation");

        final File persistenceDirectory = ProjectFiles.getPersistenceDirectory(databaseLocation);

        return new File(persistenceDirectory, ProjectFiles.ITE_DATABASE_DIRECTORY);
    }

    public static File getLogDirectory(final File databaseLocation) {

        Assert.isNotNull(databaseLocation, "databaseLocation");

        return new File(databaseLocation, ProjectFiles.TESSY_LOG_DIRECTORY);
    }

    public static File getProjectLocation(final File projectFile) {

        Assert.isNotNull(projectFile, "projectFile");

        // File.getParentFile returns null when the path has no parent component, e.g. a bare
        // "x.pdbx".
        return projectFile.getParentFile();
    }

    public static final String TESSY_DEFAULT_PROJECT_LOCATION = "tessy";

    public static final String TESSY_DEFAULT_PROJECT_FILE_NAME = "tessy";

    public static File getDefaultProjectLocation(final File projectRoot) {

        Assert.isNotNull(projectRoot, "projectRoot");

        return new File(projectRoot, ProjectFiles.TESSY_DEFAULT_PROJECT_LOCATION);
    }

    public static File getDefaultProjectFile(final File projectLocation) {

        Assert.isNotNull(projectLocation, "projectLocation");

        return new File(projectLocation,
            String.format("%s%s", ProjectFiles.TESSY_DEFAULT_PROJECT_FILE_NAME, ProjectFiles.TESSY_PROJECT_FILE_TYPE));
    }

    public static File getDefaultDatabaseLocation(final File projectLocation) {

        Assert.isNotNull(projectLocation, "projectLocation");

        // A relative location is resolved against the process working directory, so the database
        // defaults to the project location itself in absolute form.
        return new File(projectLocation.getAbsolutePath());
    }

    public static File getDefaultBackupLocation(final File projectLocation) {

        Assert.isNotNull(projectLocation, "projectLocation");

        return new File(projectLocation, ProjectFiles.TESSY_BACKUP_DIRECTORY);
    }

    /** Gets the Tessy project for the given ITE Tessy project.
     *
     * @param iteProjectLocation location of the ITE project
     * @return the location of the Tessy project; {@code null} if no project found */
    public static File getTessyProjectLocation(final File iteProjectLocation) {

        Assert.isNotNull(iteProjectLocation, "iteProjectLocation");

        // The ITE database sits two levels below the database location (persist/ite), so its
        // grandparent is taken: "/p/persist/ite" gives "/p". The result is null when either
        // ancestor is missing.
        final File persistenceDirectory = iteProjectLocation.getParentFile();

        return (persistenceDirectory == null) ? null : persistenceDirectory.getParentFile();
    }

    public static File getTessyProjectFile(final File iteProjectLocation) {

        Assert.isNotNull(iteProjectLocation, "iteProjectLocation");

        final File projectLocation = ProjectFiles.getTessyProjectLocation(iteProjectLocation);

        // The name is always the default "tessy.pdbx"; findProjectFile is not consulted.
        return projectLocation == null ? null : ProjectFiles.getDefaultProjectFile(projectLocation);
    }

    public static final String TESSY_USERPROFILE_DATABASE_DIRECTORY = ".tessy_persist";

    public static File getUserProfileDatabaseDirectory() {

        // The folder is resolved from the JVM's "user.home" property, so each OS user gets a
        // separate ".tessy_persist" folder.
        return new File(System.getProperty("user.home"), ProjectFiles.TESSY_USERPROFILE_DATABASE_DIRECTORY);
    }

    public static File getUserProfileDatabaseDirectory(final String projectIdentifier) {

        Assert.isNotNull(projectIdentifier, "projectIdentifier");

        // Each project gets its own subfolder named by its identifier, which
        // expandDatabaseLocation uses to replace the $(USERPROFILE) token.
        return new File(ProjectFiles.getUserProfileDatabaseDirectory(), projectIdentifier);
    }

    public static File findProjectFile(final File projectLocation) {

        Assert.isNotNull(projectLocation, "projectLocation");

        final File defaultFile = ProjectFiles.getDefaultProjectFile(projectLocation);

        // The default "tessy.pdbx" wins when it exists. It is also returned unchecked when the
        // location is not a directory, so callers always get a non-null candidate.
        if (!projectLocation.isDirectory() || defaultFile.isFile()) {
            return defaultFile;
        }

        // The first regular file with the project extension in the order File.listFiles yields it
        // is taken, so with several candidates the choice is not defined by name.
        for (final File file : projectLocation.listFiles()) {
            if (file.isFile() && file.getName().endsWith(ProjectFiles.TESSY_PROJECT_FILE_TYPE)) {
                return file;
            }
        }

        return defaultFile;
    }

    // ===================
    // PATH TOOL FUNCTIONS
    // ===================

    public static String collapseDatabaseLocation(final String projectRoot, String databaseLocation) {

        Assert.isNotNull(projectRoot, "projectRoot");
        Assert.isNotNull(databaseLocation, "databaseLocation");

        if (databaseLocation.startsWith(ProjectFiles.getUserProfileDatabaseDirectory().getAbsolutePath())) {
            databaseLocation = "$(USERPROFILE)";
        } else {
            databaseLocation = ProjectFiles.collapsePath(projectRoot, databaseLocation);
        }

        return databaseLocation;
    }

    /**
     * Swaps the project root prefix for $(PROJECTROOT), e.g. root "/r/" and path "/r/src" give
     * "$(PROJECTROOT)/src". Paths outside the root are returned unchanged.
     */
    public static String collapsePath(String projectRoot, String path) {

        Assert.isNotNull(projectRoot, "projectRoot");
        Assert.isNotNull(path, "path");

        // Only one trailing separator is removed, so the check below can expect a separator
        // directly after the root.
        if (projectRoot.endsWith(File.separator)) {
            projectRoot = projectRoot.substring(0, projectRoot.length() - 1);
        }

        // With an empty root every path would match, so nothing is collapsed; an empty path stays
        // empty, which keeps unset configuration fields empty for fillDefaults.
        if (projectRoot.isEmpty() || path.isEmpty()) {
            return path;
        }

        // The root must end the path or be followed by a separator, so "/r" does not match "/r2/x".
        if (!path.startsWith(projectRoot)
            || ((path.length() > projectRoot.length())
                && !path.startsWith(File.separator, projectRoot.length()))) {
            return path;
        }

        path = path.replace(projectRoot, "$(PROJECTROOT)");

        return path;
    }

    /**
     * True for a path that is already collapsed or that collapsePath collapses, so "/r" does not
     * hold "/r2/x".
     */
    public static boolean isWithinProjectRoot(final String projectRoot, final String path) {

        Assert.isNotNull(path);
        Assert.isNotNull(projectRoot);

        // A stored value that is already tokenized counts as inside without being compared to the
        // root.
        if (path.startsWith("$(PROJECTROOT)")) {
            return true;
        }

        if (ProjectFiles.collapsePath(projectRoot, path).startsWith("$(PROJECTROOT)")) {
            return true;
        }

        return false;
    }

    /**
     * Recovers the root directory from a concrete project location and a template such as
     * "$(PROJECTROOT)/tessy". Each ancestor of the canonical location is tried in place of the
     * token, nearest first. For "/a/b/tessy" the first ancestor "/a/b" produces "/a/b/tessy",
     * which matches, so "/a/b" is returned.
     */
    public static String expandProjectRoot(final String projectLocation, final String projectRoot) {

        Assert.isNotNull(projectLocation, "projectLocation");
        Assert.isNotNull(projectRoot, "projectRoot");

        // The empty string is the "not found" result here, as it is after a failed search or an
        // IOException.
        if (projectLocation.isEmpty() || projectRoot.isEmpty()) {
            return "";
        }

        try {
            // Canonical forms are compared so that "..", "." and symbolic links do not prevent a
            // match.
            final File canonicalProjectLocation = new File(projectLocation).getCanonicalFile();
            for (File currentDirectory = canonicalProjectLocation.getParentFile(); currentDirectory != null; currentDirectory = currentDirectory
                .getParentFile()) {

                final String currentPath = currentDirectory.getAbsolutePath();
                final String projectLocationPath = projectRoot.replace("$(PROJECTROOT)", currentPath);
                final File projectLocationFile = new File(projectLocationPath).getCanonicalFile();
                if (projectLocationFile.equals(canonicalProjectLocation)) {

                    return currentPath;
                }
            }
        } catch (final IOException e) {
            // Canonicalization failures are logged to the plug-in log, not rethrown, and the
            // method falls through to return "".
            final IStatus error =
                new Status(IStatus.ERROR, "tessy.common.model", "Failed to expand project root", e);

            Activator.getDefault().getLog().log(error);
        }

        return "";
    }

    public static String expandDatabaseLocation(
        final String projectRoot,
        String databaseLocation,
        final String identifier) {

        Assert.isNotNull(projectRoot, "projectRoot");
        Assert.isNotNull(databaseLocation, "databaseLocation");

        // The token is matched case-insensitively. Without an identifier it is kept as the literal
        // token, which setupFolders recognizes and maps to the shared user-profile folder.
        if ("$(USERPROFILE)".equalsIgnoreCase(databaseLocation)) {

            if ((identifier == null) || identifier.isEmpty()) {
                databaseLocation = "$(USERPROFILE)";
            } else {
                // With identifier "p1" this gives "<user.home>/.tessy_persist/p1" in absolute
                // form.
                databaseLocation = ProjectFiles.getUserProfileDatabaseDirectory(identifier).getAbsolutePath();
            }
        } else {
            databaseLocation = ProjectFiles.expandPath(projectRoot, databaseLocation);
        }

        return databaseLocation;
    }

    /**
     * Inverse of collapsePath: "$(PROJECTROOT)/src" with root "/r/" becomes "/r/src". Only paths
     * that begin with the token are expanded; others, including absolute paths, pass through.
     */
    public static String expandPath(String projectRoot, String path) {

        Assert.isNotNull(projectRoot, "projectRoot");
        Assert.isNotNull(path, "path");

        if (projectRoot.endsWith(File.separator)) {
            projectRoot = projectRoot.substring(0, projectRoot.length() - 1);
        }

        // An empty root cannot replace the token, so the path is kept, token included.
        if (projectRoot.isEmpty() || path.isEmpty()) {
            return path;
        }

        if (path.startsWith("$(PROJECTROOT)")) {
            path = path.replace("$(PROJECTROOT)", projectRoot);
        }

        return path;
    }

    /**
     * Produces a display or storage form of a path. A path inside the project root is rebuilt as
     * "$(PROJECTROOT)" plus a separator plus its path relative to the root after shortening. Other
     * paths are shortened and then collapsed where possible.
     */
    public static String shortenPath(
        final String projectRoot,
        final String path,
        final boolean alwaysKeepRelativePath) {

        Assert.isNotNull(projectRoot, "projectRoot");
        Assert.isNotNull(path, "path");

        final String collapsedPath = ProjectFiles.collapsePath(projectRoot, path);
        // Membership is decided from the unshortened path, so shortening cannot move a path in or
        // out of the root.
        final boolean isRelativeToProjectRoot = collapsedPath.startsWith("$(PROJECTROOT)");

        final String expandedPath = ProjectFiles.expandPath(projectRoot, path);

        String shortenedPath = FileUtilities.shorten(expandedPath);
        if (isRelativeToProjectRoot) {
            final String relativePath = FileUtilities.pathRelativeTo(projectRoot, shortenedPath);

            // When no relative path can be computed, alwaysKeepRelativePath chooses between the
            // tokenized original and the shortened absolute form.
            if (relativePath == null) {
                shortenedPath = alwaysKeepRelativePath ? collapsedPath : shortenedPath;
            } else {
                shortenedPath =
                    String.format("%s%s%s", "$(PROJECTROOT)", File.separator, relativePath);
            }
        } else {
            shortenedPath = ProjectFiles.collapsePath(projectRoot, shortenedPath);
        }

        return shortenedPath;
    }

    // ====================
    // CONFIGURATION TOOLS
    // ====================

    public static ProjectConfiguration fillDefaults(final ProjectConfiguration configuration) {

        Assert.isNotNull(configuration, "configuration");

        final ProjectConfiguration result = new ProjectConfiguration(configuration);

        // Fields are expected to be non-null, with the empty string meaning unset.
        if (result.getProjectLocation().isEmpty()) {
            result.setProjectLocation(
                ProjectFiles.getDefaultProjectLocation(new File(result.getProjectRoot())).getAbsolutePath());
        }

        if (result.getProjectFileName().isEmpty()) {
            result.setProjectFileName(
                String.format("%s%s", ProjectFiles.TESSY_DEFAULT_PROJECT_FILE_NAME, ProjectFiles.TESSY_PROJECT_FILE_TYPE));
        }

        if (result.getDatabaseLocation().isEmpty()) {
            // The database defaults to the project location string as it stands, whether absolute
            // or tokenized.
            result.setDatabaseLocation(result.getProjectLocation());
        }

        if (result.getBackupLocation().isEmpty()) {
            result.setBackupLocation(
                ProjectFiles.getDefaultBackupLocation(new File(result.getProjectLocation())).getAbsolutePath());
        }

        return result;
    }

    public static ProjectConfiguration collapseConfiguration(final ProjectConfiguration configuration) {

        Assert.isNotNull(configuration, "configuration");

        // Defaults are filled before collapsing, so derived locations are stored in tokenized form
        // too. The project root itself is never collapsed, since it is the reference for every
        // token.
        final ProjectConfiguration result = ProjectFiles.fillDefaults(new ProjectConfiguration(configuration));

        final String sourceRoot =
            ProjectFiles.collapsePath(result.getProjectRoot(), result.getSourceRoot());
        final String projectLocation =
            ProjectFiles.collapsePath(result.getProjectRoot(), result.getProjectLocation());
        // The database location alone may become $(USERPROFILE), through collapseDatabaseLocation.
        final String databaseLocation =
            ProjectFiles.collapseDatabaseLocation(result.getProjectRoot(), result.getDatabaseLocation());
        final String backupLocation =
            ProjectFiles.collapsePath(result.getProjectRoot(), result.getBackupLocation());
        final String configurationFile =
            ProjectFiles.collapsePath(result.getProjectRoot(), result.getConfigurationFile());

        result.setSourceRoot(sourceRoot);
        result.setProjectLocation(projectLocation);
        result.setDatabaseLocation(databaseLocation);
        result.setBackupLocation(backupLocation);
        result.setConfigurationFile(configurationFile);

        return result;
    }

    public static ProjectConfiguration expandConfiguration(final ProjectConfiguration configuration) {

        Assert.isNotNull(configuration, "configuration");

        // A null identifier leaves a $(USERPROFILE) database location as the literal token.
        return ProjectFiles.expandConfiguration(configuration, null);
    }

    /**
     * Reverses collapseConfiguration field by field. fillDefaults runs last, so defaults derive
     * from expanded paths; empty fields stay empty through expandPath and are therefore still
     * recognized as unset.
     */
    public static ProjectConfiguration expandConfiguration(
        final ProjectConfiguration configuration,
        final String identifier) {

        Assert.isNotNull(configuration, "configuration");

        final ProjectConfiguration result = new ProjectConfiguration(configuration);

        final String sourceRoot =
            ProjectFiles.expandPath(result.getProjectRoot(), result.getSourceRoot());
        final String projectLocation =
            ProjectFiles.expandPath(result.getProjectRoot(), result.getProjectLocation());
        final String databaseLocation =
            ProjectFiles.expandDatabaseLocation(
                result.getProjectRoot(),
                result.getDatabaseLocation(),
                identifier);
        final String backupLocation =
            ProjectFiles.expandPath(result.getProjectRoot(), result.getBackupLocation());
        final String configurationFile =
            ProjectFiles.expandPath(result.getProjectRoot(), result.getConfigurationFile());

        result.setSourceRoot(sourceRoot);
        result.setProjectLocation(projectLocation);
        result.setDatabaseLocation(databaseLocation);
        result.setBackupLocation(backupLocation);
        result.setConfigurationFile(configurationFile);

        return ProjectFiles.fillDefaults(result);
    }

    // ===================
    // PROJECT FILE SETUP
    // ===================

    public static void setupFolders(final ProjectConfiguration configuration) {

        // Without an identifier, a user-profile database resolves to the shared ".tessy_persist"
        // folder instead of a per-project subfolder.
        ProjectFiles.setupFolders(configuration, null);
    }

    /**
     * Creates every directory the expanded configuration needs, in this order: project root,
     * source root, database tree, configuration folder, backup folder. Existing directories are
     * left as they are. The first failure throws a RuntimeException, and folders created before it
     * remain.
     */
    public static void setupFolders(final ProjectConfiguration configuration, final String identifier) {

        Assert.isNotNull(configuration, "configuration");

        final ProjectConfiguration expandedConfiguration =
            ProjectFiles.expandConfiguration(configuration, identifier);

        final File projectRoot = new File(expandedConfiguration.getProjectRoot());
        final File sourceRoot = new File(expandedConfiguration.getSourceRoot());
        final File projectLocation = new File(expandedConfiguration.getProjectLocation());
        final File databaseLocation = new File(expandedConfiguration.getDatabaseLocation());
        final File backupLocation = new File(expandedConfiguration.getBackupLocation());

        // FileUtilities.checkPath runs only on directories created in this call; a non-null result
        // is treated as an error message.
        if (!projectRoot.isDirectory()) {
            if (!projectRoot.mkdirs()) {
                throw new RuntimeException(String.format("Failed to create directory \"%s\"", projectRoot));
            }

            final String error = FileUtilities.checkPath(projectRoot);
            if (error != null) {
                throw new RuntimeException("Failed to setup project root: " + error);
            }
        }

        // The enabled flag is read from the argument, not the expanded copy; the source root is
        // skipped when it is disabled.
        if (configuration.isSourceRootEnabled() && !sourceRoot.isDirectory()) {
            if (!sourceRoot.mkdirs()) {
                throw new RuntimeException(String.format("Failed to create directory \"%s\"", sourceRoot));
            }

            final String error = FileUtilities.checkPath(sourceRoot);
            if (error != null) {
                throw new RuntimeException("Failed to setup source root: " + error);
            }
        }

        // The literal token survives expansion only when no identifier was given, so the shared
        // user-profile folder is created instead of a project-specific one.
        if ("$(USERPROFILE)".equalsIgnoreCase(databaseLocation.getPath())) {
            final File directory = ProjectFiles.getUserProfileDatabaseDirectory();
            if (!directory.isDirectory()) {
                if (!directory.mkdirs()) {
                    throw new RuntimeException(String.format("Failed to create directory \"%s\"", directory));
                }

                final String error = FileUtilities.checkPath(directory);
                if (error != null) {
                    throw new RuntimeException("Failed to setup database folder: " + error);
                }

            }
        } else {
            // For a regular database location, the location itself, persist/tessy/project and work
            // are created; log and persist/ite are not created here.
            if (!databaseLocation.isDirectory()) {
                if (!databaseLocation.mkdirs()) {
                    throw new RuntimeException(
                        String.format("Failed to create directory \"%s\"", databaseLocation));
                }

                final String error = FileUtilities.checkPath(databaseLocation);
                if (error != null) {
                    throw new RuntimeException("Failed to setup database folder: " + error);
                }
            }

            final File databaseFolder = ProjectFiles.getTessyProjectDatabaseDirectory(databaseLocation);

            if (!databaseFolder.isDirectory() && !databaseFolder.mkdirs()) {
                throw new RuntimeException(String.format("Failed to create directory \"%s\"", databaseFolder));
            }

            final File workFolder = ProjectFiles.getWorkingDirectory(databaseLocation);

            if (!workFolder.isDirectory() && !workFolder.mkdirs()) {
                throw new RuntimeException(String.format("Failed to create directory \"%s\"", workFolder));
            }
        }

        // Configuration goes under the project location, not the database location, matching
        // getConfigurationFile.
        final File configurationFolder = ProjectFiles.getConfigurationDirectory(projectLocation);

        if (!configurationFolder.isDirectory()) {
            if (!configurationFolder.mkdirs()) {
                throw new RuntimeException(
                    String.format("Failed to create directory \"%s\"", configurationFolder));
            }

            final String error = FileUtilities.checkPath(configurationFolder);
            if (error != null) {
                throw new RuntimeException("Failed to setup configuration folder: " + error);
            }
        }

        // The backup location comes from the expanded configuration, so by default it is "<project
        // location>/backup" after fillDefaults.
        if (!backupLocation.isDirectory()) {
            if (!backupLocation.mkdirs()) {
                throw new RuntimeException(String.format("Failed to create directory \"%s\"", backupLocation));
            }

            final String error = FileUtilities.checkPath(backupLocation);
            if (error != null) {
                throw new RuntimeException("Failed to setup backup folder: " + error);
            }
        }
    }
}
