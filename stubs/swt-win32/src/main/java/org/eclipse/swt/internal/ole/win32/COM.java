/*
 * Stand-in for org.eclipse.swt.internal.ole.win32.COM of the Windows SWT fragment (not on this
 * platform): only the member the project uses. There is no COM here, so the flag only keeps the
 * value callers set.
 */
package org.eclipse.swt.internal.ole.win32;

public class COM {

	/** Whether SWT frees unused COM libraries; true as in the Windows fragment. */
	public static boolean FreeUnusedLibraries = true;
}
