/*
 * Packs diagnostic material for one module or test object into a TAR archive, and unpacks such an
 * archive into a local support project. For saving, the object constructor copies three text files
 * into a staging folder, addAttachment adds more, and save() gathers database, work,
 * configuration, environment, user and install files, license data and optional board files,
 * writes the archive and then deletes the folder. For restoring, the name constructor and
 * restore() extract the archive, rename its folder, write a projects file and license text, and
 * launch an external viewer. A SupportFile built on the folder restore() returns can then run
 * importModule(), which loads the packed module into a "Support" document and rebinds its
 * preprocessed sources and board files.
 */
package com.obbebex.tessy.services.common;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.library.tar.TAR;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.FileAttribute;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.services.importer.TMBImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

@SuppressWarnings({"unchecked","rawtypes", "restriction"})
public class SupportFile {
	// Project that supplies the user configuration file when saving and receives the imported
	// document when importing.
	final private Project fProject;
	// Board-file keys are expanded against the object to find folders when saving; the same names
	// are used for the archive entries and for the module file keys set on import.
	public static final String BOARDFILE_InitSrcDir = "InitSrcDir";
	public static final String BOARDFILE_InitObjDir = "InitObjDir";
	// Object whose module is packed; both restore-side constructors leave it null until
	// importModule sets it to the imported module.
	private TessyObject<?> fTessyObject;
	// Archive to extract; only the name constructor sets it, and restore() needs it.
	private File fSupportFile;
	private String fName;
	private final Set<Options> fOptions;
	// Staging folder while saving, or extraction folder while restoring; restore() may point it at
	// a renamed parent.
	private File fRootFolder;


	// IDB_FOLDER adds the .idbbuild folder to the work copy, and BOARDFILES adds the board-file
	// archives.
	public enum Options { IDB_FOLDER,  IDB_LOGFILE, BOARDFILES };
	
	// Any of the three input files that does not exist is skipped by copyFile rather than failing.
	// The staging folder name carries the current time in milliseconds, and a null options set
	// means no options.
	public SupportFile(final TessyObject<?> tessyObject, final File supportFile, final File messagesFile, final File logfile, final Set<Options> options) throws IOException {
		fTessyObject = tessyObject;
		fProject = fTessyObject.getProject();
		fOptions = new HashSet<Options>();
		fRootFolder = new File(FileUtilities.getTestArea(), 
				               String.format("tmp/Support_%d",  System.currentTimeMillis())); 

		fRootFolder.mkdirs();
		
		copyFile(supportFile, new File(fRootFolder, "support_info.txt"));
		copyFile(messagesFile,  new File(fRootFolder, "messages.txt"));
		copyFile(logfile,  new File(fRootFolder, "logfile.txt"));
		
		if (options != null) {
			fOptions.addAll(options);
		}
	}
	
	
	// Attachments are stored under attachments/ by base name, so two files with the same name go
	// to the same target.
	public void addAttachment(final File file) throws IOException {
		final File folder = new File(fRootFolder, "attachments");
		folder.mkdirs();
		copyFile(file, new File(folder, file.getName()));
	}
	
	
	// No error leaves this method: each failure is traced, and the finally block deletes the
	// staging folder in every case, so all copies made so far are gone after one call. License
	// data is fetched first so the license folder exists before the archive is written.
	public void save(final File file) {
		try {
            String property;
            String server;
            
            // system properties take precedence over the configured license server
            if (null != (property = System.getProperty("com.obbebex.support.LicenseServerName"))) {
            	server = property;
            } else {
            	server = FileUtilities.getLicenseServerName();
            }
            int port;
            if (null != (property = System.getProperty("com.obbebex.support.LicenseServerPort"))) {
            	// A non-numeric port property throws here; the outer catch then traces it and no
            	// archive is written.
            	port = Integer.parseInt(property);
            } else {
            	port = FileUtilities.getLicenseServerPort();
            }
			createLicenseInfo(server, port);

			copyPersistenceFolder();
			
			copyWorkFolder();
			
			copyConfigurationFolder();

			copyEnvironmentFiles();
			
			copyUserFiles();

			copyInstallationConfigFiles();
			
			copyInstallationBinFiles();
			
			if (fOptions.contains(Options.BOARDFILES)) {
				copyBoardFiles();
			}

			try {
				// The whole staging tree is packed; a failure is only traced, and the staging
				// folder is still deleted.
				final TAR tar = new TAR(file, true);
				
				tar.save(fRootFolder);
			}
			catch (final IOException ioe) {
				FileUtilities.trace("Failed to create support file `%s`; %s\n", file.getAbsolutePath(), ioe.getMessage());
			}
		} 
		catch (final Throwable t) {
			FileUtilities.showStackTrace(t);
		} finally {
			FileUtilities.delete(fRootFolder);
		}
	}
	
	// getModule() throws for objects that are neither modules nor test objects, which ends save()
	// before the archive is written.
	private void copyPersistenceFolder() throws IOException {
        final File from, to;
        
        from = getModule().getDatabaseFolder();
        to = new File(fRootFolder, "root/tessy/persist");
        copyDirectory(from, to);
	}
	

	private void copyWorkFolder() throws IOException {
        //----------------- copy working folder
        final File from, to;        
        
        from = getModule().getWorkingFolder();
        
        to   = new File(fRootFolder, "root/tessy/work");
		final String[] folderNames;
        // restoreSourceFiles later reads .idbbuild and returns early when it is absent, so
        // archives saved without IDB_FOLDER import without source rebinding.
        if (fOptions.contains(Options.IDB_FOLDER)) {
        	// copy database and compiler information folder
        	folderNames = new String[]{ ".database", ".idbbuild" };
        }
        else {
        	// copy only the database
        	folderNames = new String[]{ ".database" };
        }

    	for (final String name: folderNames) {
    		final File sourceDir, targetDir;
    		
    		sourceDir = new File(from, name);
    		targetDir = new File(to, name);
    		copyDirectory(sourceDir, targetDir);
    	}
	}
	

	// The .active folder is created after the directory copy so it exists even when the project
	// has no config folder; the configuration XML keeps its file name inside it.
	private void copyConfigurationFolder() throws IOException {
        //----------------- customer configuration folder
		File from, to, active;

        from   = new File(getModule().getProject().getProjectRoot(), "tessy/config");
        to     = new File(fRootFolder, "root/config");
        active = new File(to, ".active");
        
        copyDirectory(from, to);
        active.mkdirs();
        
        // customer configuration.xml
        {
            from    = getModule().getProject().getConfigurationXmlFile();
            to      = new File(active, from.getName());
            copyFile(from, to);
        }
	}

	private void copyInstallationConfigFiles() throws IOException {
		final File from;
		final File to;
        
        from  = new File(String.format("%s/config", FileUtilities.getInstallPath()));
        to    = new File(fRootFolder, "install");
        
        copyDirectory(from, to);
	}

	// Both listed files are attempted, and copyFile skips whichever is missing; the system
	// configuration XML is copied only when it is present.
	private void copyUserFiles()
			throws IOException
	{
		final File to = new File(fRootFolder, "user/config");

		final String[] files = {
				String.format("%s/config/tessy.conf", FileUtilities.getConfigPath()),
				FileUtilities.getConfigurationFile(fProject.getConfigurationXmlFile().getAbsolutePath()),
		};
		
		to.mkdirs();

		for (String path: files)
		{
			final File from = new File(path);

			final File fileTo = new File(to, from.getName());

			copyFile(from, fileTo);
		}
		
		File from = new File(String.format("%s/config/configuration.system.xml", FileUtilities.getConfigPath()));
		
		if (from.exists()) {
			File fileTo = new File(to, from.getName());
			
			copyFile(from, fileTo);
		}
	}

	private void copyInstallationBinFiles() throws IOException {
        final File from, to;
        
        from  = new File(String.format("%s/bin/", FileUtilities.getInstallPath()));
        to    = new File(fRootFolder, "install/bin");
        
		final String[] files = {
				"Tessy.ini",
		};
		
		to.mkdirs();

		for (String name: files)
		{
			final File fileFrom;
			final File fileTo;

			fileFrom = new File(from, name);
			fileTo   = new File(to, name);

			copyFile(fileFrom, fileTo);
		}
	}

	
	// Each file attribute with a non-empty value whose expanded path exists is copied by its base
	// name, so two attributes that point to files with the same name share one target.
	private void copyEnvironmentFiles() throws IOException {
		
		final File folder = new File(fRootFolder, "environment");
		folder.mkdirs();
		
		for (Attribute<?> obj: fTessyObject.getAttributeList()) {
			if (obj instanceof FileAttribute) {
				final String filename = obj.toString();
				
				File from;
				
				if ((!filename.isEmpty()) && 
					((from=new File(fTessyObject.expand(filename)))).exists()) {
					copyFile(from, new File(folder, from.getName()));
				}
			}
		}
		
		return;
	}

	
	// For each key whose expanded value is a directory, the folder is packed into a temporary
	// archive and copied to user/boardfiles/<key>.tgz, the exact path importModule looks for.
	private void copyBoardFiles() throws IOException {
		final String[] keys;
		
		keys = new String[] {BOARDFILE_InitSrcDir, BOARDFILE_InitObjDir};
		
		for (String key: keys) {
			File folder;
			
			folder = new File(fTessyObject.expand(key));
			
			if (folder.isDirectory()) {
				final File file, config;
				final TAR tar;
				
				file = File.createTempFile(key, ".tgz");
				tar = new TAR(file, true);
				
				tar.save(folder);
				
				config = new File(fRootFolder, String.format("user/boardfiles/%s.tgz", key));
				
				config.getParentFile().mkdirs();
				
				copyFile(file, config);
			}
		}
	}
	
	// Sends "SINFO\n" to the license server and writes every reply byte to customer-id.dat until
	// the server closes the stream. If anything fails, the stack trace lines go into the same file
	// instead, so the archive still carries a record of what happened.
	private void createLicenseInfo(final String host, final int port) {
		OutputStream fileOut = null;
		Socket socket = null;
		final File file = new File(fRootFolder, "license/customer-id.dat");
		file.getParentFile().mkdirs();
		
		try {
			final String command = "SINFO\n";
			
			fileOut = new FileOutputStream(file);
			socket  = new Socket(host, port);
			
			final InputStream  in;
			final OutputStream out;
			
			in  = socket.getInputStream();
			out = socket.getOutputStream();
			
			out.write(command.getBytes());

			while (true) {
				final int data;
				
			    if (-1 == (data=in.read())) {
			    	break;
			    }
				fileOut.write(data);
			}
			
			// The streams are closed and nulled here so the finally block does not close them a
			// second time.
			fileOut.close();
			fileOut = null;
			socket.close();
			socket = null;
		}
		catch (final Throwable t) {
			// all further messages goes into customer-id.dat file
			FileUtilities.trace("Create Support File: Failed to create license information; %s\n", FileUtilities.getMessage(t));
			
			try { for (final java.lang.StackTraceElement element: t.getStackTrace()) {
				final String line;
				
				fileOut.write((line=String.format("%s\n", element.toString())).getBytes());
			}}
			catch (final Throwable e) { 
			    // ignore 
			}			
		} finally {
			if (fileOut != null) try { fileOut.close();  } catch (final Throwable e) {}
			if (socket != null) try { socket.close(); } catch (final Throwable e) {}
		}
	}
	
	
	// The extraction folder is named support.tgz inside a folder named by the current time in
	// milliseconds. The later support.tgz/... paths are resolved from that timestamp folder, the
	// one restore() returns.
	public SupportFile(final File supportFile, final String name) {
		fTessyObject = null;
		fProject = TessyProject.getCurrent();
		fOptions = new HashSet<Options>();
		fRootFolder = new File(String.format("C:\\TessySupport_3.0\\%d\\support.tgz",  System.currentTimeMillis())); 
		fSupportFile = supportFile;
		fName = name;

		fRootFolder.mkdirs();
	}

	public SupportFile(final File rootFolder) {
		fTessyObject = null;
		fProject = TessyProject.getCurrent();
		fOptions = new HashSet<Options>();
		fRootFolder = rootFolder;
	}
	
	
	// Unlike save(), an extraction failure is thrown as a RuntimeException. Later failures in the
	// projects file, license text or viewer launch are only traced or ignored.
	public String restore() {
		
		try {
			final TAR tar;
			
			tar = new TAR(fSupportFile, true);
			
			tar.restore(fRootFolder);
		}
		catch (final IOException ioe) {
			throw new RuntimeException(String.format("Failed to restore support file `%s`; %s", fSupportFile.getAbsolutePath(), ioe.getMessage()));
		}

		
		// Renames the parent of the root folder, not the root itself; fRootFolder is then moved
		// along so later steps use the renamed path.
		if (fName != null) {
			// rename support folder
			final File renamed = new File(
							fRootFolder.getParentFile().getParentFile(), fName);
			// For example, <millis>\support.tgz becomes <fName>\support.tgz. If the rename fails,
			// for example because the target exists, the timestamp name is kept.
			if (fRootFolder.getParentFile().renameTo(renamed)) {
				fRootFolder = new File(renamed, fRootFolder.getName());
			}
		}
		
		// This call must come after the rename because it builds its paths from the parent of
		// fRootFolder.
		createProjectsFile();
		
		createLicenseInfo();		
		
		// start support files UI
		try {
			final String command;
			
			// The viewer gets the parent folder, which holds both the extracted archive and the
			// PROJECTROOT and workspace folders written above.
			command = String.format("%s\\support\\support.exe \"%s\"", FileUtilities.getInstallPath(), fRootFolder.getParentFile().getCanonicalPath());
			Runtime.getRuntime().exec(command);
			Thread.sleep(500);
		}
		catch (final Throwable t) {
			FileUtilities.trace("Failed to start support.exe; %s\n", t.getMessage() == null ? "unknown error" : t.getMessage());
		}
		
		return fRootFolder.getParentFile().getAbsolutePath();
	}
	
	// Runs chkkey.exe on the extracted customer-id.dat and collects its standard output. Only when
	// it exits with 0 is that output written to customer-id.txt beside it. Output bytes are
	// decoded with the platform default charset.
	private void createLicenseInfo() {
		File file;
		
		file = new File(fRootFolder, "license\\customer-id.dat");
		
		if (file.exists()) {
			try {
				final String command = String.format("%s\\support\\chkkey.exe \"%s\"", FileUtilities.getInstallPath(), file.getAbsolutePath());
				
				final Process process = Runtime.getRuntime().exec(command);
				final InputStream is  = process.getInputStream();
				final byte[] bytes = new byte[2048];
				final StringBuilder sb = new StringBuilder();
				
				while (true) {
					final int nbytes;
					
					if (-1 == (nbytes=is.read(bytes, 0, bytes.length)))
						break;
					
					sb.append(new String(bytes, 0, nbytes));
				}
				
				if (process.exitValue() == 0) {
					file = new File(fRootFolder, "license\\customer-id.txt");
					
					FileWriter fw = null;
					
					try {
						fw = new FileWriter(file);
						
						fw.write(sb.toString());
					}
					catch (final Throwable e) {
						// ignore
					}
					finally {
						if (fw != null) {
							try { fw.close(); } catch (final IOException e) { }
						}
					}
				}				
			}
			catch (final Throwable t) {
				FileUtilities.trace("Failed to create license info; %s\n", t.getMessage() == null ? "unknown error" : t.getMessage());
			}
		}
	}
	
	
	
	// Reuses the first document named "Support" or creates one, then restores the module into a
	// new folder named by the current date. fTessyObject is set before restoreSourceFiles runs
	// because getModule() throws on null. For modules with test objects, the failed and changed
	// states are replaced by ANALYZED.
	public void importModule() {
		// get persistence module.xml
		final File module_xml = new File(fRootFolder, "support.tgz/root/tessy/persist/module.xml");
		
		Document document;
		
		document = null;
		
		for (Document doc: fProject.getDocumentList()) {
			if ("Support".equals(doc.getName())) {
				document = doc;
				break;
			}
		}
		
		if (document == null) {
			document = fProject.createDocument("Support");
		}
		
		final Folder folder = document.createFolder(new Date().toString());
		Module module;
		
		module = TMBImporter.restoreModule((FolderContainer) folder, module_xml, null);
		// A cancelled restore leaves no module.
		if (module == null) {
			return;
		}
		
		fTessyObject = module;

		if (!module.getTestObjects().isEmpty()) {
			module.removeModuleState(new ModuleState[] {
				ModuleState.ANALYZE_FAILED,
				ModuleState.FILES_CHANGED,
			});
			module.setModuleState(new ModuleState[] {
					ModuleState.ANALYZED
			});
		}
		
		//----------------- get compiler + preprocessor information
		{
			// Preprocessed sources and compiler information come from the packed work folder
			// copied by copyWorkFolder.
			final File file = new File(fRootFolder, "support.tgz/root/tessy/work/.idbbuild");
			
			restoreSourceFiles(file);
		}
		
		// board files
		{
			final File boardfiles, source;
			
			source = new File(fRootFolder, "support.tgz/user/boardfiles");
			boardfiles = new File(fRootFolder, "PROJECTROOT/tessy/config/boardfiles");
			
			
			for (String key: new String[] {
					BOARDFILE_InitSrcDir,
					BOARDFILE_InitObjDir }) {
				
				final File archiv;
				
				archiv = new File(source, String.format("%s.tgz", key));
				
				// Each board archive is extracted to PROJECTROOT/tessy/config/boardfiles/<key>,
				// and the module's file entry for that key is pointed there. A failed extraction
				// is traced and leaves that key unset.
				if (archiv.isFile()) {
					final File target;
					
					target = new File(boardfiles, key);
					
					target.mkdirs();
					
					try {
						TAR tar;
						
						tar = new TAR(archiv, true);
						
						tar.restore(target);
						
						module.setFile(key, target);
					} catch (IOException e) {
						FileUtilities.trace("Failed to extract archiv `%s`; %s\n", archiv.getAbsolutePath(), e.getMessage());
					}
				}
			}
		}
	}
	
	
	
	// Under the parent of the extraction folder, this unpacks the bundled support project into
	// PROJECTROOT\tessy\persist and writes workspace\modelworkspace\projects.xml. That file
	// declares one LOCAL project named Support located at PROJECTROOT\tessy\persist\ite. Every
	// error is swallowed.
	@SuppressWarnings("resource")
	void createProjectsFile() {
		FileOutputStream fos = null;
		
		try {
			final File folder = new File(fRootFolder.getParentFile().getCanonicalPath());
			
			final String local_persistence = String.format("%s\\PROJECTROOT\\tessy\\persist\\ite", folder);
			// The project location is the ite folder, while the archive is unpacked into its
			// parent, persist.
			final File persist = new File(local_persistence).getParentFile();
			final File project = new File(String.format("%s\\support\\ite-support-project.tgz",  FileUtilities.getInstallPath()));

			persist.mkdirs();
			
			{
				final String command;
				
				command = String.format("%s:@:tar xzf %s", persist.getCanonicalPath(), FileUtilities.getPosixName(project.getAbsolutePath()));
				
				FileUtilities.execute(command);
			}
			
			File file;
			String content;
			
			file = new File(folder, "workspace\\modelworkspace\\projects.xml"); 
			
			content = String.format("<projects>\n" +
					"<project name=\"Support\" description=\"\" persistence=\"LOCAL\" " +
					"type=\"com.obbebex.ite.projecttype.tessy\" " +
					"location=\"%s\" id=\"1\"></project>\n" +
					"</projects>\n", local_persistence);

			file.getParentFile().mkdirs();
			
			fos = new FileOutputStream(file);
			
			fos.write(content.getBytes());					
		}
		catch (final Throwable t) {
			// ignore all
		}
		finally {
			if (fos != null) try { fos.close();    } catch(final Throwable t ) {}
		}
	}
	
	
	// Cleans each packed .i file with clean.exe and swaps every module source file that matches
	// one by base name for the cleaned file, keeping its options, defines, includes and flags. The
	// pattern needs at least one character before ".i", so "main.i" matches and ".i" does not.
	void restoreSourceFiles(final File idbbuild_folder)	{
		//----------------- get compiler + preprocessor information
		if (!idbbuild_folder.exists()) {
			// old support files does not contain compiler information
			return;
		}
		
		final File[] sources;
		final Module module;
		
		sources = idbbuild_folder.listFiles(new FilenameFilter() {
			private Pattern fPattern = Pattern.compile(".+\\.i$");
			
			@Override
			public boolean accept(File dir, String name) {
				if (fPattern.matcher(name).find()) {
					return true;
				}
				return false;
			}
		});
		
		if (sources.length == 0)
			return;
		
		module = getModule();
		
		// save all old module states. 
		final Set<ModuleState> state = module.getModuleState();

		final File source_folder;
		final File project_root;
		final Map<String, MySourceFile> source_files;
		
		project_root = new File(fRootFolder, "PROJECTROOT");
		source_folder = new File(project_root, "sources");
		source_files  = new HashMap<>();
		
		//----------------- create source files
		{
			source_folder.mkdirs();
			
			for (int i=0; i<sources.length; i++) {
				final File file;
				File defines_file;
				
				defines_file = null;
				file = sources[i];
				
				// The arguments are the output folder and the .i file. Only the first .i file also
				// gets the packed defines.dat followed by --use-defines, and only when that file
				// exists.
				final List<String> command = new ArrayList<String>(Arrays.asList(FileUtilities.getInstallPath() + "\\support\\clean.exe", source_folder.getAbsolutePath(), file.getAbsolutePath()));
				
				if (i == 0) {
					// get defines file from TGZ
					defines_file = new File(fRootFolder, "support.tgz\\root\\tessy\\persist\\.database\\.idb\\defines.dat");
				
					if (!defines_file.exists()) {
						defines_file = null;
					}
					else {
						command.add(defines_file.getAbsolutePath());
					}
				}
				
				if (defines_file != null) {
					command.add("--use-defines");
				}

				try {
					final InputStream is;
					final Process process;
					byte[] bytes;
					int offset, nbytes;
					
					process = Runtime.getRuntime().exec(command.toArray(new String[0]));
					is = process.getInputStream();
					bytes = new byte[2048];
					
					// The buffer is doubled whenever it fills, so output of any length is read.
					for (offset=0; -1 != (nbytes = is.read(bytes, offset, bytes.length - offset)); ) {
						offset += nbytes;
						if (offset == bytes.length) {
							bytes = Arrays.copyOf(bytes, bytes.length * 2);
						}
					}
					
					// A nonzero exit is thrown into the catch below, which traces it and skips
					// this file.
					if (process.exitValue() != 0) {
						throw new RuntimeException(String.format("clean.exe terminated with error %d", process.exitValue()));
					}
					
					// store cleaned source file reported by clean.exe
					{
						File source_file;
						
						// The whole standard output is taken as the path of the cleaned file. The
						// map is keyed by base name, so a later file with the same name replaces
						// an earlier one.
						source_file = new File(new String(bytes, 0, offset));
						
						source_file = new File(source_file.getCanonicalPath());
						
						source_files.put(source_file.getName(), new MySourceFile(source_file));
					}
				}
				catch (final Throwable t) {
					FileUtilities.trace("Failed to execute `%s`; %s\n", command, t.getMessage() == null ? "unknown error" : t.getMessage());
				}					
			}
		}

		// update source files
		for (SourceFile sourceFile: module.getSourceFiles()) {
			final File file;
			MySourceFile my_file;
			
			// A source path such as ${X}/src/foo.c is expanded and matched on "foo.c" alone;
			// unmatched sources stay unchanged and are only warned about.
			file = new File(module.expand(sourceFile.getFile()));
			
			my_file = source_files.get(String.format("%s", file.getName()));
			
			if (my_file == null) {
				FileUtilities.trace("Warning - File `%s` not found in prepocessed sources\n", sourceFile.getFile());
			}
			else {
				my_file.setSourceFile(sourceFile);
			}
		}

		// combine source files with TESSY source files
		{
			for (MySourceFile mySource: source_files.values()) {
				final SourceFile file;
				
				// Cleaned files that no module source matched keep a null fSourceFile and are
				// skipped.
				if (mySource.fSourceFile == null) {
					continue;
				}
				// The cleaned file is added before the original is removed so its settings can
				// still be read from the original and copied onto the new entry.
				file = module.addFile(mySource.fFile.getAbsolutePath());
				module.removeFile(mySource.fSourceFile);
				
				file.setCommandLineOptions(mySource.fSourceFile.getCommandLineOptions());
				file.setDefines(mySource.fSourceFile.getDefines());
				file.setIncludes(mySource.fSourceFile.getIncludePathList());
				
				for (SourceFile.Flag flag: mySource.fSourceFile.getFlags()) {
					file.setFlag(flag);
				}
			}
		}

	    // restore module states
		module.setModuleState(state.toArray(new ModuleState[state.size()]));			
	}
	
	
	// Pairs a cleaned file with the module source file it replaces; fSourceFile stays null when no
	// module source matches.
	private static class MySourceFile {

		final File fFile;
		SourceFile fSourceFile;
		
		MySourceFile(final File file) {
			fFile = file;
			fSourceFile = null;
		}
		
		void setSourceFile(final SourceFile source_file) {
			fSourceFile = source_file;
		}
	}
	
	
	// A test object resolves to its module, while any other object, including null, throws.
	private Module getModule() {
		final Module module;
		
		if (fTessyObject instanceof Module)
			module = (Module) fTessyObject;
		else if (fTessyObject instanceof TestObject) {
			module = ((TestObject)fTessyObject).getModule();
		} else {
			throw new RuntimeException("illegal TESSY object");
		}
		
		return module;
	}
	
	
	// A missing source directory is skipped, and copy errors are traced rather than thrown, so one
	// failed copy does not stop save().
	private void copyDirectory(final File from, final File to)
	{
	    if (from.exists())
	    {
                try
                {
                    FileUtilities.copyDirectory(from, to);
                }
                catch (final Throwable t)
                {
                    FileUtilities.trace("Error copying directory `%s`; %s\n", //$NON-NLS-1$
                            from.getAbsolutePath(),
                            t.getMessage() == null ? "unknown error" : t.getMessage()); //$NON-NLS-1$
                }
	    }
	}
	
	// A missing source file is skipped, and copy errors are traced rather than thrown, so one
	// failed copy does not stop save().
	private void copyFile(final File from, final File to)
	{
	    if (from.exists())
	    {
                try
                {
                    FileUtilities.copyFile(from, to);
                }
                catch (final Throwable t)
                {
                    FileUtilities.trace("Error copying file `%s`; %s\n", //$NON-NLS-1$
                            from.getAbsolutePath(),
                            t.getMessage() == null ? "unknown error" : t.getMessage()); //$NON-NLS-1$
                }
	    }
	}
}
