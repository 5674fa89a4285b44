/*
 * Restores test modules from .tmb archives, which are TAR files, into a project tree, either from
 * a whole backup folder or one file at a time. doRestore picks matching archives from a folder,
 * finds or creates the document and folders named by each file name, and hands every file to
 * doImport. doImport unpacks the archive into a temporary directory and chooses a format: a
 * module.xml read by the SAX handler ModuleXMLImporter through restoreModule, or a line-based
 * archive.header plus a .database folder read by parseArchiveHeader and its helpers. Both paths
 * end in TessyImportService.importModule, run inside a PersistenceHelper bulk operation, and leave
 * the new module unlocked. ImportJob runs doImport as a background Job, and the header path passes
 * test object attributes through the shared static TestobjectAttributesMap.
 */
package com.obbebex.tessy.services.importer;

import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.ite.common.util.stringconversion.URLStringEncoder;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.library.tar.TAR;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.CoverageConfiguration;
import com.obbebex.tessy.model.common.api.CoverageSelection;
import com.obbebex.tessy.model.common.api.DefaultCommitConflictCallback;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.model.proxy.api.ModuleProxy;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.TessyImportService;
import com.obbebex.tessy.services.TessyModuleService;
import com.obbebex.tessy.services.common.ProgressAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TMBImporter {

	/**
	 * Progress units for each archive. With three archives, doRestore begins a task of (10 + 5) *
	 * 3 = 45 units: 5 after the document and folders are resolved, and 10 for doImport's child
	 * monitor.
	 */
	private static final int WORK_FOR_EACH_FILE = 10;
	private static final int WORK_FOR_DOC_AND_FOLDERS = 5;


	enum ReaderState {
		NONE, MODULE, SOURCE, PROPERTIES, PROPERTY
	}


	/**
	 * Attribute lists keyed by test object name, filled by readTestobject while a header is
	 * parsed. doImport clears it, parses, takes the result and clears it again, all under the
	 * TMBImporter class lock, so two header imports running through doImport never mix their
	 * entries. It stays null when no test object had properties.
	 */
	private static Map<String, List<Attribute<?>>> TestobjectAttributesMap = null;

	/**
	 * Restores every .tmb file in the backup folder whose decoded name starts with the dotted path
	 * of node. A null node gives an empty prefix, which matches every .tmb file. A null folder
	 * falls back to the project's backup folder. A missing folder, or a path that is not a
	 * directory, is reported to the progress with value -1 and then thrown.
	 */
	@SuppressWarnings("rawtypes")
	public static void doRestore(Project project, TessyObject<?> node, File backupfolder,
			IServletProgress progress) throws Exception {
		if (backupfolder == null) {
			final String backupdir = project.getBackupFolder().getAbsolutePath();
			backupfolder = new File(backupdir);
		}
		ProgressAdapter adapter = ProgressAdapter.convert(progress);                                     
		if (backupfolder.exists() && backupfolder.isDirectory()) {
			// Builds the dotted path from the node up to the project. For module m in folder f of
			// document d this gives "d.f.m", the same form the archive file names use. The loop
			// compares parents by identity with the project, so node must lie below it.
			String path = "";
			if (node != null) {
				path = node.getName();
				TessyTreeItem parent = node.getParent();
				while (parent != project) {
					path = parent.getName() + "." + path;
					parent = parent.getParent();
				}
			}
			File[] allfiles = backupfolder.listFiles();
			ArrayList<File> backupfiles = new ArrayList<>();
			for (File file : allfiles) {
				if (file.isFile()) {
					String filename = URLStringEncoder.decode(file.getName());
					if (filename.startsWith(path)) {
						if (filename.endsWith(".tmb")) {
							backupfiles.add(file);
						}
					}
				}
			}
			if (!backupfiles.isEmpty()) {
				Document doc = null;
				Folder folder = null;
				// One task covers all selected files, and each file later receives its own child
				// monitor from this adapter.
				adapter.beginTask("Importing files...", (WORK_FOR_EACH_FILE + WORK_FOR_DOC_AND_FOLDERS) * backupfiles.size());
				for (File file : backupfiles) {
					// Splits the raw name on dots before decoding, so an encoded dot inside one
					// name part stays inside that part. For "d.f.m.tmb" the parts are [d, f, m,
					// tmb]: part 0 names the document, parts 1 to length-3 name folders, and the
					// last two are skipped because the module comes from the archive content.
					final String[] folders = file.getName().split("\\.");
					for (int i = 0; i < folders.length; i++) {
						folders[i] = URLStringEncoder.decode(folders[i]);
					}
					doc = null;
					// Reuses a project child with the same name only if it is a Document, and the
					// last such match wins. Otherwise a new document is created under that name.
					for (TessyTreeItem child : project.getChilds()) {
						if (child.getName().equals(folders[0])) {
							if (child instanceof Document) {
								doc = (Document) child;
							}
						}
					}
					if (doc == null) {
						doc = project.createDocument(folders[0]);
					}
					FolderContainer<?> container = doc;
					// Walks down one level per folder part, reusing a Folder child of the same
					// name or creating one. For [d, f, m, tmb] only "f" is visited. For [d, m,
					// tmb] the loop does not run and the module goes straight into the document.
					for (int i = 1; i < folders.length - 2; i++) {
						folder = null;
						for (TessyTreeItem child : container.getChilds()) {
							if (child.getName().equals(folders[i])) {
								if (child instanceof Folder) {
									folder = (Folder) child;
								}
							}
						}
						if (folder == null) {
							folder = container.createFolder(folders[i]);
						}
						container = folder;
					}
					adapter.worked(WORK_FOR_DOC_AND_FOLDERS);
					doImport(container, file.getAbsolutePath(), adapter.newChild(WORK_FOR_EACH_FILE));                                               
				}
			}
		} else {
			Exception ex = new Exception("Restore: Invalid backup folder in project " + project.getName());
			if (progress != null) {
				progress.setException(ex);
				progress.setProgress(-1);
			}
			throw ex;
		}
	}


	

	/**
	 * Imports a module described by an unpacked module.xml into container and returns it, or
	 * returns null when the import was cancelled. Cancellation removes the partly built module
	 * quietly. Any other failure is traced, removes the module and is rethrown as a
	 * RuntimeException. The finally block always resets the ImportHelper and ends the bulk
	 * operation, whichever way the method leaves.
	 */
	public static Module restoreModule(FolderContainer<?> container, File module_xml, IProgressMonitor monitor) {
		Module module = null;

		//ImportHelper must be initialized before the module object is created!!
		ImportHelper.getInstance().init(container.getProject());

		// Every model change made by the parser and by importModule is grouped into one bulk
		// operation, which the finally block closes.
		PersistenceHelper.getInstance().startBulkOperation();

		try {
			ModuleXMLImporter module_importer = new ModuleXMLImporter(container, module_xml);
			module = module_importer.getModule();

			Services.require(TessyImportService.class).importModule(module, true, false,
					monitor);

		} catch (OperationCanceledException e) {
			// Removal failures are ignored here so that the cancellation itself decides the
			// result, which is null.
			if (module != null) {
				try {
					container.removeChild(module);
				} catch (Throwable x) {
					//Ignore
				}
				module = null;
			}
		} catch (Throwable t) {
			FileUtilities.trace("Import: Error importing module %s; %s\n", module_xml, t.getMessage());
			if (module != null) {
				try {
					container.removeChild(module);
				} catch (Throwable x) {
					//Ignore
				}
			}
			throw new RuntimeException(t);
		} finally {
			ImportHelper.getInstance().init(null);
			PersistenceHelper.getInstance().stopBulkOperation();
		}
		return module;
	}

	/**
	 * Imports one .tmb archive into container and returns the new module, or null if extraction,
	 * header reading or the header-path import fails. A module.xml inside the archive selects
	 * restoreModule, and its errors escape as RuntimeException. Otherwise the header path is used,
	 * and its errors are traced, set the progress to -1 and remove the module. In both cases the
	 * temporary directory is deleted and the module, or the container, is unlocked.
	 */
	public static Module doImport(final FolderContainer<?> container, final String tmbfile, IServletProgress progress) {
		FileUtilities.trace(String.format("Importing '%s'...\n", tmbfile));
		File tempdir = null;
		Module module = null;
		ProgressAdapter adapter = ProgressAdapter.convert(progress);                                     
		// Each archive owns 100 units. The header path reports 5 + 5 + 5 and gives 85 to
		// importModule, and the XML path hands all 100 to restoreModule.
		adapter.beginTask(String.format("Importing file `%s`...", new File(tmbfile).getName()), 100);
		tempdir = extractArchive(tmbfile);
		if (tempdir == null) {
			return null;
		}
		File module_xml = new File(tempdir, "module.xml");

		try {
			if (module_xml.exists()) {
				try {
					module = restoreModule(container, module_xml, adapter.newChild(100));
				} catch (Throwable t) {
					t.printStackTrace();
					FileUtilities.trace("Import: Error importing archive %s; %s\n", tmbfile, t.getMessage());
					throw new RuntimeException(t);
				}
			} else {
				try {
					PersistenceHelper.getInstance().startBulkOperation();
					adapter.worked(WORK_FOR_DOC_AND_FOLDERS);

					Map<String, List<Attribute<?>>> testobject_attributes;
					synchronized (TMBImporter.class) {
						TestobjectAttributesMap = null;
						// The header parser creates and locks the module and fills
						// TestobjectAttributesMap as a side effect, which is why both reads happen
						// inside the same lock.
						module = parseArchiveHeader(container, tempdir.getAbsolutePath() + "\\archive.header");
						testobject_attributes = TestobjectAttributesMap;
						TestobjectAttributesMap = null;
					}
					// A null module means the header contained no Module line. Returning here
					// still runs both finally blocks, which close the bulk operation, unlock the
					// container and delete the temporary directory.
					if (module == null) {
						FileUtilities.trace(String.format("Import: Error reading archive header from %s.\n", tmbfile));
						return null;
					}
					adapter.worked(WORK_FOR_DOC_AND_FOLDERS);

					File databasefolder = module.getDatabaseFolder();
					File from = null;
					File to = null;

					// The archive's .database tree is copied into the module's own database folder
					// before the test objects are created from it.
					from = new File(tempdir.getAbsolutePath(), ".database");
					to = new File(databasefolder, ".database");

					module.setModuleState(ModuleState.FILES_CHANGED);
					FileUtilities.copyDirectory(from, to);
					adapter.worked(WORK_FOR_DOC_AND_FOLDERS);
					// Test objects are created with the attributes collected from the header, and
					// the returned flag is passed on as the convert argument of importModule.
					boolean convert = Services.require(TessyModuleService.class).createTestobjects(module,
							testobject_attributes, true, null);

					Services.require(TessyImportService.class).importModule(module, false, convert,
							adapter.newChild(85));

				} catch (Throwable x) {
					// A cancellation is not traced as an error, but it still gets the same cleanup
					// as a failure: progress -1 and removal of the module.
					if (!(x instanceof OperationCanceledException)) {
						x.printStackTrace();
						FileUtilities.trace(String.format("Import: Error importing archive %s; %s\n", tmbfile,
								x.getMessage()));
					}
					if (progress != null) {
						progress.setProgress(-1);
					}
					if (module != null) {
						container.removeChild(module);
						module = null;
					}
				} finally {
					PersistenceHelper.getInstance().stopBulkOperation();
				}
			}
		} finally {
			// Modules created during import are put into IMPORT mode and locked by readModule or
			// ModuleXMLImporter.getModule. Here that mode is reset to NONE and the lock released,
			// whether the import succeeded or not.
			if (module != null) {
				module.setOperationMode(TessyObject.OperationMode.NONE);
				module.unlock();
			} else {
				container.unlock();
			}
			FileUtilities.delete(tempdir);
			adapter.done();
		}
		return module;
	}

	/*
	 * Extracts the archive and creates a temp folder with its content.
	 * 
	 * @param tmbfile
	 *            Name and path of the archive file.
	 * @return Reference to newly created tempdir folder or null if failed.
	 */
	private static File extractArchive(final String tmbfile) {
		File tempdir = null;
		try {
			// Reserves a unique name with createTempFile, then deletes the file and creates a
			// directory under that same name. The suffix is the current nanoTime. Failure to
			// delete or create traces the error and makes the method return null.
			tempdir = File.createTempFile("temp", Long.toString(System.nanoTime()));
			if (!tempdir.delete()) {
				throw new IOException("Import: Could not delete temp file: " + tempdir.getAbsolutePath());
			}
			if (!tempdir.mkdir()) {
				throw new IOException("Import: Could not create temp directory: " + tempdir.getAbsolutePath());
			}

		} catch (IOException e) {
			FileUtilities.trace("Import: Error creating temporary directory\n" + e.getMessage());
			if (tempdir != null) {
				FileUtilities.delete(tempdir);
			}
			return null;
		}
		try {
			// Unpacks the whole archive into the temporary directory. A read error deletes that
			// directory and returns null, so callers never get a partly extracted folder.
			new TAR(new File(tmbfile), true).restore(tempdir);
		} catch (IOException ios) {
			FileUtilities.trace(String.format("Import: Error extracting archive `%s`; %s\n", tmbfile, ios.getMessage()));
			FileUtilities.delete(tempdir);
			return null;
		}
		return tempdir;
	}

	/*
	 * Reads the value after the first colon of a line, trimmed and without
	 * surrounding quotes.
	 * 
	 * @param line The line to read
	 * 
	 * @return The parsed argument or an empty string
	 */
	private static String parseLine(final String line) {
		// Example: the line `Name: "abc"` splits with a limit of 2 into "Name" and ` "abc"`, which
		// is trimmed and loses its first and last characters, giving abc. Because of the limit,
		// `Folder: C:\src\` keeps its colon and gives `C:\src\`. A value that is a lone quote
		// makes substring(1, 0) throw, the exception is ignored, and the quote is returned as is.
		String result = "";
		final String[] tokens = line.split(":", 2);
		if (tokens.length > 1) {
			result = tokens[1].trim();
			if (!result.isEmpty() && result.charAt(0) == '\"') {
				try {
					result = result.substring(1, result.length() - 1);
				} catch (Throwable t) {
					// Ignore
				}
			}
		}
		return result;
	}

	static ReaderState readerState = ReaderState.NONE;

	/**
	 * Reads the header line by line, skipping "File Version" lines. Each "Module" line hands the
	 * reader to readModule, which consumes the rest of that module section, and a later Module
	 * section replaces the result. Every error is rethrown as a RuntimeException naming the file.
	 * The finally block closes the reader and removes a module that was already returned before
	 * the error.
	 */
	private static Module parseArchiveHeader(FolderContainer<?> container, String Headerfile) {
		boolean error = false;
		Module result = null;
		File header = new File(Headerfile);
		BufferedReader reader = null;
		String line = null;
		try {
			reader = new BufferedReader(new FileReader(header));
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("File Version")) {
					continue;
				}
				if (line.startsWith("Module")) {
					result = readModule(reader, container);
					continue;
				}
			}
		} catch (final FileNotFoundException ex) {
			error = true;
			throw new RuntimeException(String.format("Import: File `%s` not found\n", header.getAbsolutePath()));
		} catch (final IOException e) {
			error = true;
			throw new RuntimeException(String.format("Import: Error reading `%s`; %s\n", header.getAbsolutePath(),
					FileUtilities.getMessage(e)));
		} catch (final Throwable t) {
			error = true;
			throw new RuntimeException(String.format("Import: Error reading `%s`; %s\n", header.getAbsolutePath(),
					FileUtilities.getMessage(t)));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final Throwable ioe) {
				}
			}
			if (error && result != null) {
				try {
					result.getParent().removeChild(result);
				} catch (Throwable t) {
					//Ignore
				}
				result = null;
			}
		}
		return result;
	}

	/**
	 * Expects this fixed order: a Name line right after "Module", optional Comment lines up to the
	 * Environment line, an optional "Properties" block, any number of "Source File" sections, then
	 * any number of "TestObject" sections. The module is created in IMPORT mode and locked at
	 * once, and doImport releases that lock. Any other Name line order throws.
	 */
	private static Module readModule(final BufferedReader reader, final FolderContainer<?> container) throws IOException {
		Module result = null;
		String line = reader.readLine().trim();
		if (line.startsWith("Name") == false) {
			throw new RuntimeException("Missing `Name` in `Module` section");
		}
		result = container.createModule(parseLine(line));
		result.setOperationMode(TessyObject.OperationMode.IMPORT);
		result.lock();
		String comment = null;
		String environment_name = null;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("Comment")) {
				comment = parseLine(line);
				continue;
			}
			if (line.startsWith("Environment")) {
				// The micro sign in an environment name is replaced by a plain u before the
				// environment is looked up.
				environment_name = parseLine(line).replace('\u00b5', 'u');
				break;
			}
		}

		if (comment != null && !comment.isEmpty()) {
			// The header stores line breaks inside comments as the literal text \r\n, and they are
			// turned back into real newlines here.
			result.setComment(comment.replace("\\r\\n", "\n"));
		}
		result.setEnvironment(Services.require(TessyEnvironmentService.class).getEnvironment(environment_name));

		// An unknown environment does not stop the import and only writes a warning.
		if (result.getModuleState().contains(ModuleState.UNKNOWN_ENVIRONMENT)) {
			FileUtilities.trace("Import - Warning: Environment `%s` is unknown\n", result.getEnvironment().getName());
		}

		line = reader.readLine().trim();
		if (line.equals("Properties")) {
			readProperties(reader, result);
			line = reader.readLine().trim();
		}

		// Each loop reads the line that follows a section, and that line decides whether another
		// section of the same kind follows.
		while (line.equals("Source File")) {
			readSourceFile(reader, result);
			line = reader.readLine().trim();
		}

		while (line.equals("TestObject")) {
			readTestobject(reader);
			line = reader.readLine().trim();
		}
		return result;
	}

	/**
	 * Reads one test object section: a Name line, lines skipped up to "Properties", the properties
	 * into a fresh list, then a closing "End". A non-empty list is stored under the test object's
	 * name, and a later section with the same name replaces it. The test object itself is created
	 * later, in doImport through createTestobjects.
	 */
	private static void readTestobject(final BufferedReader reader) throws IOException {
		String line = reader.readLine().trim();
		if (line.startsWith("Name") == false) {
			throw new RuntimeException("Missing `Name` in `Testobject` section");
		}
		final String name = parseLine(line);
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.startsWith("Properties") == false) {
				continue;
			}
			final ArrayList<Attribute<?>> attributes = new ArrayList<Attribute<?>>();
			readProperties(reader, attributes);
			if (attributes.size() > 0) {
				if (TestobjectAttributesMap == null) {
					TestobjectAttributesMap = new HashMap<String, List<Attribute<?>>>();
				}
				TestobjectAttributesMap.put(name, attributes);
			}
			break;
		}
		line = reader.readLine().trim();
		if (line.equals("End") == false) {
			throw new RuntimeException("Invalid `Testobject` section");
		}
	}

	/**
	 * Reads the Name line, then the next line's value as the folder, and joins the two directly.
	 * For example folder `C:\src\` and name `a.c` give `C:\src\a.c`, so the folder value has to
	 * end in a separator. The key of the folder line is not checked, and the section must end with
	 * "End".
	 */
	private static void readSourceFile(final BufferedReader reader, final Module module) throws IOException {
		String line = reader.readLine().trim();
		if (line.startsWith("Name") == false) {

			throw new RuntimeException("Missing `Name` in `Source File` section");
		}
		final String name = parseLine(line);
		line = reader.readLine().trim();
		final String folder = parseLine(line);

		final SourceFile source = module.addFile(folder + name);

		line = reader.readLine().trim();
		if (line.startsWith("Properties")) {
			readProperties(reader, source);
			line = reader.readLine().trim();
		}
		if (line.equals("End") == false) {

			throw new RuntimeException("Invalid `Source` section");
		}
	}

	/**
	 * Reads Property blocks until a line other than "Property" comes. That line is consumed, so it
	 * acts as the closing line of the Properties block, and the caller then reads the next line
	 * itself.
	 */
	private static void readProperties(final BufferedReader reader, final Object object) throws IOException {
		while (reader.readLine().trim().equals("Property")) {
			readProperty(reader, object);
		}
	}

	/**
	 * A property is always four lines in this order: name, type, flags, value, followed by "End".
	 * Modules and attribute lists get a full attribute. For source files only the four names below
	 * are used and others are dropped, and "Hide Functions" sets the flag only when the value is
	 * exactly "1".
	 */
	private static void readProperty(final BufferedReader reader, final Object object) throws IOException {
		final String name = parseLine(reader.readLine().trim());
		final String type = parseLine(reader.readLine().trim());
		final String flags = parseLine(reader.readLine().trim());
		final String value = parseLine(reader.readLine().trim());

		if (object instanceof Module || object instanceof ArrayList<?>) {
			addAttribute(object, name, type, flags, value);

		} else if (object instanceof SourceFile) {
			final SourceFile source_file = (SourceFile) object;
			if (name.equals("Hide Functions") && value.equals("1")) {
				source_file.setFlag(SourceFile.Flag.HIDE_FUNCTIONS);

			} else if (name.equals("Compiler Defines")) {
				source_file.addDefines(toStringList(value));

			} else if (name.equals("Compiler Includes")) {
				source_file.addIncludePath(toStringList(value));

			} else if (name.equals("Compiler Commandline")) {
				source_file.setCommandLineOptions(value);
			}
		}
		if (reader.readLine().trim().equals("End") == false) {
			throw new RuntimeException("Invalid `Property` section");
		}
	}

	/**
	 * An attribute the module already has only receives the new value, and the three compiler
	 * entries are also pushed into the module's compiler settings. A new attribute is built from
	 * name, type, value and flags and added to the module or to the list. Other object types are
	 * ignored.
	 */
	@SuppressWarnings("unchecked")
	private static void addAttribute(final Object object, final String name, final String type, final String flags,
			final String value) {
		Module module = null;
		ArrayList<Attribute<?>> attributes = null;

		if (object instanceof Module) {
			module = (Module) object;
		} else if (object instanceof ArrayList<?>) {
			attributes = (ArrayList<Attribute<?>>) object;
		} else {
			return;
		}

		if (module != null) {
			if (module.getAttribute(name) != null) {
				if (name.equals("Compiler Defines")) {
					module.setDefines(value);
				} else if (name.equals("Compiler Includes")) {
					module.setIncludes(value);
				} else if (name.equals("Compiler Commandline")) {
					module.setCommandLineOptions(value);
				}
				module.setValue(name, value);
				return;
			}
		}
		int iFlags = 0;
		try {
			// Flags may be hex with a 0x prefix or decimal: "0x1F" gives 31 and "12" gives 12.
			// Anything unparsable, including an empty string, gives 0.
			if (flags.startsWith("0x")) {
				iFlags = Integer.parseInt(flags.substring(2), 16);
			} else {
				iFlags = Integer.parseInt(flags);
			}
		} catch (final NumberFormatException e) {
			iFlags = 0;
		}
		final Attribute<?> attr = AttributeFactory.createAttribute(name, Attribute.Type.parseType(type), value, iFlags);
		if (module != null) {
			module.addAttribute(attr);
		} else if (attributes != null) {
			attributes.add(attr);
		}
	}

	/**
	 * Splits on commas and trims each part: "A=1, B" gives [A=1, B]. An empty string gives a list
	 * with one empty element, since splitting "" yields one token.
	 */
	private static List<String> toStringList(final String string) {
		final ArrayList<String> result = new ArrayList<String>();
		final String[] strings = string.split(",");
		for (int i = 0; i < strings.length; i++) {
			result.add(strings[i].trim());
		}
		return result;
	}

	/**
	 * SAX handler that rebuilds a module from module.xml. A stack holds the current owner: the
	 * module, or a source file or test object inside it. Property, requirement and
	 * compiler_options elements act on the top of that stack, and endElement pops what
	 * startElement pushed. fVersion stays "3.0.x" until a version element says otherwise, and the
	 * source-level compiler conversions run only for that value.
	 */
	private static class ModuleXMLImporter extends DefaultHandler {
		private final FolderContainer<?> fContainer;
		private final File fFile;
		private final Stack<Object> fObjectStack;
		private Module fModule;
		private ImportHelper fImportHelper;
		private String fVersion = "3.0.x";

		ModuleXMLImporter(FolderContainer<?> container, File file) {
			fContainer = container;
			fFile = file;
			fObjectStack = new Stack<Object>();
			fImportHelper = ImportHelper.getInstance();
		}

		/**
		 * Parses the file with this handler as the callback, so every model change happens inside
		 * startElement and endElement. On any failure the module created so far is removed and the
		 * error is rethrown wrapped. The result is null if the file had no module element.
		 */
		Module getModule() {
			InputStream is = null;
			try {
				is = new FileInputStream(fFile);
				final SAXParserFactory parser_factory = SAXParserFactory.newInstance();
				// The parser is told not to fetch external entities or external DTDs, so parsing
				// reads only this file.
				parser_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				parser_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				final SAXParser parser = parser_factory.newSAXParser();
				parser.parse(is, this);
			} catch (Throwable t) {
				t.printStackTrace();
				if (fModule != null) {
					fContainer.removeChild(fModule);
				}
				throw new RuntimeException(t);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						// Ignore
					}
				}
			}
			return fModule;
		}

		/**
		 * An existing module with the same name is removed, not merged, and a fresh one is created
		 * in IMPORT mode and locked.
		 */
		private Module getModule(String name) {
			Module result = null;
			for (Module i : fContainer.getModuleList()) {
				if (i.getName().equals(name)) {
					result = i;
					break;
				}
			}
			if (result != null) {
				fContainer.removeChild(result);
			}
			result = fContainer.createModule(name);
			result.setOperationMode(TessyObject.OperationMode.IMPORT);
			result.lock();
			return result;
		}

		private boolean isEmpty(String string) {
			if (string == null || string.isEmpty()) {
				return true;
			}
			return false;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Elements are handled in document order, so a version element only affects property
			// elements that come after it.
			if ("version".equals(qName)) {
				fVersion = XMLHelper.getString("value", attributes);
			} else if ("coverage_selection".equals(qName)) {
				final String value = XMLHelper.getString("value", attributes);
				if (!isEmpty(value)) {
					final CoverageConfiguration coverageConfiguration = fModule.getProject().getCoverageConfiguration();
					final CoverageSelection coverageSelection = coverageConfiguration.findCoverageSelection(value);
					if (coverageSelection != null) {
						fModule.setCoverageSelection(coverageSelection);
					} else {
						FileUtilities.trace("Unknown coverage selection: `%s`\n", value);
					}
				}
			} else 	if ("module".equals(qName)) {
				final String name = XMLHelper.getString("name", attributes);
				final long state_mask = XMLHelper.getLong("state_mask", attributes);
				final String description = XMLHelper.getString("description", attributes);
				final String specification = XMLHelper.getString("specification", attributes);
				final String comment = XMLHelper.getString("comment", attributes);
				final String environment_name = XMLHelper.getString("environment", attributes);
				Environment environment = null;

				fModule = getModule(name);
				// The same state_mask supplies both the module state set and the test data state
				// set.
				fModule.setModuleState(ModuleState.toSet(state_mask).toArray(new ModuleState[0]));
				fModule.setTestDataState(TestDataState.toSet(state_mask).toArray(new TestDataState[0]));
				if (!isEmpty(description)) {
					fModule.setDescription(description);
				}
				if (!isEmpty(specification)) {
					fModule.setSpecification(specification);
				}
				if (!isEmpty(comment)) {
					fModule.setComment(comment);
				}
				
				// With no environment attribute the module gets the service's unknown environment
				// and a trace entry. A named environment that is not valid is still assigned, with
				// a warning.
				if (!isEmpty(environment_name)) {
					environment = Services.require(TessyEnvironmentService.class).getEnvironment(environment_name);
					if (!environment.isValid()) {
						FileUtilities.trace("Import - Warning: Environment `%s` is unknown\n", environment.getName());
					}
				} else {
					FileUtilities
							.trace("Missing environment attributes in module element\n");
					environment = Services.require(TessyEnvironmentService.class).getUnknownEnvironment();
				}
				fModule.setEnvironment(environment);
				
				// copies the module database folders from the extracted archive
				if (new File(fFile.getParentFile(), ".database").exists()) {
					for (String i : new String[] { ".database/.idb", ".database/DERBY" }) {
						File from = new File(fFile.getParentFile(), i);
						File to = new File(fModule.getDatabaseFolder(), i);
						if (from.exists()) {
							try {
								FileUtilities.copyDirectory(from, to);
							} catch (Throwable t) {
								throw new RuntimeException(t);
							}
						}
					}
				}
				fObjectStack.push(fModule);

			} else if ("property".equals(qName)) {
				// The object on top of the stack decides how a property is applied. On a module or
				// test object, an existing attribute receives the value as a string and a new one
				// is added. On a source file only the three compiler entries are handled. Any
				// other top is rejected as an illegal stack.
				Object object = fObjectStack.peek();
				if (object instanceof Module) {
					final Module module = (Module) object;
					Attribute<?> attribute = fImportHelper.getAttribute(attributes);
					if (attribute != null) {
						final String name = attribute.getName();
						if (module.getAttribute(name) != null) {
							module.setValue(name, attribute.toString());
						} else {
							module.addAttribute(attribute);
						}
					}

				} else if (object instanceof SourceFile) {
					final SourceFile source = (SourceFile) object;
					final String name = XMLHelper.getString("name", attributes);
					final String value = XMLHelper.getString("value", attributes);
					if ("Compiler Commandline".equals(name)) {
						if ("3.0.x".equals(fVersion)) {
							source.setCommandLineOptions(value);
						}
					} else if ("Compiler Defines".equals(name)) {
						// Keeps only the source defines that differ from the module's. Example:
						// module [A=1, B] and source "A=1;B=2;C", split on commas or semicolons.
						// A=1 is dropped because its value matches, B=2 is kept because the
						// module's B has no value, and C is kept because the module lacks it. The
						// result is [B=2, C], and errors are only printed.
						if ("3.0.x".equals(fVersion)) {
							try {
								final List<String> module_defines = fModule.getDefines();
								final Map<String, String> module_defines_map = new HashMap<String, String>();
								for (String i: module_defines) {
									final String[] define = i.split("=", 2);
									final String define_key = define[0];
									final String define_value = (define.length == 2) ? define[1] : null;
									module_defines_map.put(define_key, define_value);
								}
								final List<String> source_defines =  ListUtilities.ListFromString(value, "[,;]");
								for (Iterator<String> iterator = source_defines.iterator();iterator.hasNext();) {
									String i = iterator.next();
									final String[] define = i.split("=", 2);
									final String define_key = define[0];
									final String define_value = (define.length == 2) ? define[1] : null;
									if (module_defines_map.containsKey(define_key)) {
										final String module_value = module_defines_map.get(define_key);
										if (module_value == null && define_value == null) {
											iterator.remove();
										} else if (module_value != null && define_value != null) {
											if (module_value.equals(define_value)) {
												iterator.remove();
											}
										}
									}
								}
								source.setDefines(ListUtilities.ListToString(source_defines, null));
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					} else if ("Compiler Includes".equals(name)) {
						// Same reduction as for the defines above: an include entry is dropped
						// when the module already has the same key with the same value, or both
						// have no value.
						if ("3.0.x".equals(fVersion)) {
							try {
								final List<String> module_includes = fModule.getIncludePathList();
								final Map<String, String> module_includes_map = new HashMap<String, String>();
								for (String i: module_includes) {
									final String[] include = i.split("=", 2);
									final String include_key = include[0];
									final String include_value = (include.length == 2) ? include[1] : null;
									module_includes_map.put(include_key, include_value);
								}
								final List<String> source_includes =  ListUtilities.ListFromString(value, "[,;]");
								for (Iterator<String> iterator = source_includes.iterator();iterator.hasNext();) {
									String i = iterator.next();
									final String[] include = i.split("=", 2);
									final String include_key = include[0];
									final String include_value = (include.length == 2) ? include[1] : null;
									if (module_includes_map.containsKey(include_key)) {
										final String module_value = module_includes_map.get(include_key);
										if (module_value == null && include_value == null) {
											iterator.remove();
										} else if (module_value != null && include_value != null) {
											if (module_value.equals(include_value)) {
												iterator.remove();
											}
										}
									}
								}
								source.setIncludes(ListUtilities.ListToString(source_includes, null));
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					}
				} else if (object instanceof TestObject) {
					final TestObject testobject = (TestObject) object;
					
					final Attribute<?> attribute = fImportHelper.getAttribute(attributes);
					if (attribute != null) {
						final String name = attribute.getName();
						if (testobject.getAttribute(name) != null) {
							testobject.setValue(name, attribute.toString());
						} else {
							testobject.addAttribute(attribute);
						}
					}
				} else {
					throw new RuntimeException("Illegal stack");
				}

			} else if ("requirement".equals(qName)) {
				// A requirement link is made only when a module is on top of the stack. A link
				// failure is traced and parsing continues.
				Object object = fObjectStack.peek();

				if (object instanceof Module) {
					try {
						fImportHelper.linkRequirement((Module) object, attributes);
					} catch (Throwable t) {
						FileUtilities.trace("Failed to restore requirement link; %s\n",
								t.getMessage() == null ? "unknown error" : t.getMessage());
					}
				}

			} else if ("compiler_options".equals(qName)) {
				// Missing attributes default to "", and empty values leave the current settings
				// alone. Includes and defines are comma-separated lists, and any object other than
				// a module or source file is ignored.
				Object object = fObjectStack.peek();
				final String commandline = XMLHelper.getAttribute("commandline", attributes, "");
				final String defines = XMLHelper.getAttribute("defines", attributes, "");
				final String includes = XMLHelper.getAttribute("includes", attributes, "");

				if (object instanceof Module) {
					final Module module = (Module) object;
					if (!commandline.isEmpty()) {
						module.setCommandLineOptions(commandline);
					}
					if (!includes.isEmpty()) {
						module.setIncludes(ListUtilities.ListFromString(includes, ","));
					}
					if (!defines.isEmpty()) {
						module.setDefines(ListUtilities.ListFromString(defines, ","));
					}
				} else if (object instanceof SourceFile) {
					final SourceFile source_file = (SourceFile) object;
					if (!commandline.isEmpty()) {
						source_file.setCommandLineOptions(commandline);
					}
					if (!includes.isEmpty()) {
						source_file.setIncludes(ListUtilities.ListFromString(includes, ","));
					}
					if (!defines.isEmpty()) {
						source_file.setDefines(ListUtilities.ListFromString(defines, ","));
					}
				}			

			} else if ("source".equals(qName)) {
				// A non-empty path attribute is taken as is. Otherwise directory and filename are
				// joined with a backslash. A non-zero hide_functions sets the flag, and the source
				// file becomes the stack top for its nested elements.
				Object object = fObjectStack.peek();
				if (!(object instanceof Module)) {
					throw new RuntimeException("Illegal stack");
				}
				final Module module = (Module) object;
				final String directory = XMLHelper.getString("directory", attributes);
				final String filename = XMLHelper.getString("filename", attributes);
				final int hide_functions = XMLHelper.getInt("hide_functions", attributes);
				final String pathname = XMLHelper.getString("path", attributes);
				SourceFile source = null;
				if (pathname.isEmpty()) {
					source = module.addFile(String.format("%s\\%s", directory, filename));
				} else {
					source = module.addFile(pathname);
				}
				if (hide_functions != 0) {
					source.setFlag(SourceFile.Flag.HIDE_FUNCTIONS);
				}
				fObjectStack.push(source);

			} else if ("testobject".equals(qName)) {
				Object object = fObjectStack.peek();
				if (!(object instanceof Module)) {
					throw new RuntimeException("Illegal stack");
				}
				// The type defaults to "Normal". The test object state keeps only the bits in
				// TestObjectState's mask. The execution state keeps only the instrumentation
				// states and TESTCASES_SEPARATLY.
				final TestObject.Type type = TestObject.Type.parseType(XMLHelper.getAttribute("type", attributes, "Normal"));
				final long id = XMLHelper.getLong("id", attributes);
				final long state_mask = XMLHelper.getLong("state_mask", attributes);
				final String name = XMLHelper.getString("name", attributes);
				final String description = XMLHelper.getString("description", attributes);
				final String specification = XMLHelper.getString("specification", attributes);
				final String comment = XMLHelper.getString("comment", attributes);
				final Module module = (Module) object;
				TestObject testobject = module.createTestObject(type, name);
				if (!isEmpty(description)) {
					testobject.setDescription(description);
				}
				if (!isEmpty(specification)) {
					testobject.setSpecification(specification);
				}
				if (!isEmpty(comment)) {
					testobject.setComment(comment);
				}
				testobject.setTestObjectState(TestObjectState.toSet(TestObjectState.getMask() & state_mask));
				Set<TestExecutionState> execution_state = TestExecutionState.getInstrumentationStates();
				execution_state.add(TestExecutionState.TESTCASES_SEPARATLY);
				testobject.setTestExecutionState(TestExecutionState.toSet(state_mask & TestExecutionState.toLong(execution_state)));
				try {
					// The test object's data is copied from the .database/.tdb folder named by the
					// upper-case hex form of its id. The target folder is deleted before the copy,
					// and any copy failure aborts parsing, which makes getModule remove the
					// module.
					File from = new File(fFile.getParentFile(), String.format(".database/.tdb/%s", XMLHelper.hexString(id).toUpperCase()));
					File to = testobject.getDatabaseFolder();
					to.delete();
					FileUtilities.copyDirectory(from, to);
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
				fObjectStack.push(testobject);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Each pop matches a push in startElement for the same element name, so source and
			// testobject elements must be nested inside a module element.
			if ("module".equals(qName)) {
				fObjectStack.pop();
				
			} else if ("source".equals(qName)) {
				fObjectStack.pop();
				
			} else if ("testobject".equals(qName)) {
				fObjectStack.pop();
				
			} else if ("requirements".equals(qName)) {
				Object object = fObjectStack.peek();
				
				// At the end of a requirements element, if the stack top is a ModuleProxy, all
				// pending changes of its delegate's document are committed with the default
				// conflict callback. A commit failure aborts parsing.
				if (object instanceof ModuleProxy) {
					try {
						((ModuleProxy)object).getDelegate().getDocument().commitAllDocumentChanges("Requiremts linked created by TESSY", 
								false, false, null, new DefaultCommitConflictCallback());
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
			}
		}
	}

	/**
	 * Background Job that imports one archive into a container with doImport. It returns
	 * CANCEL_STATUS if the progress was cancelled before the job started. Otherwise it binds the
	 * job's monitor to the progress adapter and turns any thrown error into a traced ERROR status
	 * carrying the exception.
	 */
	public static class ImportJob extends Job {
		final FolderContainer<?> fContainer;
		final String fFilename;
		final ProgressAdapter fProgress;

		public ImportJob(FolderContainer<?> container, String tmbfile, ProgressAdapter progress) {
			super("Import file");
			fContainer = container;
			fFilename = tmbfile;
			fProgress = progress;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			if (fProgress.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			fProgress.adapt(monitor);
			try {
				doImport(fContainer, fFilename, fProgress);
			} catch (Throwable t) {
				String message = String.format("Error while importing tmb file `%s`; %s",
						fFilename, FileUtilities.getMessage(t));
				FileUtilities.trace(message + "\n");
				return new Status(IStatus.ERROR, "com.obbebex.tessy.services",
						IStatus.ERROR, message, t);
			}
			return Status.OK_STATUS;
		}
	}
}
