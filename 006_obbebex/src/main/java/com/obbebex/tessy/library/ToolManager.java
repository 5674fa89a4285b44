/*
 * Static front end to jtessy native calls that start, query, activate and wait for external tools
 * identified by TOOL constants, and that create, check and end processes by integer handle. Each
 * public method passes its arguments unchanged to one private native method; the two startTool and
 * two isRunning overloads map to separate native entry points with different parameter lists.
 */
package com.obbebex.tessy.library;

public class ToolManager {

	static {
		System.loadLibrary("jtessy");
	}

	/**
	 * Tool ids are single bits, so several can be combined in one mask; TOOL_NONE is the empty
	 * mask.
	 */
	public static final int TOOL_NONE = 0x00000000;

	public static final int TOOL_TIE = 0x00000001;

	public static final int TOOL_TDE = 0x00000002;

	public static final int TOOL_IDA = 0x00000004;

	public static final int TOOL_EXP = 0x00000008;

	public static final int TOOL_CTE = 0x00000010;

	public static final int TOOL_EVP = 0x00000020;

	public static final int TOOL_QPORT = 0x00000040;

	public static final int TOOL_QPORT_EVOL = 0x00000080;

	public static final int TOOL_UE = 0x00000100;
	
	/**
	 * Sets all 32 bits, which as a Java int equals -1, so it overlaps every tool bit.
	 */
	public static final int TOOL_ANY = 0xFFFFFFFF;

	/**
	 * MODE values are consecutive numbers rather than bits, so they cannot be combined;
	 * MODE_TDE_BOUNDERIES (3) is not MODE_TDE_NONE | MODE_TDE_DOCUMENTATION.
	 */
	public static final int MODE_NONE = 0x00000000;

	public static final int MODE_TDE_NONE = 0x00000001;

	public static final int MODE_TDE_DOCUMENTATION = 0x00000002;

	public static final int MODE_TDE_BOUNDERIES = 0x00000003;

	public static final int MODE_TDE_STEPWIDTH = 0x00000004;

	public static final int MODE_TDE_STARTPOPULATION = 0x00000005;

	public static final int MODE_TDE_FITNESSVALUES = 0x00000006;

	public static final int MODE_TDE_IMEXPORT = 0x00000007;
	
	public static final int UM_PROCESS_FINISHED = 0x00000001;

		
	/**
	 * The six-argument form forwards mode, flags and target window handle; the three-argument form
	 * passes only tool, context and callback, in that reordered position compared with this
	 * overload.
	 */
	public static boolean startTool(int aToolId, int aMode, String aCallback, int aContextId, int aFlags, int aTargetWindowHandle) {
		return startToolImpl1(aToolId, aMode, aCallback, aContextId, aFlags, aTargetWindowHandle);
	}

	public static boolean startTool(int toolId, int contextId, String callback) {
		return startToolImpl2(toolId, contextId, callback);
	}

	public static void finishedTool(int aToolId) {
		finishedToolImpl(aToolId);
	}

	public static boolean isRunning(int aToolId) {
		return isRunningImpl1(aToolId);
	}

	public static boolean isRunning() {
		return isRunningImpl2();
	}

	public static int getMode(int aToolId) {
		return getModeImpl(aToolId);
	}

	public static int getToolWindow(int aToolId) {
		return getToolWindowImpl(aToolId);
	}

	public static void activateApplication(int aToolId) {
		activateApplicationImpl(aToolId);
	}

	/**
	 * The timeout is forwarded as is; its unit and the return timing are decided by the native
	 * side.
	 */
	public static void waitApplication(int aToolId, int aTimeout) {
		waitApplicationImpl(aToolId, aTimeout);
	}

	private native static boolean startToolImpl1(int toolId, int mode, String callback, int contextId, int flags, int windowHandle);

	private native static boolean startToolImpl2(int toolId, int contextId, String callback);

	private native static void finishedToolImpl(int toolId);

	private native static boolean isRunningImpl1(int toolId);

	private native static boolean isRunningImpl2();

	private native static int getModeImpl(int toolId);

	private native static int getToolWindowImpl(int toolId);

	private native static void activateApplicationImpl(int toolId);

	private native static void waitApplicationImpl(int toolId, int timeout);

	/**
	 * The returned int handle is what isProcessRunning and killProcess expect.
	 */
	public native static int createProcess(String cmdline);

	public native static int killProcess(int handle);

	public native static boolean isProcessRunning(int handle);
}
