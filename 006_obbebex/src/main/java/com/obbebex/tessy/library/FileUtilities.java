/*
 * Static wrappers over jtessy native calls for file access checks, opening or editing files
 * through the shell, and copying or deleting directory trees. Each File overload converts to an
 * absolute path and delegates to the String overload, which calls a private native method; a null
 * File throws NullPointerException before any native call.
 */
package com.obbebex.tessy.library;

import java.io.File;

public class FileUtilities {

	static {
		System.loadLibrary("jtessy");
	}

	public static boolean canRead(File aFile) {
		return canRead(aFile.getAbsolutePath());
	}

	public static boolean canRead(String aName) {
		return canReadImpl(aName);
	}

	public static boolean canWrite(File aFile) {
		return canWrite(aFile.getAbsolutePath());
	}

	public static boolean canWrite(String aName) {
		return canWriteImpl(aName);
	}

	public static void edit(String aName) {
		editImpl(aName);
	}

	public static void edit(File aFile) {
		edit(aFile.getAbsolutePath());
	}

	public static void open(String aName) {
		openImpl(aName);
	}

	public static void open(File aFile) {
		open(aFile.getAbsolutePath());
	}

	public static boolean canShellOpen(File aFile) {
		return canShellOpen(aFile.getAbsolutePath());
	}

	public static boolean canShellOpen(String aName) {
		return canShellOpenImpl(aName);
	}

	public static boolean canShellEdit(File aFile) {
		return canShellEdit(aFile.getAbsolutePath());
	}

	public static boolean canShellEdit(String aName) {
		return canShellEditImpl(aName);
	}

	/**
	 * Returns the native int status without interpreting it; the same holds for deleteDirectory.
	 */
	public native static int copyTree(String srcDirectoryPath, String dstDirectoryPath);

	public native static int deleteDirectory(String destinationDirectoryPath);

	private native static boolean canReadImpl(String aName);

	private native static boolean canWriteImpl(String aName);

	private native static void editImpl(String aName);

	private native static void openImpl(String aName);

	private native static boolean canShellOpenImpl(String aName);

	private native static boolean canShellEditImpl(String aName);
}
