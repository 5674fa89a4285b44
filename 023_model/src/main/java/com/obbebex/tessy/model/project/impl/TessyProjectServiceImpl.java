/*
 * Keeps the workspace's registry of projects. It reads a project list file, loads each listed
 * project file into a descriptor and configuration pair, tracks which project is initial, selected
 * and open, and writes changes back to the list, the project files and user preferences. Most
 * public methods are synchronized and first pass through checkInitialized, so initialize must
 * succeed before them unless running headless. Every action goes through createExecutor, whose
 * ProjectExecutor runs validators before doExecute, and several executors delegate: Open to Select
 * to Import to List, Delete to Remove, Edit to Update, Close to Select with no project. Locations
 * and identifiers are mapped both ways through PreferenceProxy, which shortens long keys.
 */
package com.obbebex.tessy.model.project.impl;

import com.obbebex.ite.common.util.file.FileHelper;
import com.obbebex.ite.model.common.api.document.DynamicNameService;
import com.obbebex.ite.model.project.api.LocalControllerAccess;
import com.obbebex.ite.model.project.api.ProjectService;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.rig.api.RigService;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocumentService;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.ite.testmeans.api.TestMeanService;
import com.obbebex.ite.workspace.api.WorkspaceLocationService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.Activator;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.impl.TessyObjectFactory;
import com.obbebex.tessy.model.common.service.ProcedureNameProvider;
import com.obbebex.tessy.model.common.service.TestDefinitionChapterNameProvider;
import com.obbebex.tessy.model.common.service.TestDefinitionNameProvider;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;
import com.obbebex.tessy.model.project.api.ProjectAction;
import com.obbebex.tessy.model.project.api.ProjectActionConfiguration;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.api.ProjectException;
import com.obbebex.tessy.model.project.api.ProjectFiles;
import com.obbebex.tessy.model.project.api.ProjectStatus;
import com.obbebex.tessy.model.project.api.ProjectVersion;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.model.project.api.TessyProjectService;
import com.obbebex.tessy.model.project.impl.validation.Issues;
import com.obbebex.tessy.model.project.impl.validation.validators.Validator;
import com.obbebex.tessy.model.project.impl.validation.validators.error.ErrorValidator;
import com.obbebex.tessy.model.project.impl.validation.validators.error.ErrorValidators;
import com.obbebex.tessy.model.project.impl.validation.validators.noop.NoopValidator;
import com.obbebex.tessy.model.project.impl.validation.validators.noop.NoopValidators;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.proxy.impl.TessyProjectType;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.service.component.ComponentContext;

/**
 * Implementation of {@link TessyProjectService}.
 * @see TessyProjectService 
 */
public final class TessyProjectServiceImpl implements TessyProjectService {

	/**
	 * Names of the two default test means that setupIteProject looks up in each opened ITE
	 * project; the aliases and descriptions below are applied only when a mean is newly created.
	 */
	private static final String TESSY_DEFAULT_TEST_MEAN_UNIT_TEST = "Unit Test";
	private static final String TESSY_DEFAULT_TEST_MEAN_UNIT_TEST_ALIAS = "Unit";
	private static final String TESSY_DEFAULT_TEST_MEAN_COMPONENT_TEST = "Component Test";
	private static final String TESSY_DEFAULT_TEST_MEAN_COMPONENT_TEST_ALIAS = "Component";
	private static final String AUTOMATICALLY_GENERATED_FOR_UNIT_TEST = "This test mean was automatically created by TESSY on project creation time. " +
		"It is intended to be used for all unit testing activities.";
	private static final String AUTOMATICALLY_GENERATED_FOR_COMPONENT_TEST = "This test mean was automatically created by TESSY on project creation time. " +
		"It is intended to be used for all component testing activities.";
			
	/**
	 * These services are injected by their set methods, which keep only the first service offered;
	 * the unset methods clear a field only when given that same instance, so a later registration
	 * never replaces a bound one.
	 */
	private WorkspaceLocationService workspaceLocationService;
	private ProjectService projectService;
	private TestMeanService testMeanService;
	
	/**
	 * Obtained in activate and cleared in deactivate, unlike the injected services above.
	 */
	private LocalControllerAccess localControllerAccess;
	/**
	 * preferences holds the two-way mapping between project locations and identifiers;
	 * sourceRootPreferences is its "sourceRoot" child node, keyed by identifier, and holds only
	 * source roots lying outside the project root.
	 */
	private PreferenceProxy preferences;
	private PreferenceProxy sourceRootPreferences;
	
	/**
	 * projects gives list order to getProjects and to the linear find methods; projectFiles holds
	 * absolute project file paths, sorted and deduplicated by the TreeSet, and is exactly what
	 * saveProjectList writes.
	 */
	private final List<ProjectDescriptorAdapter> projects = new ArrayList<ProjectDescriptorAdapter>();
	private final Set<String> projectFiles = new TreeSet<String>();
	/**
	 * Entries are added by insertDescriptor, updateDescriptor and getDescriptorFromFile;
	 * removeDescriptor leaves them in place, so a removed adapter still has a configuration.
	 */
	private final Map<ProjectDescriptorAdapter,ProjectConfiguration> projectConfigurations = new HashMap<ProjectDescriptorAdapter, ProjectConfiguration>();
	/**
	 * selectedProject is set only by SelectExecutor; initialProject is set during initialization
	 * and cleared by the next select.
	 */
	private ProjectDescriptorAdapter selectedProject;
	private ProjectDescriptorAdapter initialProject;
	/**
	 * Set by OpenExecutor and cleared by CloseExecutor; it is the only project with an opened ITE
	 * project behind it.
	 */
	private Project openProject;
	/**
	 * Cleared when doInitialize starts and set again when initialization is cancelled or fails, so
	 * a later call retries.
	 */
	private boolean requiresInitialization = true;
	
	
	/**
	 * First-come binding: a second service offered while one is bound is ignored.
	 */
	protected void setWorkspaceLocationService(WorkspaceLocationService workspaceLocationService) {
		if (this.workspaceLocationService == null) {
			this.workspaceLocationService = workspaceLocationService;
		}
	}
	
	protected void unsetWorkspaceLocationService(WorkspaceLocationService workspaceLocationService) {
		if (this.workspaceLocationService == workspaceLocationService) {
			this.workspaceLocationService = null;
		}
	}

	protected void setProjectService(ProjectService projectService) {
		if (this.projectService == null) {
			this.projectService = projectService;
		}
	}
	
	protected void unsetProjectService(ProjectService projectService) {
		if (this.projectService == projectService) {
			this.projectService = null;
		}
	}
	
	protected void setTestMeanService(TestMeanService testMeanService) {
		if (this.testMeanService == null) {
			this.testMeanService = testMeanService;
		}
	}
	
	protected void unsetTestMeanService(TestMeanService testMeanService) {
		if (this.testMeanService == testMeanService) {
			this.testMeanService = null;
		}
	}
	
	protected void setTestDefinitionDocumentService(TestDefinitionDocumentService service) {
		// Only declares the service dependency; the service itself is not used.
	}
	
	protected void setProcedureService(ProcedureService service) {
		// Only declares the service dependency; the service itself is not used.
	}
	
	protected void setRigService(RigService service) {
		// Only declares the service dependency; the service itself is not used.
	}
	
	/**
	 * Preferences are stored under the user node for the TessyProjectService package. Each
	 * PreferenceProxy keeps its own token counter inside its own node, so the sourceRoot child
	 * counts separately from the parent.
	 */
	protected void activate(ComponentContext context) {
		localControllerAccess = Services.require(LocalControllerAccess.class);
		
		preferences = new PreferenceProxy(TessyProjectService.class);
		sourceRootPreferences = preferences.node("sourceRoot");
		
		DynamicNameService dns = Services.require(DynamicNameService.class);
		dns.registerDynamicNameProvider(TestDefinitionChapter.class, new TestDefinitionChapterNameProvider());
		dns.registerDynamicNameProvider(TestDefinition.class, new TestDefinitionNameProvider());
		dns.registerDynamicNameProvider(Procedure.class, new ProcedureNameProvider());
		// TODO unregister dynamic name providers on deactivation.
	}
	
	/**
	 * Clears only the fields set in activate; the injected services are cleared by their unset
	 * methods.
	 */
	protected void deactivate() {
		localControllerAccess = null;
		preferences = null;
		sourceRootPreferences = null;
	}

	public LocalControllerAccess getLocalControllerAccess() {
		return localControllerAccess;
	}
	
	public ProjectService getIteProjectService() {
		return projectService;
	}
	
	public WorkspaceLocationService getWorkspaceLocationService() {
		return workspaceLocationService;
	}

	/**
	 * Repeated calls after a successful run return OK at once without rereading the project list.
	 */
	public synchronized IStatus initialize(IProgressMonitor monitor) {
		return doInitialize(monitor);
	}

	/**
	 * Returns a copy, so callers can iterate while actions add or remove projects.
	 */
	public synchronized List<ProjectDescriptor> getProjects() {
		checkInitialized();
		return new ArrayList<ProjectDescriptor>(projects);
	}

	/**
	 * A descriptor that is not an adapter is resolved by identifier; an unknown identifier gives a
	 * null adapter, the map lookup finds nothing, and the IllegalArgumentException below is
	 * thrown.
	 */
	public synchronized ProjectConfiguration getConfiguration(ProjectDescriptor descriptor) {
		Assert.isNotNull(descriptor, "descriptor");
		checkInitialized();
		ProjectDescriptorAdapter adapter = getAdapter(descriptor);
		ProjectConfiguration configuration = projectConfigurations.get(adapter);
		if (configuration == null) {
			throw new IllegalArgumentException(String.format("No project configuration available for project identifier \"%s\"", descriptor.getIdentifier()));
		}
		return configuration;
	}

	/**
	 * Returns null when no listed project has this identifier.
	 */
	public synchronized ProjectDescriptor getDescriptorFromIdentifier(String identifier) {
		Assert.isNotNull(identifier, "identifier");
		checkInitialized();
		return findByIdentifier(identifier);
	}

	/**
	 * A listed project whose project file path equals the argument is returned directly. Otherwise
	 * the file or location is read from disk and its configuration stored, but it is not added to
	 * projects or projectFiles, so getProjects omits it until a List or Import action registers
	 * it.
	 */
	public synchronized ProjectDescriptor getDescriptorFromFile(File projectFileOrLocation) {
		Assert.isNotNull(projectFileOrLocation, "projectFileOrLocation");
		checkInitialized();
		ProjectDescriptorAdapter adapter = findByFile(projectFileOrLocation);
		if (adapter == null) {
			Map.Entry<ProjectDescriptorAdapter, ProjectConfiguration> entry = loadProjectEntry(projectFileOrLocation);
			if (entry == null) {
				throw new RuntimeException(String.format("No TESSY project found for file \"%s\"", projectFileOrLocation));
			}
			adapter = entry.getKey();
			projectConfigurations.put(adapter, entry.getValue());
		}
		return adapter;
	}

	/**
	 * The name match ignores case, and the first listed match wins; returns null when nothing
	 * matches.
	 */
	public synchronized ProjectDescriptor getDescriptorFromName(String projectName) {
		Assert.isNotNull(projectName, "projectName");
		checkInitialized();
		return findByName(projectName);
	}

	public synchronized ProjectDescriptor getSelectedProject() {
		checkInitialized();
		return selectedProject;
	}
	
	public synchronized ProjectDescriptor getInitialProject() {
		checkInitialized();
		return initialProject;
	}

	public synchronized Project getOpenProject() {
		return openProject;
	}

	/**
	 * Compares by reference with the open project's descriptor, so another descriptor object with
	 * the same identifier counts as not open.
	 */
	public synchronized boolean isOpen(ProjectDescriptor descriptor) {
		checkInitialized();
		if (descriptor == null) {
			return false;
		} else {
			if (openProject == null) {
				return false;
			}
			if (descriptor == openProject.getProjectDescriptor()) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Runs only the validators; execute validates again before doing any work.
	 */
	public synchronized ProjectStatus validate(ProjectActionConfiguration action) {
		Assert.isNotNull(action, "action");
		checkInitialized();
		return createExecutor(action).validate();
	}
	
	public synchronized ProjectStatus execute(ProjectActionConfiguration action) {
		Assert.isNotNull(action, "action");
		checkInitialized();
		return createExecutor(action).execute();
	}

	/**
	 * Only when the local controller reports that the ITE database directory needs an update does
	 * this check that the project file is writable, upgrade the database and rewrite the project
	 * file stamped with the current project and tool versions.
	 */
	public synchronized void updateDatabase(ProjectDescriptor descriptor) {
		Assert.isNotNull(descriptor, "descriptor");
		checkInitialized();
		ProjectDescriptorAdapter adapter = getAdapter(descriptor);
		ProjectConfiguration configuration = getConfiguration(adapter);
		
		File databaseLocation = new File(configuration.getDatabaseLocation());
		File iteProjectLocation = ProjectFiles.getIteDatabaseDirectory(databaseLocation);
		
		if (localControllerAccess.isDatabaseUpdateRequired(iteProjectLocation)) {
			checkProjectFile(configuration);
			// update database
			localControllerAccess.updateDatabaseToLatestVersion(iteProjectLocation);
			updateDescriptor(adapter);
		}
	}

	/**
	 * Does nothing when the configured location equals the location recorded in the descriptor.
	 * With generateId the project gets a fresh identifier, its user-profile database is copied to
	 * a directory named after that identifier, execution preferences are duplicated and the
	 * project file is saved. Without it the existing identifier is simply remapped to the new
	 * location.
	 */
	public synchronized void updateIdentity(ProjectDescriptor descriptor, boolean generateId) {
		Assert.isNotNull(descriptor, "descriptor");
		checkInitialized();
		ProjectDescriptorAdapter adapter = getAdapter(descriptor);
		ProjectConfiguration configuration = getConfiguration(adapter);
		String location = configuration.getProjectLocation();
		if (FileHelper.equals(location, adapter.getLocation())) {
			// nothing to update
			return;
		}
		
		if (generateId) {
			checkProjectFile(configuration);
			
			String oldIdentifier = adapter.getIdentifier();
			String newIdentifier = ProjectIdentifier.generate();

			File databaseLocation = new File(configuration.getDatabaseLocation());
			// Only databases whose parent is the user profile database directory are migrated; a
			// database stored anywhere else keeps its location.
			if (databaseLocation.getParentFile().equals(ProjectFiles.getUserProfileDatabaseDirectory())) {
				// migrate database in the user profile directory to new location
				File newDatabaseLocation = ProjectFiles.getUserProfileDatabaseDirectory(newIdentifier);
				// The target directory must be absent or empty, so no existing content is ever
				// mixed with the copied database.
				if (newDatabaseLocation.isDirectory() && newDatabaseLocation.listFiles().length > 0) {
					throw new RuntimeException(String.format("Cannot set new database location: directory \"%s\" must be empty.", newDatabaseLocation));
				}
				// An empty or missing source database is not copied, but the configuration is
				// repointed to the new directory either way.
				if (databaseLocation.isDirectory() && databaseLocation.listFiles().length > 0) {
					try {
						if (!newDatabaseLocation.isDirectory()) {
							newDatabaseLocation.mkdirs();
						}
						FileUtilities.copyDirectory(databaseLocation, newDatabaseLocation);
					} catch (Exception e) {
						throw new RuntimeException("Failed to copy database to new location", e);
					}
				}
				configuration.setDatabaseLocation(newDatabaseLocation.getAbsolutePath());
			}
			// With append set to true, the lines keyed by the old identifier are kept and copies
			// keyed by the new one are added.
			convertExecutionPreferences(oldIdentifier, newIdentifier, true);
			// setIdentifier maps the configured, new location; the preferences entries for the old
			// location and the old identifier are left as they are.
			setIdentifier(adapter, location, newIdentifier);
			adapter.setLocation(configuration.getProjectLocation());
			updateDescriptor(adapter, configuration);
		} else {
			// Drops the old location key, then maps the unchanged identifier and the new location
			// to each other.
			preferences.remove(adapter.getLocation());
			preferences.put(adapter.getIdentifier(), configuration.getProjectLocation());
			preferences.put(configuration.getProjectLocation(), adapter.getIdentifier());
			
			adapter.setLocation(configuration.getProjectLocation());
		}
	}
	
	/**
	 * Adapters created by this service are returned as they are; any other implementation is
	 * looked up by identifier among the listed projects and gives null if not listed.
	 */
	private ProjectDescriptorAdapter getAdapter(ProjectDescriptor descriptor) {
		Assert.isNotNull(descriptor, "descriptor");
		if (descriptor instanceof ProjectDescriptorAdapter) {
			return (ProjectDescriptorAdapter) descriptor;
		} else {
			return findByIdentifier(descriptor.getIdentifier());
		}
	}
	
	/**
	 * insertDescriptor must run before saveProjectFile, because saveProjectFile reads the
	 * configuration back through getConfiguration and would throw if the map had no entry yet.
	 */
	private ProjectDescriptorAdapter createDescriptor(ProjectConfiguration configuration) {
		Assert.isNotNull(configuration, "configuration");
		
		String location = configuration.getProjectLocation();
		ProjectDescriptorAdapter adapter = new ProjectDescriptorAdapter();
		adapter.setLocation(location);
		adapter.setProjectVersion(ProjectVersion.CURRENT);
		adapter.setTessyVersion(FileUtilities.getTessyVersion());
		setIdentifier(adapter, location, ProjectIdentifier.generate());
		
		// Expansion is done after the identifier is assigned because the identifier is passed into
		// it.
		configuration = ProjectFiles.expandConfiguration(configuration, adapter.getIdentifier());
		
		insertDescriptor(adapter, configuration);
		// A source root inside the project root is not stored in preferences; an outside one is
		// stored under the identifier, and loadProjectEntry restores it when the project file
		// leaves the source root empty.
		if (configuration.isSourceRootEnabled() && 
			!ProjectFiles.isWithinProjectRoot(configuration.getProjectRoot(), configuration.getSourceRoot())) {
			sourceRootPreferences.put(adapter.getIdentifier(), configuration.getSourceRoot());
		}
		
		saveProjectFile(adapter);
		saveProjectList();
		
		return adapter;
	}

	/**
	 * Stamps the current versions and rewrites the project file from the stored configuration;
	 * used after a database upgrade and by the template toggle.
	 */
	private void updateDescriptor(ProjectDescriptorAdapter adapter) {
		Assert.isNotNull(adapter, "adapter");
		adapter.setProjectVersion(ProjectVersion.CURRENT);
		adapter.setTessyVersion(FileUtilities.getTessyVersion());
		saveProjectFile(adapter);
	}
	
	/**
	 * Like the method above, but first replaces the stored configuration and records an outside
	 * source root.
	 */
	private void updateDescriptor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
		Assert.isNotNull(adapter, "adapter");
		Assert.isNotNull(configuration, "configuration");
		adapter.setProjectVersion(ProjectVersion.CURRENT);
		adapter.setTessyVersion(FileUtilities.getTessyVersion());
		projectConfigurations.put(adapter, configuration);
		if (configuration.isSourceRootEnabled() && 
			!ProjectFiles.isWithinProjectRoot(configuration.getProjectRoot(), configuration.getSourceRoot())) {
			sourceRootPreferences.put(adapter.getIdentifier(), configuration.getSourceRoot());
		}
		saveProjectFile(adapter);
	}
	
	/**
	 * The projects list does not reject duplicates; initialization removes repeated locations
	 * itself, and SelectExecutor checks contains before listing.
	 */
	private void insertDescriptor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
		Assert.isNotNull(adapter, "adapter");
		Assert.isNotNull(configuration, "configuration");
		projectFiles.add(configuration.getProjectFilePath());
		projects.add(adapter);
		projectConfigurations.put(adapter, configuration);
	}

	
	/**
	 * The configuration map entry is kept, so getConfiguration still answers for the adapter after
	 * removal.
	 */
	private void removeDescriptor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
		Assert.isNotNull(adapter, "adapter");
		Assert.isNotNull(configuration, "configuration");
		projects.remove(adapter);
		projectFiles.remove(configuration.getProjectFilePath());
	}
	
	/**
	 * In headless mode initialization runs on demand here and a failure becomes a
	 * RuntimeException; otherwise initialize must have been called first. doInitialize returns OK
	 * at once once the flag is cleared.
	 */
	private void checkInitialized() {
		if (ApplicationPreferences.isHeadlessMode()) {
			IStatus status = doInitialize(null);
			if (!status.isOK()) {
				throw new RuntimeException(status.getMessage(), status.getException());
			}
		} else 
		if (requiresInitialization) {
			throw new IllegalStateException("Project service is not initialized");
		}
	}
	
	/**
	 * Only an existing, non-writable project file fails; a missing file passes, since saving will
	 * create it.
	 */
	private void checkProjectFile(ProjectConfiguration configuration) {
		File file = new File(configuration.getProjectFilePath());
		if (file.isFile()) {
			if (!FileUtilities.canWrite(file.getAbsolutePath())) {
				throw new ProjectException(ProjectStatus.Issue.PROJECTFILE_HAS_NO_WRITE_PERMISSIONS.getMessage());
			}
		}
	}
	
	/**
	 * The flag is cleared first so that nested calls made during initialization, such as
	 * getDescriptorFromFile during selection, pass checkInitialized without throwing or recursing.
	 */
	private IStatus doInitialize(IProgressMonitor monitor) {
		// TODO synchronize and cancel initialization if already in progress
		if (!requiresInitialization) {
			return Status.OK_STATUS;
		}
		requiresInitialization = false;
		projectConfigurations.clear();
		projectFiles.clear();
		projects.clear();
		
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		
		// Progress is split into 10 units for reading the list, 100 units spread over the project
		// files through a sub-monitor, and 10 units for selection, 120 in total.
		int projectListWork = 10;
		int projectFilesWork = 100;
		int projectSelectionWork = 10;
		monitor.beginTask("Initializing Project Service...", projectListWork + projectFilesWork + projectSelectionWork);
		try {
			// Read file project list
			List<File> projectFiles;
			// A list that cannot be read is logged and treated as empty instead of aborting
			// initialization.
			try {
				projectFiles = loadProjectList();
			} catch (RuntimeException e) {
				Log.error("Failed to load project list", e);
				projectFiles = Collections.emptyList();
			}
			monitor.worked(projectListWork);
			
			// Read project file for each given project file
			final SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, projectFilesWork);
			subMonitor.beginTask("Initializing Project List...", projectFiles.size());
			try {
				Set<File> projectLocations = new HashSet<File>();
				for (File projectFile : projectFiles) {
					// On cancel the outer finally still runs, but the list file is not rewritten.
					if (monitor.isCanceled()) {
						requiresInitialization = true;
						return Status.CANCEL_STATUS;
					}
					try {
						// Get project location
						File projectLocation = ProjectFiles.getProjectLocation(projectFile);
						// Two list entries that resolve to the same project location are handled
						// once; the later one is skipped.
						if (projectLocations.contains(projectLocation)) {
							// Same project location recorded multiple times, ignore duplicates
							continue;
						} else {
							projectLocations.add(projectLocation);
						}
						
						// Get project file
						String pathToProjectFile = projectFile.getAbsolutePath();
						// If the listed file is gone, a project file is looked up in the location;
						// if that is missing too, the location directory itself is loaded, and
						// loadProjectEntry can build a configuration from an ITE database found
						// there.
						if (!projectFile.isFile()) {
							projectFile = ProjectFiles.findProjectFile(projectLocation);
							pathToProjectFile = projectFile.getAbsolutePath();
							if (!projectFile.isFile()) {
								projectFile = projectLocation;
							}
						}
						// The path is recorded before loading, so a project whose load throws
						// stays in the saved list and is retried on the next start.
						this.projectFiles.add(pathToProjectFile);
						
						// Read project file
						Map.Entry<ProjectDescriptorAdapter, ProjectConfiguration> entry;
						try {
							entry = loadProjectEntry(projectFile);
						} catch (RuntimeException e) {
							Log.error(String.format("Failed to load project for file \"%s\"", projectFile.getAbsolutePath()), e);
							continue;
						}
						// When existsVolume reports true, a location without a project is dropped
						// from the list; otherwise a placeholder entry keeps it listed under a
						// name derived from its location.
						if (entry == null) {
							if (FileUtilities.existsVolume(projectFile)) {
								this.projectFiles.remove(pathToProjectFile);
								continue;
							} else {
								entry = createDefaultEntry(projectLocation.getAbsolutePath());
							}
						}

						ProjectDescriptorAdapter adapter = entry.getKey();
						ProjectConfiguration configuration = entry.getValue();
						// Listing goes through the executor so that the LIST validators run; on an
						// error the project stays unlisted, unless a headless resolution fixes it,
						// and the ITE project with the same name is removed.
						ProjectExecutor listExecutor = createExecutor(ProjectActionConfiguration.listProject(adapter, configuration));
						ProjectStatus projectStatus = listExecutor.execute();
						if (projectStatus.isError()) {
							Log.status(projectStatus.toStatus());
							try {
								projectService.removeLocalProject(configuration.getName());
							} catch (RuntimeException e) {
								Log.error(String.format("Failed to remove invalid project \"%s\"", configuration.getName()), e);
							}
						}
					} finally {
						subMonitor.worked(1);
					}
				}
			} finally {
				subMonitor.done();
			}
			// Rewrites the list with deduplicated paths and without the dropped locations; a
			// cancel inside the loop returns before this point.
			saveProjectList();
			if (monitor.isCanceled()) {
				requiresInitialization = true;
				return Status.CANCEL_STATUS;
			}
			
			// Handle project selection
			initializeProjectSelection();

			monitor.worked(projectSelectionWork);
		} catch (RuntimeException e) {
			requiresInitialization = true;
			return new Status(IStatus.ERROR, "tessy.common.model", "Failed to initialize project service", e);
		} finally {
			// Runs on success, cancel and failure alike; it stores the selected project's name and
			// resets the import file and ignore-arguments settings, so they affect only one
			// initialization.
			updateApplicationPreferences();
			ApplicationPreferences.setImportFile(null);
			ApplicationPreferences.setIgnoreCommandLineArguments(false);
			monitor.done();
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * The command line takes precedence over preferences. The result only becomes initialProject;
	 * selectedProject changes only through a SELECT action.
	 */
	private void initializeProjectSelection() {
		// Try project from command line
		ProjectDescriptor descriptor = getProjectFromCommandLine();
		if (descriptor == null) {
			// Try to select the project from application preferences
			descriptor = getProjectFromPreferences();
		}
		if (descriptor != null) {
			initialProject = getAdapter(descriptor);
		}
	}

	/**
	 * -f or --file takes precedence over -p or --project, and an empty string means the argument
	 * is absent. A missing or unreadable file is logged and gives null, so startup continues
	 * without an initial project.
	 */
	private ProjectDescriptor getProjectFromCommandLine() {
		if (ApplicationPreferences.getIgnoreCommandLineArguments()) {
			return null;
		}
		
		String projectFileName = FileUtilities.getCommandLineArgument(new String[] {"-f", "--file"});
		if (!projectFileName.isEmpty()) {
			// Project file specified
			File projectFile = new File(projectFileName);
			if (!projectFile.isFile()) {
				Log.error(String.format("Project file \"%s\" does not exist", projectFile));
				return null;
			}
			try {
				return getDescriptorFromFile(projectFile);
			} catch (RuntimeException e) {
				Log.error(String.format("Failed to load project file \"%s\"", projectFile), e);
				return null;
			}
		} else {
			// Project name specified
			String projectName = FileUtilities.getCommandLineArgument(new String[] {"-p", "--project"});
			if (!projectName.isEmpty()) {
				ProjectDescriptor descriptor = getDescriptorFromName(projectName);
				if (descriptor == null) {
					Log.error(String.format("Project \"%s\" not found in project list", projectName));
				}
				return descriptor;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Checked in the same order as the command line: the import file first, then the saved project
	 * name written by updateApplicationPreferences.
	 */
	private ProjectDescriptor getProjectFromPreferences() {
		String projectFileName = ApplicationPreferences.getImportFile();
		if (!projectFileName.isEmpty()) {
			// Project file specified
			File projectFile = new File(projectFileName);
			if (!projectFile.isFile()) {
				Log.error(String.format("Project file \"%s\" does not exist", projectFile));
				return null;
			}
			try {
				return getDescriptorFromFile(projectFile);
			} catch (RuntimeException e) {
				Log.error(String.format("Failed to load project file \"%s\"", projectFile), e);
				return null;
			}
		} else {
			// Project name specified
			String projectName = ApplicationPreferences.getSelectedProject();
			if (projectName.isEmpty()) {
				return null;
			} else {
				ProjectDescriptor descriptor = getDescriptorFromName(projectName);
				if (descriptor == null) {
					Log.error(String.format("Project \"%s\" not found in project list", projectName));
				}
				return descriptor;
			}
		}
	}
	
	/**
	 * The TESSY list is preferred over the ITE list. Any read error is wrapped in a
	 * RuntimeException, which doInitialize logs; when neither file exists the list is empty.
	 */
	private List<File> loadProjectList() {
		File workspaceLocation = workspaceLocationService.getWorkspaceLocation();
		try {
			File tessyProjectList = ProjectFiles.getTessyProjectList(workspaceLocation);
			if (tessyProjectList.isFile()) {
				return new TessyProjectListReader().read(tessyProjectList);
			}
			
			File iteProjectList = ProjectFiles.getIteProjectList(workspaceLocation);
			if (iteProjectList.isFile()) {
				return new IteProjectListReader().read(iteProjectList);
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to load project list", e);
		}
		return Collections.emptyList();
	}
	
	/**
	 * Always writes the TESSY format, so after the first save loadProjectList no longer reads the
	 * ITE list.
	 */
	private void saveProjectList() {
		File workspaceLocation = workspaceLocationService.getWorkspaceLocation();
		File tessyProjectList = ProjectFiles.getTessyProjectList(workspaceLocation);

		List<File> files = new ArrayList<File>();
		for (String path : projectFiles) {
			files.add(new File(path));
		}
		try {
			new TessyProjectListWriter().write(tessyProjectList, files);
		} catch (IOException e) {
			throw new RuntimeException("Failed to write project list", e);
		}
	}
	
	/**
	 * Returns null when the path is neither a file nor a directory whose ITE database subdirectory
	 * is non-empty. For such a directory a configuration is built from defaults, with the project
	 * root set to its parent and the name taken from the ITE list or, failing that, "TESSY
	 * Project". The identifier and location are then reconciled with preferences and written back,
	 * and any failure is wrapped in a RuntimeException naming the path.
	 */
	private ProjectEntry loadProjectEntry(File projectFileOrLocation) {
		Assert.isNotNull(projectFileOrLocation, "projectFileOrLocation");
		
		ProjectDescriptorAdapter adapter = null;
		ProjectConfiguration configuration = null;
		
		try {
			if (projectFileOrLocation.isFile()) {
				ProjectEntry entry = new TessyProjectFileReader().read(projectFileOrLocation);
				adapter = entry.getKey();
				configuration = entry.getValue();
			} else if (projectFileOrLocation.isDirectory()) {
				File iteProjectLocation = ProjectFiles.getIteDatabaseDirectory(projectFileOrLocation);
				if (iteProjectLocation.isDirectory() && iteProjectLocation.list().length > 0) {
					String name = getNameFromIteProjectList(iteProjectLocation.getAbsolutePath());
					if (name.isEmpty()) {
						name = "TESSY Project";
					}
					configuration = new ProjectConfiguration();
					configuration.setProjectRoot(projectFileOrLocation.getParent());
					configuration.setName(name);
					configuration.setProjectLocation(projectFileOrLocation.getAbsolutePath());
					configuration = ProjectFiles.fillDefaults(configuration);
					adapter = new ProjectDescriptorAdapter();
				}
			}
			if (adapter == null || configuration == null) {
				return null;
			}
			
			// The conversion of older projects runs only when FileUtilities.getSupportRoot()
			// returns null.
			if (FileUtilities.getSupportRoot() == null) {
				if (adapter.getProjectVersion() < ProjectVersion.CURRENT) {
					// Older project versions key the execution preferences by
					// project name; convert them to the project identifier.
					convertExecutionPreferences(configuration.getName(), adapter.getIdentifier(), true);
					
					// Take a missing description from the ITE project list.
					if (configuration.getDescription().isEmpty()) {
						configuration.setDescription(getDescriptionFromIteProjectList(configuration.getName()));
					}
				}
			}
			
			String location = configuration.getProjectLocation();
			String identifier = adapter.getIdentifier();
			
			// Lookup location/identifier from preferences
			String knownLocation = identifier.isEmpty() ? "" : preferences.get(identifier, "");
			String knownIdentifier = preferences.get(location, "");

			if (!knownLocation.isEmpty()) {
				location = knownLocation;
			}
			if (!knownIdentifier.isEmpty()) {
				identifier = knownIdentifier;
			} else {
				if (identifier.isEmpty()) {
					identifier = ProjectIdentifier.generate();
				}
			}

			// Save new identifier mapping
			adapter.setLocation(location);
			setIdentifier(adapter, location, identifier);
			
			// Lookup custom source root location
			if (configuration.isSourceRootEnabled() && configuration.getSourceRoot().isEmpty()) {
				configuration.setSourceRoot(sourceRootPreferences.get(identifier, ""));
			}
			
			return new ProjectEntry(adapter, configuration);
		} catch (Exception e) {
			throw new RuntimeException(String.format("Failed to read project at \"%s\"", projectFileOrLocation), e);
		}
	}

	/**
	 * Requires the configuration to be registered already, since getConfiguration throws
	 * otherwise. The result of mkdirs is not checked, so a failure shows up as the writer's
	 * IOException, rethrown as a RuntimeException.
	 */
	private void saveProjectFile(ProjectDescriptorAdapter adapter) {
		Assert.isNotNull(adapter, "adapter");
		ProjectConfiguration configuration = getConfiguration(adapter);
		File file = new File(configuration.getProjectFilePath());
		File parent = file.getParentFile();
		if (!parent.isDirectory()) {
			parent.mkdirs();
		}
		try {
			new TessyProjectFileWriter().write(file, adapter, configuration);
		} catch (IOException e) {
			throw new RuntimeException(String.format("Failed to write project file \"%s\"", file), e);
		}
	}
	
	private ProjectDescriptorAdapter findByIdentifier(String identifier) {
		Assert.isNotNull(identifier, "identifier");
		for (ProjectDescriptorAdapter adapter : projects) {
			if (adapter.getIdentifier().equals(identifier)) {
				return adapter;
			}
		}
		return null;
	}
	
	/**
	 * Every listed adapter has a configuration, because insertDescriptor adds both, so the lookup
	 * inside the loop does not throw.
	 */
	private ProjectDescriptorAdapter findByFile(File projectFile) {
		Assert.isNotNull(projectFile, "projectFile");
		for (ProjectDescriptorAdapter adapter : projects) {
			ProjectConfiguration configuration = getConfiguration(adapter);
			if (FileHelper.equals(new File(configuration.getProjectFilePath()), projectFile)) {
				return adapter;
			}
		}
		return null;
	}

	private ProjectDescriptorAdapter findByName(String projectName) {
		Assert.isNotNull(projectName, "projectName");
		for (ProjectDescriptorAdapter adapter : projects) {
			ProjectConfiguration configuration = getConfiguration(adapter);
			if (configuration.getName().equalsIgnoreCase(projectName)) {
				return adapter;
			}
		}
		return null;
	}
	
	/**
	 * TESSY and ITE projects are linked only by name, compared ignoring case; the first local ITE
	 * project that matches wins.
	 */
	private com.obbebex.ite.model.project.api.Project findIteProject(String name) {
		Assert.isNotNull(name, "name");
		for (com.obbebex.ite.model.project.api.Project project : projectService.getLocalProjects()) {
			if (project.getName().equalsIgnoreCase(name)) {
				return project;
			}
		}
		return null;
	}
	
	/**
	 * Name and description are pushed from the configuration to the ITE project; any failure is
	 * rethrown unchecked.
	 */
	private void updateIteProject(com.obbebex.ite.model.project.api.Project project, ProjectConfiguration configuration) {
		Assert.isNotNull(project, "project");
		Assert.isNotNull(configuration, "configuration");
		try {
			projectService.setName(project, configuration.getName());
			projectService.setDescription(project, configuration.getDescription());
		} catch (Exception e) {
			throw new RuntimeException("Failed to update project", e);
		}
	}
	
	/**
	 * Each default test mean is created only when no mean of that name exists, so reopening a
	 * project adds no duplicates and leaves user-changed aliases alone.
	 */
	private void setupIteProject(com.obbebex.ite.model.project.api.Project iteProject) {
		try {
			TestMean testMean = testMeanService.findTestMeanByName(iteProject, TESSY_DEFAULT_TEST_MEAN_UNIT_TEST);
			if (testMean == null) {
				testMean = testMeanService.createTestMean(iteProject,
						TESSY_DEFAULT_TEST_MEAN_UNIT_TEST);
				testMean.setAlias(TESSY_DEFAULT_TEST_MEAN_UNIT_TEST_ALIAS);
				testMean.setDescription(AUTOMATICALLY_GENERATED_FOR_UNIT_TEST);
			}
			testMean = testMeanService.findTestMeanByName(iteProject, TESSY_DEFAULT_TEST_MEAN_COMPONENT_TEST);
			if (testMean == null) {
				testMean = testMeanService.createTestMean(iteProject,
						TESSY_DEFAULT_TEST_MEAN_COMPONENT_TEST);
				testMean.setAlias(TESSY_DEFAULT_TEST_MEAN_COMPONENT_TEST_ALIAS);
				testMean.setDescription(AUTOMATICALLY_GENERATED_FOR_COMPONENT_TEST);
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to setup project", e);
		}
	}
	
	/**
	 * On a missing list or a read error this returns "", and loadProjectEntry then falls back to
	 * its default name.
	 */
	private String getNameFromIteProjectList(String projectLocation) {
		File workspaceLocation = workspaceLocationService.getWorkspaceLocation();
		File iteProjectList = ProjectFiles.getIteProjectList(workspaceLocation);
		if (iteProjectList.isFile()) {
			try {
				return new IteProjectListReader().getName(iteProjectList, projectLocation);
			} catch (Exception e) {
				Log.error("Failed to read project list", e);
				return "";
			}
		}
		return "";
	}

	/**
	 * Like getNameFromIteProjectList, but looks up the description by project name; "" leaves the
	 * description empty.
	 */
	private String getDescriptionFromIteProjectList(String projectName) {
		File workspaceLocation = workspaceLocationService.getWorkspaceLocation();
		File iteProjectList = ProjectFiles.getIteProjectList(workspaceLocation);
		if (iteProjectList.isFile()) {
			try {
				return new IteProjectListReader().getDescription(iteProjectList, projectName);
			} catch (Exception e) {
				Log.error("Failed to read project list", e);
				return "";
			}
		}
		return "";
	}
	
	/**
	 * In headless mode preferences are left alone. The name, not the identifier, is stored, and
	 * getProjectFromPreferences resolves it again through getDescriptorFromName.
	 */
	private void updateApplicationPreferences() {
		if (ApplicationPreferences.isHeadlessMode()) {
			return;
		}

		if (selectedProject == null) {
			ApplicationPreferences.setSelectedProject(null);
		} else {
			String projectName = getConfiguration(selectedProject).getName();
			ApplicationPreferences.setSelectedProject(projectName);
		}
	}

	/**
	 * Location keys and identifier keys share one node, so each is found by looking up the other.
	 */
	private void setIdentifier(ProjectDescriptorAdapter adapter, String location, String identifier) {
		adapter.setIdentifier(identifier);
		preferences.put(location, identifier);
		preferences.put(identifier, location);
	}
	
	/**
	 * Rewrites the workspace's execution preferences file, changing "#old=" to "#new=" in each
	 * line containing the old identifier. Example: old P1, new P2, line run#P1=x; with append the
	 * file keeps run#P1=x and gains run#P2=x, and without append only run#P2=x remains. Errors are
	 * logged, not thrown.
	 */
	private void convertExecutionPreferences(String oldIdentifier, String newIdentifier, boolean append) {
		if (oldIdentifier.equals(newIdentifier)) {
			return;
		}

		Scanner scanner = null;
		PrintWriter writer = null;
		try {
			// The path is relative to the workspace location and built with the platform
			// separator.
			String executionPreferencesPath = String.format(
				".metadata%s.plugins%sorg.eclipse.core.runtime%s.settings%scom.obbebex.tessy.ui.execution.prefs",
				File.separator, File.separator, File.separator, File.separator);
			File executionPreferencesFile = new File(workspaceLocationService.getWorkspaceLocation(), executionPreferencesPath);
			if (!executionPreferencesFile.isFile()) {
				// Nothing to do
				return;
			}
			
			String pattern = String.format("#%s=", oldIdentifier);
			String replacement = String.format("#%s=", newIdentifier);
			
			List<String> lines = new ArrayList<String>();
			scanner = new Scanner(executionPreferencesFile);
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				// Any line already containing the new identifier is taken as a finished
				// conversion; the method returns before the writer opens, so the file is
				// untouched.
				if (line.contains(newIdentifier)) {
					// Seems to be up-to-date already
					return;
				}
				if (line.contains(oldIdentifier)) {
					// Convert to new value
					if (append) {
						lines.add(line);
					}
					String convertedLine = line.replace(pattern, replacement);
					lines.add(convertedLine);
				} else {
					lines.add(line);
				}
			}
			// The writer is opened only after all lines are read, because opening a PrintWriter
			// truncates the file.
			writer = new PrintWriter(executionPreferencesFile);
			for (String line : lines) {
				writer.println(line);
			}
		} catch (Exception e) {
			Log.error("Failed to convert execution preferences", e);
		} finally {
			if (scanner != null) scanner.close();
			if (writer != null) writer.close();
		}
	}
	
	/**
	 * A configuration carried by the action takes precedence over the stored one; this is how
	 * UPDATE and EDIT pass new settings. It is expanded with the adapter's identifier, or with ""
	 * when the action names no project, as for CREATE.
	 */
	private ProjectExecutor createExecutor(ProjectActionConfiguration action) {
		ProjectDescriptor descriptor = action.getDescriptor();
		ProjectDescriptorAdapter adapter = descriptor == null ? null : getAdapter(descriptor);
		ProjectConfiguration configuration = action.getConfiguration();
		if (configuration == null && adapter != null) {
			configuration = getConfiguration(adapter);
		}
		if (configuration != null) {
			configuration = ProjectFiles.expandConfiguration(
				configuration, adapter == null ? "" : adapter.getIdentifier());
		}
		switch (action.getType()) {
		case CLONE: return new CloneExecutor(adapter, configuration);
		case CLOSE: return new CloseExecutor(adapter, configuration);
		case CREATE: return new CreateExecutor(adapter, configuration);
		case DELETE: return new DeleteExecutor(adapter, configuration);
		case EDIT: return new EditExecutor(adapter, configuration);
		case IMPORT: return new ImportExecutor(adapter, configuration);
		case LIST: return new ListExecutor(adapter, configuration);
		case OPEN: return new OpenExecutor(adapter, configuration);
		case REMOVE: return new RemoveExecutor(adapter, configuration);
		case SELECT: return new SelectExecutor(adapter, configuration);
		case TOGGLE_TEMPLATE: return new ToggleTemplateExecutor(adapter, configuration);
		case UPDATE: return new UpdateExecutor(adapter, configuration);
		// Action types without an executor get one whose result is a noop status.
		default: return new DefaultExecutor();
		}
	}
	
	/**
	 * Called only in headless mode, from ProjectExecutor.execute, to fix a validation error so the
	 * action can be retried; returning false stops the retry. For duplicate identifiers or names,
	 * the listed project found under that identifier or name is removed through a REMOVE action.
	 */
	private boolean resolveIssue(ProjectStatus status) {
		if (!status.isError()) {
			return true;
		}
		
		ProjectDescriptor descriptor = status.getResult();
		switch (status.getIssue()) {
		case PROJECT_NEEDS_IDENTITY_UPDATE: {
			updateIdentity(descriptor, true);
			return true;
		}
		case PROJECT_HAS_DUPLICATE_IDENTIFIER: {
			String identifier = descriptor.getIdentifier();
			ProjectDescriptor otherProjectWithSameIdentifier = getDescriptorFromIdentifier(identifier);
			return execute(ProjectActionConfiguration.removeProject(otherProjectWithSameIdentifier)).isOK();
		}
		case PROJECT_NEEDS_DATABASE_UPDATE: {
			updateDatabase(descriptor);
			return true;
		}
		case NAME_IS_DUPLICATE: {
			String name = getConfiguration(descriptor).getName();
			ProjectDescriptor otherProjectWithSameName = getDescriptorFromName(name);
			return execute(ProjectActionConfiguration.removeProject(otherProjectWithSameName)).isOK();
		}
		default:
			return false;
		}
	}
	
	/**
	 * Only the location and a name derived from it are set; for location /p the name is Project at
	 * "/p". The identifier and versions keep the adapter's defaults.
	 */
	private static ProjectEntry createDefaultEntry(String projectLocation) {
		// Placeholder entry for a project location without a readable project.
		ProjectDescriptorAdapter adapter = new ProjectDescriptorAdapter();
		adapter.setLocation(projectLocation);
		ProjectConfiguration configuration = new ProjectConfiguration();
		configuration.setName(String.format("Project at \"%s\"", projectLocation));
		configuration.setProjectLocation(projectLocation);
		return new ProjectEntry(adapter, configuration);
	}
	
	/**
	 * adapter is the source project and configuration describes the clone. The clone gets a new
	 * identifier from createDescriptor, its directories are filled from the source, and the
	 * execution preferences are duplicated; the clone is neither selected nor opened.
	 */
	private final class CloneExecutor extends ProjectExecutor {

		public CloneExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.CLONE, adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			ProjectConfiguration originalConfiguration = getConfiguration(adapter);

			// Create project directory and descriptor of the clone
			Directories.create(new File(configuration.getProjectLocation()));
			ProjectDescriptorAdapter clone = createDescriptor(configuration);
			
			// Copy folders recursively
			ProjectConfiguration newConfiguration = getConfiguration(clone);
			Map<File, File> directories = new HashMap<File, File>();
			directories.put(ProjectFiles.getPersistenceDirectory(new File(originalConfiguration.getDatabaseLocation())), 
						    ProjectFiles.getPersistenceDirectory(new File(newConfiguration.getDatabaseLocation()))); 
			directories.put(ProjectFiles.getWorkingDirectory(new File(originalConfiguration.getDatabaseLocation())), 
						    ProjectFiles.getWorkingDirectory(new File(newConfiguration.getDatabaseLocation())));
			directories.put(ProjectFiles.getConfigurationDirectory(new File(originalConfiguration.getProjectLocation())), 
							ProjectFiles.getConfigurationDirectory(new File(newConfiguration.getProjectLocation())));
			// A backup location outside either project root is not copied.
			if (FileHelper.contains(originalConfiguration.getProjectLocation(), originalConfiguration.getBackupLocation()) &&
				FileHelper.contains(newConfiguration.getProjectLocation(), newConfiguration.getBackupLocation())) {
				directories.put(new File(originalConfiguration.getBackupLocation()), 
							    new File(newConfiguration.getBackupLocation())); 
			}
			for (Map.Entry<File, File> entry : directories.entrySet()) {
				Directories.copy(entry.getKey(), entry.getValue());
			}
			
			// Copy execution preferences to the new identifier
			convertExecutionPreferences(adapter.getIdentifier(), clone.getIdentifier(), true);
			
			return ok(clone);
		}
		
	}
	
	/**
	 * Deselects first through a SelectExecutor without a project, then closes the ITE project
	 * behind the open project and clears the current and open project. A restart is always
	 * flagged, and the result is selectedProject, which is null after the deselect.
	 */
	private final class CloseExecutor extends ProjectExecutor {
		
		private final SelectExecutor selectDelegate;
		
		public CloseExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.CLOSE, adapter, configuration);
			selectDelegate = new SelectExecutor(null, null);
		}

		@Override
		protected ProjectStatus doExecute() {
			final ProjectStatus selectStatus = executeDelegate(selectDelegate);
			if (selectStatus.isError()) {
				return selectStatus;
			}

			// Close ITE project
			com.obbebex.ite.model.project.api.Project iteProject = ((ProjectProxy) openProject).getDelegate();
			if (iteProject.isOpen()) {
				iteProject.close();
			}
			projectService.setCurrentProject(null);
			
			// Clear open project
			openProject = null;
			ApplicationPreferences.setOpenProject(null);
			
			requireRestart();
			
			return ok(selectedProject);
		}
		
	}

	/**
	 * Registers and saves a new project through createDescriptor; it does not select or open it.
	 */
	private final class CreateExecutor extends ProjectExecutor {
		
		public CreateExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.CREATE, adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			final ProjectDescriptor newProject = createDescriptor(configuration);
			return ok(newProject);
		}
		
	}

	private final class DefaultExecutor extends ProjectExecutor {

		protected DefaultExecutor() {
			super(ProjectAction.NONE, null, null);
		}

		@Override
		protected ProjectStatus doExecute() {
			return noop();
		}
		
	}

	/**
	 * Deletes the project and database directories, logging rather than failing when one survives,
	 * then delegates to RemoveExecutor. The delegate validates only after the deletion, so a
	 * remove error still leaves the files deleted.
	 */
	private final class DeleteExecutor extends ProjectExecutor {
		
		private final RemoveExecutor removeDelegate;
		
		public DeleteExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.DELETE, adapter, configuration);
			removeDelegate = new RemoveExecutor(adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			// Delete project folder and database folder
			for (File directory : new File[] {
				new File(configuration.getProjectLocation()), 
				new File(configuration.getDatabaseLocation())}) {
				if (directory.isDirectory()) {
					FileUtilities.delete(directory);
				}
				// Checked again after deleting to detect a directory that FileUtilities.delete
				// could not fully remove.
				if (directory.isDirectory()) {
					Log.error(String.format("Failed to remove directory \"%s\"", directory.getAbsolutePath()));
				}
			}
			return executeDelegate(removeDelegate);
		}
		
	}
	
	/**
	 * Helpers for clone copying: copy fills a target only when it is new or empty, and otherwise
	 * silently skips, so existing files are never overwritten; an empty or missing source is
	 * skipped as well.
	 */
	private static final class Directories {
	
		public static void copy(File source, File target) {
			Assert.isNotNull(source, "source");
			Assert.isNotNull(target, "target");
			
			if (!source.isDirectory() || source.list().length == 0) {
				// Nothing to copy
				return;
			}
			create(target);
			if (target.listFiles().length == 0) {
				// Destination is empty, we can copy
				try {
					FileUtilities.copyDirectory(source, target);
				} catch (IOException e) {
					throw new RuntimeException(String.format("Failed to copy directory \"%s\"", source));
				}
			}
		}
		
		/**
		 * An existing directory is accepted; a failed mkdirs throws.
		 */
		public static void create(File directory) {
			Assert.isNotNull(directory, "directory");
			if (directory.isDirectory()) {
				return;
			}
			if (!directory.mkdirs()) {
				throw new RuntimeException(String.format("Failed to create directory \"%s\"", directory));
			}
		}
		
	}
	
	/**
	 * Runs its own EDIT validators, then the UPDATE validators and work of the delegate, passing
	 * on its restart flag.
	 */
	private final class EditExecutor extends ProjectExecutor {
		
		private final UpdateExecutor updateDelegate;
		
		public EditExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.EDIT, adapter, configuration);
			updateDelegate = new UpdateExecutor(adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			return executeDelegate(updateDelegate);
		}
		
	}
	
	/**
	 * Lists the project, then persists the list file only when the listing status is OK.
	 */
	private final class ImportExecutor extends ProjectExecutor {
		
		private final ListExecutor listDelegate;
		
		public ImportExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.IMPORT, adapter, configuration);
			listDelegate = new ListExecutor(adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			final ProjectStatus status = executeDelegate(listDelegate);
			if (status.isOK()) {
				saveProjectList();
			}
			return status;
		}
		
	}

	/**
	 * Changes only the in-memory collections; callers such as ImportExecutor and doInitialize
	 * persist the list file.
	 */
	private final class ListExecutor extends ProjectExecutor {
		
		public ListExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.LIST, adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			insertDescriptor(adapter, configuration);
			return ok(adapter);
		}
		
	}
	
	/**
	 * All messages go to the Activator's log under the plug-in id "tessy.common.model".
	 */
	private static final class Log {

		public static void error(String message) {
			status(new Status(IStatus.ERROR, "tessy.common.model", message));
		}
		
		public static void error(String message, Throwable exception) {
			status(new Status(IStatus.ERROR, "tessy.common.model", message, exception));
		}
		
		public static void warning(String message) {
			status(new Status(IStatus.WARNING, "tessy.common.model", message));
		}
		
		public static void status(IStatus status) {
			Activator.getDefault().getLog().log(status);
		}
		
	}
	
	/**
	 * Selects the project first, importing it into the list if needed, then opens it. Only one
	 * project is open at a time: switching while another is open returns OK with the restart flag
	 * and leaves openProject unchanged.
	 */
	private final class OpenExecutor extends ProjectExecutor {
		
		private final SelectExecutor selectDelegate;
		
		public OpenExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.OPEN, adapter, configuration);
			selectDelegate = new SelectExecutor(adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			final ProjectStatus selectStatus = executeDelegate(selectDelegate);
			if (selectStatus.isError()) {
				return selectStatus;
			}
			if (selectedProject == null) {
				// Nothing to open
				return noop();
			}
			if (isOpen(selectedProject)) {
				// Already open
				return noop();
			}
			if (openProject != null) {
				// Open another project -- require restart
				requireRestart();
				return ok(selectedProject);
			}
			
			// Uses the stored configuration of the selected project, not the executor's own field.
			ProjectConfiguration configuration = getConfiguration(selectedProject);
			String name = configuration.getName();
			File databaseLocation = new File(configuration.getDatabaseLocation());
			File iteDatabaseLocation = ProjectFiles.getIteDatabaseDirectory(databaseLocation);
			com.obbebex.ite.model.project.api.Project iteProject = findIteProject(name);
			try {
				if (iteProject == null) {
					// Project needs to be imported
					if (iteDatabaseLocation.isDirectory()) {
						iteProject = projectService.importProjectFolder(iteDatabaseLocation);
					} else {
						iteProject = projectService.createLocalProject(TessyProjectType.getInstance(), name, iteDatabaseLocation);
					}
				}
		    } catch (Exception e) {
		    	throw new RuntimeException("Failed to setup project", e);
		    }
			
			// Update configured project name and description
			updateIteProject(iteProject, configuration);
			
			// Create the default test means if missing
			setupIteProject(iteProject);

			// Open the project
			if (!iteProject.isOpen()) {
				iteProject.open();
			}
			
			// Create the TESSY project for the opened ITE project
			openProject = TessyObjectFactory.getInstance().createProject(
				iteProject, selectedProject, configuration);

			// Set current project
			projectService.setCurrentProject(iteProject);
			
			// Persist preference
			ApplicationPreferences.setOpenProject(name);
			
			return ok(selectedProject);
		}
		
	}
	
	/**
	 * Wrapper around {@link Preferences} that maps keys of 80 or more characters
	 * onto shorter keys by replacing leading key segments with generated
	 * "#n#" prefix tokens.
	 */
	private static final class PreferenceProxy {
		
		/**
		 * The token counter is stored in the same node, starts at 1 and is kept separately for
		 * each node.
		 */
		private static final String NEXT_ID = "nextToken";
		private final Preferences preferences;
		private int nextId;

		public PreferenceProxy(Class<?> c) {
			this(Preferences.userNodeForPackage(c));
		}
		
		public PreferenceProxy(Preferences preferences) {
			super();
			this.preferences = preferences;
			this.nextId = preferences.getInt(NEXT_ID, 1);
		}
		
		/**
		 * A key whose token chain has never been stored makes find return "", which gives
		 * defaultValue; a short key is used unchanged.
		 */
		public String get(String key, String defaultValue) {
			String value = find(key, false);
			if (value.isEmpty()) {
				return defaultValue;
			} else {
				return preferences.get(value, defaultValue);
			}
		}

		public void put(String key, String value) {
			preferences.put(find(key, true), value);
		}
		
		/**
		 * Removes only the final, shortened key; the tokens stored for its leading segments stay.
		 */
		public void remove(String key) {
			String value = find(key, false);
			if (!value.isEmpty()) {
				preferences.remove(value);
			}
		}
		
		public PreferenceProxy node(String pathName) {
			return new PreferenceProxy(preferences.node(pathName));
		}
		
		/**
		 * Preferences.MAX_KEY_LENGTH is 80. Example with a 170-character key: its first 80
		 * characters map to token #1#, then #1# plus the next 77 characters, exactly 80, map to
		 * #2#, and the result is #2# plus the last 13 characters. Every stored token key is
		 * exactly 80 long, and the returned key is shorter.
		 */
		private String find(String key, boolean create) {
			final int maxLength = 80;
			String prefix = "";
			// If the key is too long, replace its leading part
			// by a stored prefix token.
			while (key.length() + prefix.length() >= maxLength) {
				int index = maxLength - prefix.length();
				String token = prefix + key.substring(0, index);
				key = key.substring(index);
				prefix = preferences.get(token, "");
				if (prefix.isEmpty()) {
					// Lookups do not allocate tokens; "" tells callers the key is unknown.
					if (!create) {
						return "";
					}
					prefix = "#" + nextId + "#";
					// The counter is persisted at each allocation, so tokens stay unique across
					// restarts.
					preferences.putInt(NEXT_ID, ++nextId);
					preferences.put(token, prefix);
				}
			}
			return prefix + key;
		}

	}
	
	/**
	 * Runs validation before doExecute and records, per instance, whether the result needs a
	 * restart; delegates pass this flag up through executeDelegate.
	 */
	private abstract class ProjectExecutor {

		private final ProjectAction action;
		protected final ProjectDescriptorAdapter adapter;
		protected final ProjectConfiguration configuration;
		private boolean requireRestart;
		
		protected ProjectExecutor(ProjectAction action, ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super();
			this.action = action;
			this.adapter = adapter;
			this.configuration = configuration;
		}
		
		/**
		 * Noop validators run first, and a noop status means execute returns without doing work.
		 * Issue validators then run in the order given by Issues.getFor, the first error wins, and
		 * a validator whose setup returns false is skipped; runtime exceptions become a logged
		 * INTERNAL_ERROR.
		 */
		public final ProjectStatus validate() {
			try {
				// Check noop
				final NoopValidator noopValidator = NoopValidators.createFor(action);
				if (setup(noopValidator) && noopValidator.isNoop()) {
					return ProjectStatus.noop(action, adapter);
				}
				
				// Validate against issues
				final List<ProjectStatus.Issue> issues = Issues.getFor(action);
				for (final ProjectStatus.Issue issue : issues) {
					final ErrorValidator errorValidator = ErrorValidators.createFor(issue);
					if (setup(errorValidator) && errorValidator.isError()) {
						return ProjectStatus.error(action, adapter, issue);
					}
				}
				
				return ProjectStatus.ok(action, adapter);
			} catch (RuntimeException e) {
				Log.error(String.format("Failed to validate project configuration for action \"%s\"", action.getWording()), e);
				return ProjectStatus.error(action, adapter, ProjectStatus.Issue.INTERNAL_ERROR);
			}
		}

		private boolean setup(Validator validator) {
			return validator.setup(TessyProjectServiceImpl.this, adapter, configuration);
		}
		
		/**
		 * Any status that is not OK, such as an error or a noop, is returned without running
		 * doExecute. A successful result is rebuilt with the RESTART flag when a restart was
		 * requested, keeping the same result descriptor.
		 */
		public final ProjectStatus execute() {
			try {
				ProjectStatus status = validate();
				if (ApplicationPreferences.isHeadlessMode() && status.isError()) {
					if (resolveIssue(status)) {
						// The retry calls execute again, so validation runs anew after the issue
						// has been resolved.
						return execute();
					}
				}

				if (!status.isOK()) {
					return status;
				}
				
				status = doExecute();
				if (status.isOK() && isRestartRequired()) {
					status = ProjectStatus.ok(action, status.getResult(), ProjectStatus.Flag.RESTART);
				}
				return status;
			} catch (RuntimeException e) {
				Log.error(String.format("Failed to execute project action \"%s\"", action.getWording()), e);
				return ProjectStatus.error(action, adapter, ProjectStatus.Issue.INTERNAL_ERROR);
			}
		}
		
		/**
		 * The delegate runs its full execute, including its own validation; its restart need is
		 * taken over unless it failed, and its status is returned unchanged for the caller to
		 * check.
		 */
		protected final ProjectStatus executeDelegate(ProjectExecutor delegate) {
			ProjectStatus status = delegate.execute();
			if (!status.isError()) {
				if (delegate.isRestartRequired()) {
					requireRestart();
				}
			}
			return status;
		}

		protected abstract ProjectStatus doExecute();
		
		public final boolean isRestartRequired() {
			return requireRestart;
		}

		protected final void requireRestart() {
			this.requireRestart = true;
		}
		
		protected final ProjectStatus ok(ProjectDescriptor descriptor) {
			return ProjectStatus.ok(action, descriptor);
		}

		protected final ProjectStatus noop() {
			return ProjectStatus.noop(action, adapter);
		}
	}

	/**
	 * Removes the ITE project with the configured name, then removes the project from the list and
	 * saves the list file; files on disk are not deleted here.
	 */
	private final class RemoveExecutor extends ProjectExecutor {
		
		public RemoveExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.REMOVE, adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			// Remove project from ITE
			projectService.removeLocalProject(configuration.getName());
			
			// Remove from project list
			removeDescriptor(adapter, configuration);
			
			saveProjectList();
			
			return ok(adapter);
		}
		
	}

	/**
	 * A null adapter deselects. An adapter not yet listed is first imported, which lists it and
	 * saves the list file, and the selected name is then stored in application preferences.
	 */
	private final class SelectExecutor extends ProjectExecutor {
		
		private final ImportExecutor importDelegate;
		
		public SelectExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.SELECT, adapter, configuration);
			importDelegate = new ImportExecutor(adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			// If a project was pre-selected from command line or preferences,
			// it is no longer pre-selected...
			initialProject = null;

			// Select the project
			if (adapter == null) {
				selectedProject = null;
			} else {
				if (!projects.contains(adapter)) {
					ProjectStatus importStatus = executeDelegate(importDelegate);
					if (importStatus.isError()) {
						return importStatus;
					}
				}
				selectedProject = adapter;
			}
			
			// Update application preferences
			updateApplicationPreferences();
			
			return ok(adapter);
		}
		
	}

	/**
	 * The writability check comes before the flag flips, so a read-only project file leaves the
	 * in-memory descriptor unchanged.
	 */
	private final class ToggleTemplateExecutor extends ProjectExecutor {
		
		public ToggleTemplateExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.TOGGLE_TEMPLATE, adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			checkProjectFile(configuration);
			adapter.setTemplateProject(!adapter.isTemplateProject());
			updateDescriptor(adapter);
			return ok(adapter);
		}
		
	}

	/**
	 * configuration holds the new settings, but the project file name is kept from the current
	 * configuration. For an open project, a restart is flagged when the source root is turned on
	 * or off or, with its state unchanged, when the expanded paths differ: both enabled with
	 * /a/src and /a/src2 gives a restart.
	 */
	private final class UpdateExecutor extends ProjectExecutor {
		
		public UpdateExecutor(ProjectDescriptorAdapter adapter, ProjectConfiguration configuration) {
			super(ProjectAction.UPDATE, adapter, configuration);
		}

		@Override
		protected ProjectStatus doExecute() {
			ProjectConfiguration currentConfiguration = getConfiguration(adapter);
			checkProjectFile(configuration);
			configuration.setProjectFileName(currentConfiguration.getProjectFileName());
			updateDescriptor(adapter, configuration);
			// Looked up by the old name, because updateIteProject below renames the ITE project to
			// the new name.
			com.obbebex.ite.model.project.api.Project iteProject = findIteProject(currentConfiguration.getName());
			if (iteProject != null) {
				updateIteProject(iteProject, configuration);
			}
			if (isOpen(adapter)) {
				openProject.setProjectConfiguration(configuration);
				boolean oldIsSourceRootEnabled = currentConfiguration.isSourceRootEnabled();
				boolean newIsSourceRootEnabled = configuration.isSourceRootEnabled();
				boolean isSourceRootModified = oldIsSourceRootEnabled ^ newIsSourceRootEnabled;
				if (!isSourceRootModified) {
					// Both roots are expanded through the current project, so differences in
					// notation alone do not trigger a restart.
					Project project = TessyProject.getCurrent();
					String oldSourceRoot = project.expand(currentConfiguration.getSourceRoot());
					String newSourceRoot = project.expand(configuration.getSourceRoot());
					isSourceRootModified = !FileHelper.equals(oldSourceRoot, newSourceRoot);
				}
				if (isSourceRootModified) {
					requireRestart();
				}
			}
			return ok(adapter);
		}
		
	}
	
}
