/*
 * Stand-in for org.eclipse.swt.internal.win32.OS of the Windows SWT fragment (not on this
 * platform): only the members the project calls.
 * - Key state: answered from the modifier keys SWT reported with the latest key or mouse event
 *   of the display (a filter is installed on first use).
 * - Window messages: CB_SETEDITSEL sets the edit selection of the SWT Combo with that handle;
 *   other messages have no receiver on this machine and return 0 (not posted).
 * - Registry: this machine has no Windows registry, so every key is missing (ERROR_FILE_NOT_FOUND).
 */
package org.eclipse.swt.internal.win32;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class OS {

	public static final int VK_SHIFT = 0x10;
	public static final int VK_CONTROL = 0x11;
	public static final int VK_MENU = 0x12;
	public static final int CB_SETEDITSEL = 0x142;
	public static final int KEY_READ = 0x20019;
	public static final int REG_DWORD = 4;

	private static final int ERROR_FILE_NOT_FOUND = 2;

	private static volatile int stateMask;
	private static volatile boolean tracking;

	/** Bit 0x8000 is set while the key is down. */
	public static short GetAsyncKeyState(int vKey) {
		track();
		int mask = vKey == VK_SHIFT ? SWT.SHIFT : vKey == VK_CONTROL ? SWT.CTRL : vKey == VK_MENU ? SWT.ALT : 0;
		return (short) ((stateMask & mask) != 0 ? 0x8000 : 0);
	}

	/** The high-order bits are set while the key is down. */
	public static short GetKeyState(int vKey) {
		return (short) (GetAsyncKeyState(vKey) != 0 ? 0xF000 : 0);
	}

	public static boolean PostMessage(long hWnd, int msg, long wParam, long lParam) {
		return false;
	}

	public static long SendMessage(long hWnd, int msg, long wParam, long lParam) {
		Display display = Display.getCurrent();
		if (msg == CB_SETEDITSEL && display != null) {
			Widget widget = display.findWidget(hWnd);
			if (widget instanceof Combo) {
				((Combo) widget).setSelection(new Point((int) (lParam & 0xFFFF), (int) ((lParam >> 16) & 0xFFFF)));
				return 1;
			}
		}
		return 0;
	}

	public static int RegOpenKeyEx(int hKey, TCHAR lpSubKey, int ulOptions, int samDesired, int[] phkResult) {
		return ERROR_FILE_NOT_FOUND;
	}

	public static int RegQueryValueEx(int hKey, TCHAR lpValueName, int lpReserved, int[] lpType, TCHAR lpData, int[] lpcbData) {
		return ERROR_FILE_NOT_FOUND;
	}

	public static int RegQueryValueEx(int hKey, TCHAR lpValueName, int lpReserved, int[] lpType, int[] lpData, int[] lpcbData) {
		return ERROR_FILE_NOT_FOUND;
	}

	private static void track() {
		if (tracking) {
			return;
		}
		tracking = true;
		final Display display = Display.getDefault();
		final Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				int state = event.stateMask;
				// The key event reports the state before the key, so the key itself is added or removed.
				if (event.type == SWT.KeyDown) {
					state |= event.keyCode & SWT.MODIFIER_MASK;
				} else if (event.type == SWT.KeyUp) {
					state &= ~(event.keyCode & SWT.MODIFIER_MASK);
				}
				stateMask = state;
			}
		};
		Runnable install = new Runnable() {
			@Override
			public void run() {
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp, SWT.MouseDown, SWT.MouseUp, SWT.MouseMove }) {
					display.addFilter(type, listener);
				}
			}
		};
		if (display.getThread() == Thread.currentThread()) {
			install.run();
		} else {
			display.asyncExec(install);
		}
	}
}
