/*
 * Reads string and DWORD values under HKEY_LOCAL_MACHINE through SWT's Win32 bindings, and builds
 * a registration string from them. Both readers share the same three-step key lookup and return
 * null or 0 when no attempt opens the key or the query fails. getRegistrationInformation combines
 * a host id from a native call, a distributor number read through readInteger, and the system
 * language id into one dash-separated string.
 */
package com.obbebex.tessy.ui.commons.helper;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.library.kernel32.Kernel32;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

public class Registry {

	public static String readString(String path, String key) {
		String result = null;

		// Single-element array used as an out-parameter that receives the opened key handle.
		int[] hRegKey = new int[1];
		TCHAR subKey = new TCHAR(0, path, true);
		// 0x80000002 = HKEY_LOCAL_MACHINE, 0x100 = KEY_WOW64_64KEY
		if (OS.RegOpenKeyEx(0x80000002, subKey, 0, OS.KEY_READ, hRegKey) != 0) {
			if (OS.RegOpenKeyEx(0x80000002, subKey, 0, (OS.KEY_READ | 0x100), hRegKey) != 0) {
				// Last fallback: replace is applied to every occurrence, so "SOFTWARE\\Obbebex"
				// becomes "SOFTWARE\\Wow6432Node\\Obbebex"; a path without "SOFTWARE" is retried
				// unchanged.
				subKey = new TCHAR(0, path.replace("SOFTWARE", "SOFTWARE\\Wow6432Node"), true); //$NON-NLS-1$ //$NON-NLS-2$
				if (OS.RegOpenKeyEx(0x80000002, subKey, 0, (OS.KEY_READ | 0x100), hRegKey) != 0) {
					return null;
				}
			}
		}
		// The buffer holds 1024 characters, and lpcbData carries its size in and the size written
		// back out.
		int[] lpcbData = new int[] { 1024 };
		TCHAR lpData = new TCHAR(0, lpcbData[0]);
		TCHAR lpValueName = new TCHAR(0, key, true);
		if (OS.RegQueryValueEx(hRegKey[0], lpValueName, 0, null, lpData, lpcbData) != 0) return null;
		// If the query reports zero bytes, result stays null, so callers must handle null both for
		// a missing value and for an empty one.
		if (lpcbData[0] != 0) result = lpData.toString(0, lpData.strlen());
		return result;
	}

	public static int readInteger(String path, String key) {

		int[] hRegKey = new int[1];
		TCHAR subKey = new TCHAR(0, path, true);
		// 0x80000002 = HKEY_LOCAL_MACHINE, 0x100 = KEY_WOW64_64KEY
		if (OS.RegOpenKeyEx(0x80000002, subKey, 0, OS.KEY_READ, hRegKey) != 0) {
			if (OS.RegOpenKeyEx(0x80000002, subKey, 0, (OS.KEY_READ | 0x100), hRegKey) != 0) {
				subKey = new TCHAR(0, path.replace("SOFTWARE", "SOFTWARE\\Wow6432Node"), true); //$NON-NLS-1$ //$NON-NLS-2$
				if (OS.RegOpenKeyEx(0x80000002, subKey, 0, (OS.KEY_READ | 0x100), hRegKey) != 0) {
					return 0;
				}
			}
		}

		// A DWORD is 4 bytes, so a one-int buffer is enough; lpType reports the stored type so
		// that other value types can be rejected below.
		int[] lpcbData = new int[] { 4 };
		int[] lpData = new int[1];
		int[] lpType = new int[1];
		TCHAR lpValueName = new TCHAR(0, key, true);
		if (OS.RegQueryValueEx(hRegKey[0], lpValueName, 0, lpType, lpData, lpcbData) != 0) return 0;

		// Any type other than REG_DWORD yields 0, the same as a missing key, so callers cannot
		// tell a stored 0 from a failure.
		if (lpType[0] == OS.REG_DWORD) {
			return lpData[0];
		}
		return 0;
	}

	/**
	 * Reads product registration data from the registry and return e.g.:
	 * <br> 0123456789ab-015-07
	 * @return product registration information
	 */
	public static String getRegistrationInformation() {

		String hostid = FileUtilities.FileUtilitiesDLL.fInstance.LIC_GetHostId();
		// A missing DistributorID reads as 0 and formats as "000"; 15 formats as "015".
		String distributor = String.format("%03d", readInteger("SOFTWARE\\Obbebex", "DistributorID"));
		String language = null;
		try {
			// Two-digit uppercase hex with no truncation, so 26 gives "1A" and larger values give
			// more digits; any Throwable from the native call leaves language null so the default
			// below applies.
			language = String.format("%02x", Kernel32.getSystemDefaultLangID()).toUpperCase();
		} catch (Throwable e) {
			//not available; do not know how to handle at the moment.
		}
		if (hostid == null || hostid.isEmpty()) hostid = "000000000000";
		if (distributor == null || distributor.isEmpty()) distributor = "000";
		if (language == null || language.isEmpty()) language = "07";
		return String.format("%s-%s-%s", hostid, distributor, language);
	}
}
