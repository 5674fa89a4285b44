/*
 * Wraps a project delegate as a TESSY project tree node that also serves as its own proxy, keeping
 * the project's folders, root attributes, configuration files and child test-definition documents
 * in step with a ProjectConfiguration. The constructor finds or creates the persistence record,
 * then passes the configuration through setProjectConfiguration. That method lays out folders,
 * rewrites the PROJECTROOT and SOURCEROOT attributes and preference defaults, resolves the
 * configuration XML and turns it into an INI file that is pushed to the environment service.
 * Finally it writes both paths to the user preferences node. Children are test-definition
 * documents fetched from and deleted through TestDefinitionDocumentService.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.model.common.api.exception.IteException;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocumentService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.Activator;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.CoverageConfiguration;
import com.obbebex.tessy.model.common.api.CoverageSelection;
import com.obbebex.tessy.model.common.api.CoverageSelectionProvider;
import com.obbebex.tessy.model.common.api.DefaultCommitConflictCallback;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.persistence.api.IPersistanceManager;
import com.obbebex.tessy.model.persistence.api.IPersistanceManagerService;
import com.obbebex.tessy.model.persistence.api.IProjectDAO;
import com.obbebex.tessy.model.project.api.ProjectConfiguration;
import com.obbebex.tessy.model.project.api.ProjectDescriptor;
import com.obbebex.tessy.model.project.api.ProjectFiles;
import com.obbebex.tessy.model.proxy.api.ProjectProxy;
import com.obbebex.tessy.model.proxy.impl.ITEProjectProxy;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("restriction")
public class ProjectAdapter extends AbstractTessyObject<ITEProjectProxy, IProjectDAO, Project> implements
		com.obbebex.tessy.model.common.api.Project, ProjectProxy {

	/**
	 * Resolved configuration XML; once set, setupConfigFile returns it unchanged until
	 * setConfigurationXmlFile clears it.
	 */
	private File fConfigurationXMLFile;
	/**
	 * INI file produced from the XML; createRegistryEntries reads it, so it must be set before
	 * that runs.
	 */
	private File fConfigurationINIFile;
	private File fProjectRoot;
	private File fSourceRoot;
	private File fConfigurationFolder;
	private File fBackupFolder;
	
	private final CoverageSelectionProvider fCoverageSelectionProvider;
	private final CoverageConfiguration fCoverageConfiguration;
	
	private final ProjectDescriptor fDescriptor;
	private ProjectConfiguration fProjectConfiguration;

	/**
	 * The persistence object must be set before setProjectConfiguration, because that method
	 * writes name and description through it; the coverage adapters are built last, after folders
	 * and configuration exist.
	 */
	@SuppressWarnings("deprecation")
	ProjectAdapter(Project delegate, ProjectDescriptor descriptor,
			ProjectConfiguration configuration, EventService eventService) {
		super(null, new ITEProjectProxy(delegate), eventService);
		
		Assert.isNotNull(descriptor, "descriptor");
		Assert.isNotNull(configuration, "configuration");
		
		this.fDescriptor = descriptor;

		// The delegate's element id is the foreign key that links it to its persistence record, so
		// a missing id is fatal.
		Long id = delegate.getElementId();
		if (id == null) {
			throw new RuntimeException("can't find id for delegate object");
		}

		IPersistanceManager pm = Services.require(IPersistanceManagerService.class).getPersistanceManager();

		IProjectDAO po = null;

		// The entity manager is bound to this delegate before the lookup and create calls below
		// use it.
		pm.setEntityManager(delegate);
		
		// Existing projects reuse their stored record; otherwise one is created under the
		// configured name.
		if ((po = pm.getProjectByForeignId(id)) == null) {
			po = pm.createProject(id, configuration.getName());
		}

		if (po == null) {
			throw new RuntimeException("failed to create persistance object");
		}

		this.setPersistenceObject(po);
		this.setProjectConfiguration(configuration);
		this.createRegistryEntries();
		this.fCoverageSelectionProvider = new CoverageSelectionProviderAdapter(this, this.fEventService);
		this.fCoverageConfiguration = new CoverageConfigurationAdapter(this, this.fEventService);
	}

	@SuppressWarnings("unchecked")
	private void setPersistenceObject(IProjectDAO po) {
		super.setPersistenceObject(po, null);
	}

	private void setupFolders(ProjectConfiguration configuration) {
		ProjectFiles.setupFolders(configuration, fDescriptor.getIdentifier());
		
		File projectRoot = new File(configuration.getProjectRoot());
		File sourceRoot = new File(configuration.getSourceRoot());
		File projectLocation = new File(configuration.getProjectLocation());
		File databaseLocation = new File(configuration.getDatabaseLocation());
		File backupLocation = new File(configuration.getBackupLocation());

		this.fProjectRoot = projectRoot;
		// With the source root disabled, getSourceRoot falls back to the project root.
		this.fSourceRoot = configuration.isSourceRootEnabled() ? sourceRoot : projectRoot;
		// fDatabaseFolder and fWorkFolder are not declared here, so they are inherited fields;
		// both derive from the database location.
		this.fDatabaseFolder = ProjectFiles.getTessyProjectDatabaseDirectory(databaseLocation);
		this.fWorkFolder = ProjectFiles.getWorkingDirectory(databaseLocation);

		this.fConfigurationFolder = ProjectFiles.getConfigurationDirectory(projectLocation);
		this.fBackupFolder = backupLocation;
	}

	@SuppressWarnings("deprecation")
	private void setupProjectRoot(ProjectConfiguration configuration) {

		File projectRoot = new File(configuration.getProjectRoot());

		String key = "PROJECTROOT";

		// Removing first leaves exactly one PROJECTROOT attribute after repeated configuration
		// updates.
		if (this.getAttribute(key) != null) {
			this.removeAttribute(key);
		}

		long flags = 1610612865L;

		// The attribute is added before the directory check, so on an invalid root it already
		// holds the new path when the exception is thrown.
		this.addAttribute(AttributeFactory.createAttribute(key, Attribute.Type.FOLDER, projectRoot.getAbsolutePath(), flags));

		if (projectRoot.isDirectory() == false) {
			FileUtilities.trace("Invalid project root: \"%s\"\n", projectRoot.getAbsolutePath());
			throw new RuntimeException("Invalid project root");
		}
	}

	@SuppressWarnings("deprecation")
	private void setupSourceRoot(ProjectConfiguration configuration) {

		File sourceRoot = new File(configuration.getSourceRoot());

		String key = "SOURCEROOT";

		// The old SOURCEROOT attribute is always dropped; it is re-added only in the enabled
		// branch, so disabling leaves none.
		if (this.getAttribute(key) != null) {
			this.removeAttribute(key);
		}

		
		PreferenceService preferenceService = Services.require(PreferenceService.class);
		// Directory dialogs whose starting folder follows the source root setting.
		String[] preferenceKeys = new String[] { "dialog.addSourceFileDirectory", "dialog.addIncludeDirectory", };

		
		if (configuration.isSourceRootEnabled() == true) {

			long flags = 1610612865L;

			this.addAttribute(AttributeFactory.createAttribute(key, Attribute.Type.FOLDER, sourceRoot.getAbsolutePath(), flags));

			if (sourceRoot.isDirectory() == false) {
				FileUtilities.trace("Invalid source root: \"%s\"\n", sourceRoot.getAbsolutePath());
				throw new RuntimeException("Invalid source root");
			}

			// Only preferences still at their default switch to "$(SOURCEROOT)", which keeps
			// user-chosen folders.
			for (String i : preferenceKeys) {
				if (preferenceService.getDefaultString(i).equals(preferenceService.getString(i))) {
					preferenceService.setValue(i, "$(SOURCEROOT)");
				}
			}


		} else {
			// Undoes the switch above: only values that are exactly "$(SOURCEROOT)" go back to
			// their default.
			for (String i : preferenceKeys) {
				if ("$(SOURCEROOT)".equals(preferenceService.getString(i))) {
					preferenceService.setValue(i, preferenceService.getDefaultString(i));
				}
			}
		}	
	}

	/**
	 * The INI path is derived from the resolved XML; an existing INI is reused unless
	 * compareFileTimes of INI against XML is negative, in which case it is regenerated, and a
	 * missing INI is always generated before it is installed as the environment.
	 */
	private void checkConfigFile(File file) {

		file = new File(FileUtilities.getConfigurationFile(setupConfigFile(file).getAbsolutePath()));

		if (file.isFile()) {
			this.fConfigurationINIFile = file;
			if (FileUtilities.compareFileTimes(this.fConfigurationINIFile, this.fConfigurationXMLFile) < 0) {
				createConfigurationFile(this.fConfigurationXMLFile, this.fProjectRoot);
			}
		} else {
			createConfigurationFile(this.fConfigurationXMLFile, this.fProjectRoot);
		}

		if (this.fConfigurationINIFile != null) {
			Services.require(TessyEnvironmentService.class).setEnvironment(this.fConfigurationINIFile);
		} else {
			throw new RuntimeException("Failed to setup configuration");
		}
	}

	/**
	 * Resolution order: the cached XML, then the given file if it exists, then configuration.xml
	 * in the configuration folder, then default_configuration.xml there, and as a last step a copy
	 * of the install's default into configuration.xml.
	 */
	private File setupConfigFile(File file) {

		if (this.fConfigurationXMLFile != null) {
			return this.fConfigurationXMLFile;
		}

		if (file != null) {
			if (file.isFile()) {
				this.fConfigurationXMLFile = file;
				return this.fConfigurationXMLFile;
			} else {
				// A missing explicit file is not fatal; it is logged as a warning and resolution
				// falls through to the folder defaults.
				String message = String.format("Configuration file `%s` not found; using default Configuration.\n", file);
				Activator.getDefault().getLog().log(new Status(Status.WARNING, "tessy.common.model", message));
				FileUtilities.trace("%s\n", message);
			}
		}

		// Set before the existence check so that, if no default exists, the install copy is
		// written to this path and it stays the resolved XML.
		this.fConfigurationXMLFile = new File(this.fConfigurationFolder, "configuration.xml");

		if (!this.fConfigurationXMLFile.exists()) {
			File default_configuration = new File(this.fConfigurationFolder, "default_configuration.xml");
			if (default_configuration.exists()) {
				this.fConfigurationXMLFile = default_configuration;
			} else {
				file = new File(String.format("%s/config/configuration.file.default.xml", FileUtilities.getInstallPath()));
				try {
					FileUtilities.copyFile(file, this.fConfigurationXMLFile);
				} catch (Throwable t) {
					FileUtilities.trace("Failed to copy configuration file `%s` to `%s`; %s\n", file.getAbsolutePath(), this.fConfigurationXMLFile
							.getAbsolutePath(), (t.getMessage() == null) ? "unknwon error" : t.getMessage());
					throw new RuntimeException("Failed to copy configuration file");
				}
			}
		}

		return this.fConfigurationXMLFile;
	}

	/**
	 * Runs ee.jar from the install's bin/legacy folder on the running JVM to turn the XML into an
	 * INI; a non-zero exit code or a missing INI afterwards raises an exception.
	 */
	private void createConfigurationFile(File configuration_xml, File project_root) {

		String ini_file_name;

		String folder = String.format("%s/bin/legacy", FileUtilities.getInstallPath());
		String javaExecutable = new File(System.getProperty("java.home"), "bin/java").getPath();


		// Example: install path /opt/t, java.home /jre and XML /p/c.xml give
		// "/opt/t/bin/legacy:@:/jre/bin/java -jar "/opt/t/bin/legacy/ee.jar" -file "/p/c.xml"",
		// which FileUtilities.execute then runs.
		String command = String.format("%s:@:%s -jar \"%s/ee.jar\" -file \"%s\"", folder, javaExecutable, folder, configuration_xml.getAbsolutePath());

		if (project_root != null) {
			command = command + String.format(" -project-root \"%s\"", project_root);
		}

		// Cleared first so that a failed run never leaves the previous INI looking valid.
		this.fConfigurationINIFile = null;

		if (FileUtilities.execute(command) != 0) {
			throw new RuntimeException(String.format("Failed to create configuration for `%s`; loading default Configuration.\n", configuration_xml.getAbsolutePath()));
		}

		// The INI name is derived from the field rather than the parameter; both callers pass the
		// field, so they match.
		if ((ini_file_name = FileUtilities.getConfigurationFile(this.fConfigurationXMLFile.getAbsolutePath())) != null) {
			if (!ini_file_name.isEmpty()) {
				this.fConfigurationINIFile = new File(ini_file_name);
			}
		}

		if ((this.fConfigurationINIFile == null) || (!this.fConfigurationINIFile.exists())) {
			throw new RuntimeException(String.format("Failed to create configuration for `%s`; loading default Configuration.\n", configuration_xml.getAbsolutePath()));
		}
	}

	/**
	 * Writes under the Java user preferences tree; needs fConfigurationINIFile and fProjectRoot to
	 * be non-null, so it only works after setProjectConfiguration has succeeded.
	 */
	private void createRegistryEntries() {
		
		Preferences node = Preferences.userRoot().node(
				"com/obbebex/tessy/application/project");
	
		node.put("Configuration File", this.fConfigurationINIFile.getAbsolutePath());
		node.put("Project Root", this.fProjectRoot.getAbsolutePath());

	}

	@Override
	public com.obbebex.tessy.model.common.api.Project getProject() {
		return this;
	}


	@Override
	public File getDatabaseFolder() {
		return this.fDatabaseFolder;
	}

	@Override
	public void commit() {
		return;
	}

	@SuppressWarnings("unchecked")
	@Override
	public DocumentAdapter createDocument(String name) {

		TestDefinitionDocumentService service = Services.require(TestDefinitionDocumentService.class);
		// The document is created and committed through the service first, so the returned adapter
		// wraps a stored document.
		TestDefinitionDocument delegate = service.createTestDefinitionDocument(this.getDelegate());
	
		delegate.setTitle(name);
	
		try {
			delegate.commitAllDocumentChanges("Initially created by TESSY", false, false, null, new DefaultCommitConflictCallback());
		} catch (Throwable t) {
			// A failed commit is rethrown unchecked, and no adapter is created or inserted.
			throw new RuntimeException(t);
		}

		
		DocumentAdapter document = TessyObjectFactory.getInstance().createDocument(this, delegate);
		
		// Inserts the new adapter into the cached children so the tree shows it without a full
		// reload.
		this.refreshChildrenAfterInsert(document);
		
		return document;
	}

	@Override
	protected boolean doRemoveChild(AbstractTessyObject<?, ?, ?> child) {
	
		try {
			// Assumes every child's delegate is a TestDefinitionDocument; deletion failures
			// surface as RuntimeException, and otherwise the result is true.
			Services.require(TestDefinitionDocumentService.class).deleteTestDefinitionDocument((TestDefinitionDocument) child.getDelegate());
		} catch (IteException e) {
			throw new RuntimeException(e);
		}
	
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<TessyObject<?>> doGetChildren() {
	
		TessyObjectFactory factory = TessyObjectFactory.getInstance();
		List<TessyObject<?>> result = new ArrayList<TessyObject<?>>();
	
		TestDefinitionDocumentService service = Services
				.require(TestDefinitionDocumentService.class);
		
		List<? extends TestDefinitionDocument> documents = service.getTestDefinitionDocuments(this.getDelegate());
		
		// A null list from the service yields an empty child list.
		if (documents != null) {
			for (TestDefinitionDocument i : documents) {
				result.add(factory.getDocument(this, i));
			}
		}
		return result;
	}

	@Override
	protected boolean doHasChildren() {

		// Uses the inherited child list, which may load children through doGetChildren.
		if (this.getChilds().size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void doRemoveAllChildren() {
	
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public DropType accept(TessyTreeItem drag) {

		// Only documents may be dropped onto a project; every other item is refused.
		if (drag instanceof Document) {
			return DropType.DROP_IN;
		} else {
			return DropType.NO_DROP;
		}
	}

	@Override
	public Object copy(TessyTreeItem parent, IServletProgress progress) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public void move(TessyTreeItem parent, IServletProgress progress) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public File getProjectRoot() {
		return this.fProjectRoot;
	}

	@Override
	public File getSourceRoot() {
		return this.fSourceRoot;
	}

	@Override
	public List<Document> getDocumentList() {

		List<Document> result = new ArrayList<Document>();

		// Every child is cast to Document, so a child of any other type would raise
		// ClassCastException.
		for (TessyObject<?> i : this.getChildren()) {
			result.add((Document) i);
		}

		return result;
	}

	@Override
	public File getTessyRoot() {
		// The TESSY root is the parent of the folder returned by getWorkingFolder.
		return this.getWorkingFolder().getParentFile();
	}

	@Override
	public File getConfigurationXmlFile() {
		return this.fConfigurationXMLFile;
	}

	@Override
	public File getConfigurationIniFile() {
		return this.fConfigurationINIFile;
	}

	@Override
	protected void removeObject() {
	}


	@Override
	public AttributedObject copyObject(AttributedObject parent) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public void moveObject(AttributedObject parent) {
		throw new UnsupportedOperationException("operation not supported");
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public File getBackupFolder() {
		return this.fBackupFolder;
	}

	@Override
	public File getConfigurationFolder() {
		return this.fConfigurationFolder;
	}

	/**
	 * Clearing the cached XML makes setupConfigFile resolve the given file again; on any failure
	 * both file fields are restored before the exception is wrapped and rethrown.
	 */
	private void setConfigurationXmlFile(File file) {
		
		File configuration_xml = this.fConfigurationXMLFile;
		File configuration_ini = this.fConfigurationINIFile;
		
		try {
			this.fConfigurationXMLFile = null;
			
			this.checkConfigFile(file);
			this.createRegistryEntries();
			
			// Listeners get ENVIRONMENT only after the INI and registry entries have been updated.
			this.fEventService.fireEvent(this, TessyEvent.ENVIRONMENT);
			
		} catch (Throwable t) {
		
			this.fConfigurationXMLFile = configuration_xml;
			this.fConfigurationINIFile = configuration_ini;
			
			// file is null when the default configuration is used
			throw new RuntimeException(String.format("Failed to set configuration file `%s`", (file == null) ? null : file.getAbsolutePath()), t);
		}
	}

	@Override
	public CoverageSelection getCoverageSelection() {
		return this.fCoverageSelectionProvider.getCoverageSelection();
	}

	@Override
	public void setCoverageSelection(CoverageSelection selection) {
		this.fCoverageSelectionProvider.setCoverageSelection(selection);
	}

	@Override
	public CoverageConfiguration getCoverageConfiguration() {
		return this.fCoverageConfiguration;
	}

	@Override
	public String getIdentifier() {
		return this.fDescriptor.getIdentifier();
	}

	@Override
	public ProjectDescriptor getProjectDescriptor() {
		return this.fDescriptor;
	}

	@Override
	public ProjectConfiguration getProjectConfiguration() {
		// Returns a new instance built from the stored configuration, so callers edit it rather
		// than the field.
		return new ProjectConfiguration(fProjectConfiguration);
	}

	@Override
	public void setProjectConfiguration(ProjectConfiguration configuration) {
				
		// When a support root exists, the passed configuration is modified: the project root
		// becomes its PROJECTROOT folder, and the configuration file becomes the first entry of
		// support.tgz/root/config/.active, if there is one.
		File supportRoot = FileUtilities.getSupportRoot();
		
		if (supportRoot != null) {
			
			configuration.setProjectRoot(String.format("%s%sPROJECTROOT", supportRoot.getAbsolutePath(), File.separator));

			File directory = new File(supportRoot, String.format("support.tgz%sroot%sconfig%s.active", File.separator, File.separator, File.separator));

			if (directory.isDirectory() == true) {
				File[] files = directory.listFiles();
				if (files.length > 0) {
					configuration.setConfigurationFile(files[0].getAbsolutePath());
				}
			}
		}
		
		// Unchanged configurations are skipped; the compare happens after the support-root
		// rewrite, so the rewritten values are the ones compared.
		if (ProjectConfiguration.equals(this.fProjectConfiguration, configuration)) {
			return;
		}

		try {

			// Name and description changes go to the persistence object, because this class's
			// setName and setDescription throw.
			if (!configuration.getName().equals(this.getName())) {
				this.fPersistenceObject.setName(configuration.getName());
			}

			if (!configuration.getDescription().equals(this.getDescription())) {
				this.fPersistenceObject.setDescription(configuration.getDescription());
			}

			// The order matters: folders first, because setupConfigFile relies on
			// fConfigurationFolder and fProjectRoot.
			this.setupFolders(configuration);
			this.setupProjectRoot(configuration);
			this.setupSourceRoot(configuration);

			String configurationFile = configuration.getConfigurationFile();
			// An empty configuration-file string means "use the default", passed down as null.
			File file = configurationFile.isEmpty() ? null : new File(configurationFile);

			// On first setup there is nothing to roll back, so checkConfigFile is called directly;
			// later updates go through setConfigurationXmlFile, which restores the old files and
			// fires ENVIRONMENT.
			if (this.fConfigurationXMLFile == null) {
				this.checkConfigFile(file);
			} else {
				this.setConfigurationXmlFile(file);
			}

			this.createRegistryEntries();

		} catch (RuntimeException e) {
			throw new RuntimeException("Failed to update project configuration", e);
		}

		// The configuration is stored only after every step succeeds, so a failed update keeps the
		// previous one and a retry is not skipped as unchanged.
		this.fProjectConfiguration = new ProjectConfiguration(configuration);
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDescription(String description) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Identity is the descriptor identifier, so this equals any Project implementation with the
	 * same identifier; hashCode uses the same key.
	 */
	@Override
	public final boolean equals(Object other) {
		
		if (other == this) {
			return true;
		}
		
		if (!(other instanceof com.obbebex.tessy.model.common.api.Project)) {
			return false;
		}
		
		return this.getIdentifier().equals(((com.obbebex.tessy.model.common.api.Project)other).getIdentifier());
	}
	
	@Override
	public int hashCode() {
		return this.getIdentifier().hashCode();
	}
}
