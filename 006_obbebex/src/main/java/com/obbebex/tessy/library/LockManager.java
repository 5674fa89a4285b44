/*
 * Acquires and releases named locks through jtessy native calls. A lock is keyed by a resource
 * string, either a file name or a project path, project name and operation joined by makeResource,
 * and the same values must reach releaseLock to free it. aAction carries LCKMGR flag bits, which
 * can be combined with bitwise OR.
 */
package com.obbebex.tessy.library;

public class LockManager {

	static {
		System.loadLibrary("jtessy");
	}

	public static final int LCKMGR_EXCLUSIVE_LOCK = 0x00000001;

	public static final int LCKMGR_BREAK_EXISTING = 0x00000002;

	public static final int LCKMGR_WAIT = 0x00000004;

	public static final int LCKMGR_NO_LOCK = 0x00000008;

	public static final String LCKMGR_OPERATION_UC = "*UC*";

	public static final String LCKMGR_OPERATION_TD = "*TD*";

	public static final String LCKMGR_OPERATION_TS = "*TS*";

	/**
	 * Returns the native int result unchanged.
	 */
	public static int getLock(String aProjectPath, String aProjectName, String aOperation, int aAction) {
		String resource = makeResource(aProjectPath, aProjectName, aOperation);
		return getLockImpl(resource, aAction);
	}

	public static int getLock(String aFileName, int aAction) {
		return getLockImpl(aFileName, aAction);
	}

	public static int releaseLock(String aProjectPath, String aProjectName, String aOperation) {
		String resource = makeResource(aProjectPath, aProjectName, aOperation);
		return releaseLockImpl(resource);
	}

	public static int releaseLock(String aFilename) {
		return releaseLockImpl(aFilename);
	}

	public static String makeResource(String aProjectPath, String aProjectName, String aOperation) {
		return aProjectPath + "/" + aProjectName + "/" + aOperation;
	}

	private native static int releaseLockImpl(String resource);

	private native static int getLockImpl(String resource, int action);

	public native static boolean isInstanceRunning(String windowClass);
}
