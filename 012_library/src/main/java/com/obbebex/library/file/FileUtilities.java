/*
 * Collects static helpers around a native helper library bound through JNA, plus pure-Java helpers
 * for line endings, tracing, hashing, permission probes and path arithmetic. Every native-backed
 * helper goes through the one shared FileUtilitiesDLL.fInstance, but failure handling differs by
 * group. The folder getters rethrow any Throwable as a RuntimeException, the path converters fall
 * back to their input, and the process helpers return -1 or 0. The copy and move helpers throw
 * IOException, and the plain forwarders let errors propagate. Three static flags decide whether
 * stack traces are also printed or rethrown. PathValidation and checkPath reuse getShortPath, and
 * checkPermissions builds on checkDirectory.
 */
package com.obbebex.library.file;

import com.obbebex.library.Activator;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.UUID;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public class FileUtilities {

	// Flag passed to LIB_ShortPathEx() to request the short path with
	// reversed path delimiters
	static final int LIB_PATH_REVERSE_DELIMITER = 1;

	/**
	 * Strategy for copying the bytes of one file into another; NoThrottleTransferHandler below is
	 * the implementation here, copying in bounded chunks without pausing.
	 */
	public interface ContentTransferHandler {
		public void transferData(File srcFile, File dstFile) throws FileNotFoundException, IOException;
	}

	/**
	 * JNA binds each abstract method to the native export with the same name and converts Java
	 * String arguments and results to and from C strings; a method whose name has no matching
	 * export fails with UnsatisfiedLinkError when first called.
	 */
	public interface FileUtilitiesDLL extends Library {
		/**
		 * The library is loaded when this interface is first initialized. Where it can't be loaded
		 * (any host but Windows), its Java stand-in from stubs/native does the work.
		 */
		public static final FileUtilitiesDLL fInstance = com.obbebex.stubs.natives.NativeStandIn.load("librazorcat-mingw", FileUtilitiesDLL.class, com.obbebex.stubs.natives.FileUtilitiesLibrary::new);

		String LIB_GetDocumentPath();
		String LIB_GetTessyInstallPath();
		String LIB_GetSysPath();
		String LIB_GetBinPath();
		String LIB_GetTestAreaPath();
		String LIB_GetAppDataPath();
		String LIB_BaseName(String filename);
		String LIB_PosixName(String filename);
		String LIB_ExtensionName(String filename);
		String LIB_ShortPathEx(String filename, int isReverse);
		String LIB_LongPathEx(String filename, int isReverse);
		int LIB_Execute(String commandline);
		int LIB_Detached(String commandline);
		int LIB_DetachedEx(String commandline);
		int LIB_TraceString(String msg);
		int LIB_TerminateProcess(int pd);
		int LIB_TerminateAll();
		int LIB_WaitForProcess(int pd, int timeout);
		int LIB_GetProcessExitCode(int pd);
		int LIB_CreateApplicationMutex();
		String LIB_GetConfigurationFile(String filename);
		void LIB_CheckConfiguration();
		String LIB_GetInstalledVersion();
		int LIB_RemoveFiles(String filename);
		String LIB_GetSettingsString(int scope, String section, String key, String default_value);
		int LIB_SetSettingsString(int scope, String section, String key, String value);
		String CompilerOptions_expand(long compiler, String command_options, int doEscape, String ignored, String defines, String add_defines);
		String CompilerOptions_parseDefines(long compiler, String command_options);
		String CompilerOptions_parseIncludes(long compiler, String command_options);
		String CompilerOptions_parseOptions(long compiler, String command_options);
		int LIB_CompareFileTimes(String file1, String file2);
		String LIC_GetServerName();
		int LIC_GetServerPort();
		String LIC_GetHostId();
		String LIB_GetVersionInfo();
		int LIB_TouchFile(String filename);
		int LIB_CopyTree(String source, String target);
		int LIB_CopyFiles(String source, String target);
		int LIB_CopyFile(String source, String target);
		int LIB_DeleteDirectory(String filename);
		int LIB_MoveFiles(String source, String target);
	}

	/**
	 * Passes both paths straight to the native comparison and returns its int unchanged; no null
	 * or existence check happens on the Java side.
	 */
	public static int compareFileTimes(String file1, String file2) {
		return FileUtilitiesDLL.fInstance.LIB_CompareFileTimes(file1, file2);
	}

	/**
	 * Resolves each File to its absolute path first, so relative files are taken relative to the
	 * process working directory.
	 */
	public static int compareFileTimes(File file1, File file2) {
		return compareFileTimes(file1.getAbsolutePath(), file2.getAbsolutePath());
	}

	/**
	 * Asks the native library on every call, with no caching. Any Throwable, including a failure
	 * to load the library when fInstance is first touched, becomes a RuntimeException carrying
	 * only the fixed message.
	 */
	public static String getDocumentPath() {
		String result = null;

		if (result == null) {
			try {
				result = FileUtilitiesDLL.fInstance.LIB_GetDocumentPath();
			}
			catch (Throwable t) {
				throw new RuntimeException("failed to get Document Root Folder");
			}
		}

		return result;
	}

	/**
	 * Same pattern as getDocumentPath: one native lookup per call, with any failure rethrown
	 * without the original cause.
	 */
	public static String getInstallPath() {
		String result = null;

		if (result == null) {
			try {
				result = FileUtilitiesDLL.fInstance.LIB_GetTessyInstallPath();
			}
			catch (Throwable t) {
				throw new RuntimeException("failed to get Tessy Installation Folder");
			}
		}

		return result;
	}

	/**
	 * Same pattern as getDocumentPath.
	 */
	public static String getTestSysPath() {
		String result = null;

		if (result == null) {
			try {
				result = FileUtilitiesDLL.fInstance.LIB_GetSysPath();
			}
			catch (Throwable t) {
				throw new RuntimeException("failed to get Tessy System Folder");
			}
		}

		return result;
	}

	public static String getTestBinPath() {
		String result = null;

		if (result == null) {
			try {
				result = FileUtilitiesDLL.fInstance.LIB_GetBinPath();
			}
			catch (Throwable t) {
				throw new RuntimeException("failed to get Tessy Binaries Folder");
			}
		}

		return result;
	}

	public static String getTestArea() {
		String result = null;

		if (result == null) {
			try {
				result = FileUtilitiesDLL.fInstance.LIB_GetTestAreaPath();
			}
			catch (Throwable t) {
				throw new RuntimeException("failed to get Tessy Folder");
			}
		}

		return result;
	}

	public static String getConfigPath() {
		String result = null;

		if (result == null) {
			try {
				result = FileUtilitiesDLL.fInstance.LIB_GetAppDataPath();
			}
			catch (Throwable t) {
				throw new RuntimeException("failed to get Tessy Configuration Folder");
			}
		}

		return result;
	}

	/**
	 * Flag 0 asks for the short form without the reverse-delimiter option that getReverseShortPath
	 * passes. On any failure the stack trace is printed and the input is returned unchanged.
	 */
	public static String getShortPath(String filename) {
		String result = null;
		
		try {
			result = FileUtilitiesDLL.fInstance.LIB_ShortPathEx(filename, 0);
		} catch (Throwable e) {
			e.printStackTrace();
			result = filename;
		}
		
		return result;
	}

	/**
	 * Same fallback as getShortPath: a native or load error yields the unchanged input.
	 */
	public static String getLongPath(String filename) {
		String result = null;

		try {
			result = FileUtilitiesDLL.fInstance.LIB_LongPathEx(filename, 0);
		} catch (Throwable e) {
			e.printStackTrace();
			result = filename;
		}

		return result;
	}

	public static String getPosixName(String filename) {
		String result = null;

		try {
			result = FileUtilitiesDLL.fInstance.LIB_PosixName(filename);
		} catch (Throwable e) {
			e.printStackTrace();
			result = filename;
		}

		return result;
	}

	public static String getReverseShortPath(String filename) {
		String result = null;

		try {
			result = FileUtilitiesDLL.fInstance.LIB_ShortPathEx(filename, LIB_PATH_REVERSE_DELIMITER);
		} catch (Throwable e) {
			e.printStackTrace();
			result = filename;
		}

		return result;
	}

	/**
	 * Returns the native result, or -1 when the call throws, for example because the library could
	 * not be loaded.
	 */
	public static int detached(String command) {
		int result = -1;
		
		try {
			result = FileUtilitiesDLL.fInstance.LIB_DetachedEx(command);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Returns 0 when the native call throws; terminate, terminateAll and wait share this default,
	 * while detached and execute default to -1.
	 */
	public static int terminate(int pid) {
		int result = 0;
		
		try {
			result = FileUtilitiesDLL.fInstance.LIB_TerminateProcess(pid);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public static int terminateAll() {
		int result = 0;
		
		try {
			result = FileUtilitiesDLL.fInstance.LIB_TerminateAll();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public static int wait(int pid, int timeout) {
		int result = 0;
		
		try {
			result = FileUtilitiesDLL.fInstance.LIB_WaitForProcess(pid, timeout);	
		} catch (Throwable e) {
			e.printStackTrace();
		}
	
		return result;
	}

	/**
	 * Unlike the other process helpers this one does not catch, so a native or load failure
	 * reaches the caller.
	 */
	public static int getProcessExitCode(int pid) {
		return FileUtilitiesDLL.fInstance.LIB_GetProcessExitCode(pid);
	}

	/**
	 * Runs the command through the native executor and returns its result, or -1 when the call
	 * throws.
	 */
	public static int execute(String command) {
		int result = -1;
		
		try {
			result = FileUtilitiesDLL.fInstance.LIB_Execute(command);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * getBasename and getFiletype forward directly with no fallback, so load or native errors
	 * propagate to the caller.
	 */
	public static String getBasename(String filename) {
		return FileUtilitiesDLL.fInstance.LIB_BaseName(filename);
	}

	public static String getFiletype(String filename) {
		return FileUtilitiesDLL.fInstance.LIB_ExtensionName(filename);
	}

	/**
	 * Any non-zero native result is treated as an error code and put into the message, e.g. a
	 * result of 5 gives "Failed to create application mutex; error 5".
	 */
	public static void createApplicationMutext() {
		int error;
		
		if ((error = FileUtilitiesDLL.fInstance.LIB_CreateApplicationMutex()) != 0) {
			throw new RuntimeException(String.format("Failed to create application mutex; error %d", error));
		}
	}

	public static String getConfigurationFile(String filename) {
		return FileUtilitiesDLL.fInstance.LIB_GetConfigurationFile(filename);
	}

	public static String getTessyVersion() {
		return FileUtilitiesDLL.fInstance.LIB_GetInstalledVersion();
	}
	
	/**
	 * Matches each CRLF pair so dos2unix can collapse it to a lone LF; a CR not followed by LF is
	 * left alone.
	 */
	static final Pattern fDOS2UnixPattern = Pattern.compile("\\r\\n", Pattern.MULTILINE);
	/**
	 * A newline not preceded by a carriage return is replaced by "\r\n". The lookbehind consumes
	 * no character, so newlines at the very start of the text and consecutive newlines are all
	 * converted.
	 */
	static final Pattern fUnix2DOSPattern = Pattern.compile("(?<!\\r)\\n", Pattern.MULTILINE);

	/**
	 * Returns null for null input; e.g. "a\r\nb\r\n" becomes "a\nb\n".
	 */
	public static String dos2unix(String content) {
		if (content != null) {
			return fDOS2UnixPattern.matcher(content).replaceAll("\n");
		} else {
			return null;
		}
	}

	/**
	 * Returns null for null input. Existing CRLF pairs are kept, so "a\nb\r\nc" becomes
	 * "a\r\nb\r\nc", and a second run changes nothing.
	 */
	public static String unix2dos(String content) {
		if (content != null) {
			return fUnix2DOSPattern.matcher(content).replaceAll("\r\n");
		} else {
			return null;
		}
	}

	/**
	 * Normalizes line endings to CRLF by delegating to unix2dos.
	 */
	public static String cleanText(String content) {
		return unix2dos(content);
	}

	/**
	 * Package-visible switches read by stackTrace and showStackTrace: trace frames through the
	 * native tracer, print them to standard error, and rethrow wrapped in a RuntimeException. The
	 * defaults trace and print but never rethrow.
	 */
	static boolean fTraceStackTrace = true;
	static boolean fPrintStackTrace = true;
	static boolean fThrowException = false;

	/**
	 * A one-argument call binds to this overload rather than the varargs one, so the message is
	 * traced verbatim and '%' needs no escaping; null is traced as "<null>" plus a newline.
	 */
	public static void trace(String message) {
		if (message != null) {
			FileUtilitiesDLL.fInstance.LIB_TraceString(message);
		} else {
			FileUtilitiesDLL.fInstance.LIB_TraceString("<null>\n");
		}
	}

	/**
	 * With extra arguments the message goes through String.format, so a malformed format throws
	 * before anything is traced. args is null only when a caller passes an explicit null array,
	 * and then the message is traced unformatted.
	 */
	public static void trace(String message, Object ... args) {
		String trace = "<null>\n";
		
		if (message != null) {
			if (args != null) {
				trace = String.format(message, args);
			} else {
				trace = message;
			}
		}

		FileUtilitiesDLL.fInstance.LIB_TraceString(trace);
	}

	/**
	 * Does nothing for null. Otherwise the native trace runs first, then the print to standard
	 * error, and the optional rethrow comes last, so both outputs appear even when fThrowException
	 * makes the call throw.
	 */
	public static void stackTrace(Throwable t) {
		if (t != null) {
			showStackTrace(t);

			if (fPrintStackTrace) {
				t.printStackTrace();
			}

			if (fThrowException) {
				throw new RuntimeException(t);
			}
		}
	}

	/**
	 * The header line shows the direct cause when there is one, but the frames listed are those of
	 * t itself; each line is sent with its own trailing newline.
	 */
	public static void showStackTrace(Throwable t) {
		if ((t == null) || (! fTraceStackTrace)) {
			return;
		}

		Throwable cause = t.getCause();

		if (cause == null) {
			cause = t;
		}

		if (cause.toString() != null) {
			FileUtilitiesDLL.fInstance.LIB_TraceString(cause.toString() + "\n");
		}

		for (StackTraceElement element : t.getStackTrace()) {
			FileUtilitiesDLL.fInstance.LIB_TraceString(element.toString() + "\n");
		}
	}

	public static void checkConfiguration() {
		FileUtilitiesDLL.fInstance.LIB_CheckConfiguration();
	}

	/**
	 * Returns the native result unchanged; delete() below treats 0 from the same function as
	 * success.
	 */
	public static int deleteFiles(String filename) {
		return FileUtilitiesDLL.fInstance.LIB_RemoveFiles(filename);
	}

	/**
	 * Only an unset variable yields default_value; a variable set to an empty string is returned
	 * as the empty string.
	 */
	public static String getEnvironmentVariable(String name, String default_value) {
		String result = System.getenv(name);
		
		if (result == null) {
			return default_value;
		} else {
			return result;
		}
	}

	/*
	 * Reads a value from the TESSY settings.
	 * 
	 * @param section Section name to read the value from.
	 * 
	 * @param key Key name to read the value from.
	 * 
	 * @param default_value Value passed as default to the native library.
	 */
	public static String getTessySettingsString(String section, String key, String default_value) {
		// Scope 1 is the same value the setter below writes with, so values set there are read
		// back here.
		return FileUtilitiesDLL.fInstance.LIB_GetSettingsString(1, section, key, default_value);
	}
	
	/*
	 * Writes a value to the TESSY settings.
	 * 
	 * @param section Section name to write the value to.
	 * 
	 * @param key Key name to write the value to.
	 * 
	 * @param value Value to write.
	 */
	public static void setTessySettingsString(String section, String key, String value) {
		// The native status result is discarded, so a failed write is not reported to the caller.
		FileUtilitiesDLL.fInstance.LIB_SetSettingsString(1, section, key, value);
	}
	
	/**
	 * Forwards all six arguments positionally to CompilerOptions_expand, whose declaration names
	 * the fourth to sixth parameters ignored, defines and add_defines.
	 */
	public static String expandCompilerOtions(long compiler, String option, int do_escape, String path, String defs, String includes) {
		return FileUtilitiesDLL.fInstance.CompilerOptions_expand(compiler, option, do_escape, path, defs, includes);
	}

	/**
	 * Expands only a set of defines by passing an empty option string, no escaping, and empty
	 * strings for the other two text arguments.
	 */
	public static String expandCompilerDefines(long compiler, String defines) {
		return expandCompilerOtions(compiler, "", 0, "", defines, "");
	}
	
	public static String parseCompilerIncludes(long compiler, String commandline) {
		return FileUtilitiesDLL.fInstance.CompilerOptions_parseIncludes(compiler, commandline);
	}
	
	public static String parseCompilerDefines(long compiler, String commandline) {
		return FileUtilitiesDLL.fInstance.CompilerOptions_parseDefines(compiler, commandline);
	}
	
	public static String parseCompilerCommandLine(long compiler, String commandline) {
		return FileUtilitiesDLL.fInstance.CompilerOptions_parseOptions(compiler, commandline);
	}                 	
	
	public static String getLicenseServerName() {
		return FileUtilitiesDLL.fInstance.LIC_GetServerName();
	}

	public static int getLicenseServerPort() {
		return FileUtilitiesDLL.fInstance.LIC_GetServerPort();
	}

	public static String getHostId() {
		return FileUtilitiesDLL.fInstance.LIC_GetHostId();
	}
	
	/**
	 * The path to ti.exe under the bin folder of getInstallPath is built before the try, so a
	 * failing lookup throws its RuntimeException to the caller. The process is started but neither
	 * awaited nor checked for its exit code; only a failure to start it is traced, with its
	 * message or "unknown error".
	 */
	public static void setEnvironmentVariable(String name_and_value) {
		String[] command = new String[] {
			new File(new File(FileUtilities.getInstallPath(), "bin"), "ti.exe").getPath(),
			"-set",
			name_and_value
		};
		
		try {
			Runtime.getRuntime().exec(command);
		} 
		catch (Throwable t) {
			FileUtilities.trace("Failed to execute `%s %s %s`; %s\n", 
				command[0], 
				command[1], 
				command[2],
				(t.getMessage() == null) ? "unknown error" : t.getMessage()
			);
		}
	}
	
	/**
	 * The support-folder system property takes precedence: a non-empty value becomes the root,
	 * while an empty one yields null without consulting the fallback file. Without the property,
	 * the content of a fixed info file is used if that file exists.
	 */
	public static File getSupportRoot() {
		File support_root = null;
		
		Object support_folder = System.getProperty("TESSY_SUPPORT_FOLDER");

		if (support_folder != null) {
			String folder_name = support_folder.toString();
			
			if (! folder_name.isEmpty()) {
				support_root = new File(folder_name);
			}
		} else {
			File info_file = new File("C:\\TessySupport_3.0\\folder.dat");
			
			if (info_file.exists()) {
				FileReader reader = null;
				char[] buffer = new char[1024];
			
				try {
					reader = new FileReader(info_file);
					// A single read of up to 1024 chars. Unfilled slots stay '\0', and trim()
					// strips them along with whitespace because it removes every char up to
					// U+0020. A read failure leaves the result null.
					reader.read(buffer);
					
					support_root = new File(new String(buffer).trim());
				} 
				catch (Throwable t) {
					// ignore
				}
				finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (Throwable t) {
							// ignore
						}
					}
				}
			}
		}
		
		return support_root;
	}
	
	/**
	 * Unwraps one level of InvocationTargetException so the message of the invoked method's own
	 * exception is reported; a throwable without a message gives "Unknown error".
	 */
	public static String getMessage(Throwable t) {
		if (t == null) {
			return "Exception is null";
		} else if (t instanceof InvocationTargetException) {
			t = ((InvocationTargetException) t).getCause();
		}
		
		return (t.getMessage() == null) ? "Unknown error" : t.getMessage(); 
	}
	
	public static String getOSVersionInfo() {
		return FileUtilitiesDLL.fInstance.LIB_GetVersionInfo();
	}
	
	/**
	 * Throws when LIB_CopyFile returns 0; any other result is taken as success.
	 */
	public static void copyFile(File srcFile, File dstFile) throws IOException {
		String src = srcFile.getAbsolutePath(); 
		String tgt = dstFile.getAbsolutePath();
		
		if (FileUtilitiesDLL.fInstance.LIB_CopyFile(src, tgt) == 0) {
			throw new IOException(String.format("Failed to copy file from '%s' to '%s'", src, tgt));
		}
	}

	/**
	 * Here the convention is reversed: LIB_CopyTree signals failure with any non-zero result, so
	 * only 0 counts as success.
	 */
	public static void copyDirectory(File sourceDir, File targetDir) throws IOException {
		String src = sourceDir.getAbsolutePath(); 
		String tgt = targetDir.getAbsolutePath();
		
		if (FileUtilitiesDLL.fInstance.LIB_CopyTree(src, tgt) != 0) {
			throw new IOException(String.format("Failed to copy directory from '%s' to '%s'", src, tgt));
		}
	}
	
	/**
	 * Directories go to LIB_DeleteDirectory, and anything else, including a path that does not
	 * exist, goes to LIB_RemoveFiles. Either counts as deleted only when it returns 0.
	 */
	public static boolean delete(File source) {
		if (source.isDirectory()) {
			// Call native library
			return (FileUtilitiesDLL.fInstance.LIB_DeleteDirectory(source.getAbsolutePath()) == 0);
		} else {
			// Call native library
			return (FileUtilitiesDLL.fInstance.LIB_RemoveFiles(source.getAbsolutePath()) == 0);
		}
	}
	
	/**
	 * As in copyFile, a 0 from LIB_MoveFiles is the failure case.
	 */
	public static void moveFile(File srcFile, File dstFile) throws IOException {
		String src = srcFile.getAbsolutePath(); 
		String tgt = dstFile.getAbsolutePath();

		if (FileUtilitiesDLL.fInstance.LIB_MoveFiles(src, tgt) == 0) {
			throw new IOException(String.format("Failed to move file from '%s' to '%s'", src, tgt));
		}
	}

	/**
	 * Checks run in order and stop at the first failure. A relative path or a non-directory raises
	 * IllegalArgumentException, and an unreadable or unlistable directory raises RuntimeException.
	 * list() returning null also covers I/O errors that canRead does not reveal.
	 */
	public static void checkDirectory(String path, boolean checkWritable) {
	    File directory = new File(path);

		if (! directory.isAbsolute()) {
			throw new IllegalArgumentException("Need absolute path: '" + path + "'");
		}
		
	    if (! directory.isDirectory()) {
	        throw new IllegalArgumentException("Not a directory: '" + directory + "'");
	    }

	    if (!directory.canRead() || (directory.list() == null)) {
	        throw new RuntimeException("Cannot access directory: '" + directory + "'");
	    }
	    
	    if (checkWritable) {
			{ // Try to write in directory
		    	// The probe creates and removes a subdirectory named by a random UUID, so it does
		    	// not collide with existing entries. It fails if creation, the directory check,
		    	// deletion or the post-delete absence check fails.
		    	File temporaryDirectory = new File(directory, UUID.randomUUID().toString());
		    	if (!temporaryDirectory.mkdir() || !temporaryDirectory.isDirectory() || !temporaryDirectory.delete() || temporaryDirectory.isDirectory()) {
			        throw new RuntimeException("Cannot write in directory: '" + directory + "'");
		    	}
			}
	    }
	}

	/**
	 * Streams the file in 1024-byte blocks through SHA-1 and returns the 20-byte digest. Returns
	 * null when the algorithm is unavailable or when opening or reading the file fails.
	 */
	public static byte[] getSHA1(File file) {
    	byte[] result = null;
		byte[] buffer = new byte[1024];
    	MessageDigest sha1;
    	
    	try {
    		sha1 = MessageDigest.getInstance("SHA-1");
    	} catch (Exception e) {
    		return result;
    	}
    	
    	InputStream input = null;
    	
    	try {
    		input = new BufferedInputStream(new FileInputStream(file));
			int nread = 0;

			while ((nread = input.read(buffer)) != -1) {
				sha1.update(buffer, 0, nread);
			}
    		
    		result = sha1.digest();
	    } catch (Exception e) {
	    	// ignore
	    } finally {
	    	try {
	    		if (input != null) {
			    	input.close();
	    		}
	    	} catch (Exception e) {
	    		// ignore
	    	}
	    }
    	
    	return result;
	}

	/**
	 * Each digest byte becomes two lowercase hex digits, and Formatter treats a negative byte as
	 * unsigned, so (byte) -1 prints as "ff" and a full digest gives 40 characters. An empty
	 * string, not null, means no digest was computed.
	 */
	public static String getSHA1String(File file) {
    	Formatter fmt = new Formatter();
    	byte[] sha1 = FileUtilities.getSHA1(file);
    	String string = "";
		
    	if (sha1 != null) {
    		for (byte b : sha1) {
    			fmt.format("%02x", b);
    		}
    		
    		string = fmt.toString();
    	}
    	
    	return string;
	}

	public static class NoThrottleTransferHandler implements ContentTransferHandler {
		@Override
		public void transferData(File srcFile, File dstFile) throws FileNotFoundException, IOException {
			FileChannel srcChannel = null;
			FileChannel dstChannel = null;
			
			// Both channels are closed in finally; if opening the destination throws, the already
			// assigned source channel is still closed.
			try {
			    srcChannel = new FileInputStream(srcFile).getChannel();
			    dstChannel = new FileOutputStream(dstFile).getChannel();
	
			    // Transfer in chunks of at most 10 MB
			    long size = srcChannel.size();
			    // transferFrom may move fewer bytes than requested, so offset advances by the
			    // count it returns. For example, a 25 MB file is copied as 10, 10 and 5 MB when
			    // each call completes fully. The size is read once, so bytes appended to the
			    // source during the copy are not included.
			    long offset = 0;
			    
				while (offset < size) {
					// 10 * 1024 * 1024 = 10485760 bytes per call at most.
					final long maxTransferSize = 10 * 1024 * 1024;
					long transferBytes = Math.min(size - offset, maxTransferSize);
					offset += dstChannel.transferFrom(srcChannel, offset, transferBytes);
			    }
			} finally {
			    if (srcChannel != null) {
			        srcChannel.close();
			    }
			    if (dstChannel != null) {
			        dstChannel.close();
			    }
			}
		}
	}
	
	public static int touch(File file) {
		return FileUtilitiesDLL.fInstance.LIB_TouchFile(file.getAbsolutePath());
	}
	
	/**
	 * Walks up to the nearest existing ancestor and runs checkDirectory with the write probe on
	 * it. For a not-yet-created C:\a\b\c with only C:\a present, C:\a is probed. An existing plain
	 * file fails checkDirectory and yields false, as does running out of parents.
	 */
	public static boolean checkPermissions(File file) {
		Assert.isNotNull(file, "file");

		while (true) {
			if (file.exists()) {
				try {
					FileUtilities.checkDirectory(file.getAbsolutePath(), true);
				} catch (RuntimeException e) {
					return false;
				}
				
				return true;
			} else {
				file = file.getParentFile();
				
				if (file == null) {
					// volume does not exist
					return false;
				}
			}
			
		}
	}
	
	/**
	 * File.canWrite is false for a missing file, so the append probe below never creates one.
	 * Append mode leaves existing contents untouched.
	 */
	public static boolean canWrite(String filename) {
		boolean result = true;
		File file = new File(filename);
		
		if (! file.canWrite()) {
			result = false;
		} else {
			FileWriter fw = null;
			
			try {
				// Opening the file for appending verifies actual write access
				fw = new FileWriter(file, true);
			} catch (Exception e) {
				result = false;
			} finally {
				try {
					if (fw != null) {
						fw.close();
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
		
		return result;
	}

	/**
	 * Checks the names of the file and all parent directories for invalid characters
	 */
	public static boolean isValidFilePath(File file) {
		// Checks the name of each element from file up to the root; the root's getName() is empty
		// and therefore passes.
		Assert.isNotNull(file, "file");
		File currentFile = file;
		
		while (true) {
			if (! isValidFileName(currentFile.getName())) {
				return false;
			}
			
			currentFile = currentFile.getParentFile();
			
			if (currentFile == null) {
				break;
			}
		}
		
		return true;
	}

	/**
	 * Checks the names of the file and all parent directories for invalid characters
	 */
	public static boolean isValidFilePath(String filePath) {
		Assert.isNotNull(filePath, "filePath");
		return isValidFilePath(new File(filePath));
	}

	/**
	 * Leading and trailing whitespace is trimmed before each character is compared against the
	 * seven listed characters. Path separators are not in the list, and an empty name is valid.
	 */
	public static boolean isValidFileName(String fileName) {
		Assert.isNotNull(fileName, "fileName");
		fileName = fileName.trim();
		
		char[] invalidChars;

		//	<	The less than sign
		//	>	The greater than sign
		//	:	The colon
		//	|	The pipe character
		//	?	The question mark
		//	*	The asterisk
		//	"	The quote
		
		invalidChars = new char[] {
			'<', '>', ':', '|', '?', '*', '"'
		};

		for (int i = 0, size = fileName.length(); i < size; ++i) {
			char c = fileName.charAt(i);
			
			for (char invalidChar : invalidChars) {
				if (c == invalidChar) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Relative paths come back unchanged. For absolute ones getCanonicalPath resolves '.' and
	 * '..', e.g. C:\a\.\b\..\c becomes C:\a\c. On IOException the error is logged through the
	 * bundle log and the input is returned.
	 */
	public static String shorten(String path) {
		Assert.isNotNull(path, "path");
		File file = new File(path);

		if (!file.isAbsolute()) {
			return path;
		}

		try {
			return file.getCanonicalPath();
		}
		catch (IOException err) {
			// Error
			IStatus error = new Status(IStatus.ERROR, "com.obbebex.library",
					String.format("Failed to shorten path \"%s\"", path),
					err);
			
			Activator.getDefault().getLog().log(error);
		}

		return path; // error
	}

	public static String pathRelativeTo(String anchor, String target) {
		return pathRelativeTo(new File(anchor), new File(target));
	}

	/**
	 * Both paths are made canonical, split on backslashes and compared element by element,
	 * ignoring case. Anchor C:\a\b and target C:\a\c\d.txt share C: and a (commonIndex 2), so one
	 * ".." is added for b and the rest of the target appended, giving ..\c\d.txt. Sharing only the
	 * first element, or nothing, leaves null, as does any exception.
	 */
	public static String pathRelativeTo(File anchor, File target) {
		String result = null;
		
		try {
			// Search for the common path prefix;
			// a relative path is only built if more than the first
			// path element is shared
			String _anchor = anchor.getCanonicalPath();
			String _target = target.getCanonicalPath();

			String[] anchorPath = _anchor.split(Pattern.quote("\\"));
			String[] targetPath = _target.split(Pattern.quote("\\"));
			StringBuilder common = new StringBuilder();

			int commonIndex;
			
			for (commonIndex = 0; commonIndex < anchorPath.length; commonIndex++) {
				if (commonIndex >= targetPath.length
					|| !targetPath[commonIndex].equalsIgnoreCase(anchorPath[commonIndex])) {
					break;
				}
				
				common.append(targetPath[commonIndex]).append('\\');
			}

			if (commonIndex > 1) { 
				// Target shares a common prefix with the anchor
				StringBuilder relative = new StringBuilder();
				
				// When the anchor lies entirely within the shared prefix no ".." is emitted;
				// anchor C:\a and target C:\a\c give c.
				if (anchorPath.length != commonIndex) {
					for (int i = 0; i < anchorPath.length - commonIndex; ++i) {
						relative.append("..").append('\\');
					}
				}

				result = relative.append(_target.substring(common.length())).toString();
			}
		}
		catch (Throwable any) {
			// Errors result in null
		}

		return result;
	}
	
	/**
	 * Returns true as soon as file or any ancestor exists, and false when none does, including
	 * when file is null.
	 */
	public static boolean existsVolume(File file) {
		while (file != null) {
			if (file.exists()) {
				return true;
			}
			
			file = file.getParentFile();
		}
		
		return false;
	}
	
	/**
	 * Returns the argument that follows the first occurrence of any of the names, compared exactly
	 * and case-sensitively; args {"-data", "ws"} with name "-data" give "ws". No names, no match,
	 * or a name that is the last argument all yield an empty string.
	 */
	public static String getCommandLineArgument(String ... names) {
		if ((names == null) || (names.length == 0)) {
			return "";
		}

		String[] args = Platform.getCommandLineArgs();
		
		for (int i = 0; i < args.length; ++i) {
			String arg = args[i];
			
			for (String name : names) {
				if (name.equals(arg)) {
					// When the name is the last argument, i moves past the end, so the outer loop
					// ends and the empty string is returned.
					if (++i < args.length) {
						return args[i];
					}
				}
			}
		}
		
		return "";
	}
	
	/**
	 * Reports paths containing a space or parenthesis, but accepts them when the native short form
	 * is free of those characters.
	 */
	private final static class PathValidation {
		private static char[] unsupportedChars = { ' ', '(', ')' };
		private final static String ERROR_MESSAGE = "Path '%s' contains unsupported character '%s'";
		
		public static String check(File file) {
			if (file == null) {
				throw new IllegalArgumentException("file");
			}
			
			return doCheck(file);
		}

		public static String check(String path) {
			if (path == null) {
				throw new IllegalArgumentException("path");
			}
			
			return doCheck(new File(path));
		}

		/**
		 * The absolute path is checked first, and the native short form is tried only if that path
		 * contains an unsupported character. A folder with a space passes when its short form has
		 * none. getShortPath falls back to its input on failure, so a native error makes the
		 * second check fail too and the message is returned.
		 */
		private static String doCheck(File file) {
			if (! file.exists()) {
				// non-existing paths are not checked
				return null;
			}

			String path = file.getAbsolutePath();
			Character illegalCharacter;			
			illegalCharacter = findIllegalCharacter(path);
			
			if (illegalCharacter == null) {
				// logical path does not contain unsupported characters -> everything is OK
				return null;
			}
			
			// check short path
			String shortPath = getShortPath(path);
			illegalCharacter = findIllegalCharacter(shortPath);
			
			if (illegalCharacter == null) {
				// logical path contains unsupported characters but short path does not -> everything is OK
				return null;
			}

			// error
			return error(path, illegalCharacter);
		}

		/**
		 * Scans left to right and returns the first unsupported character, e.g. ' ' for C:\My (x),
		 * or null if none occurs.
		 */
		private static Character findIllegalCharacter(String path) {
			for (int i = 0; i < path.length(); ++i) {
				char c = path.charAt(i);
				
				for (int j = 0; j < unsupportedChars.length; ++j) {
					if (c == unsupportedChars[j]) {
						return c;
					}
				}
			}
			
			return null;
		}

		private static String error(String path, Character illegalCharacter) {
			return String.format(ERROR_MESSAGE, path, illegalCharacter);
		}
	}
	
	/**
	 * Returns null when the path is acceptable or does not exist, otherwise an error message; a
	 * null argument raises IllegalArgumentException.
	 */
	public static String checkPath(File file) {
		return PathValidation.check(file);
	}

	public static String checkPath(String path) {
		return PathValidation.check(path);
	}
}
