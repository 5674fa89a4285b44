/*
 * Shows a native file or directory dialog while blocking the caller like a modal Swing dialog.
 * Each choose or save method first schedules a worker through startDialog, then shows this modal
 * JDialog; setVisible(true) blocks until the worker, once the native call returns, stores fResult
 * and fFiles and hides the dialog. The caller then reads the returned flag and getSelectedFile. An
 * extension given to a four-argument variant stays in fExtension for later calls on the same
 * instance.
 */
package com.obbebex.tessy.library;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class FileChooser extends JDialog {

	private boolean fResult;

	private List fFiles;

	private String fExtension;


	public FileChooser(Frame parent) {
		super(parent, "Invisible Dialog Proxy", true);
		// Negative coordinates put the proxy dialog off-screen, so it blocks input to the parent
		// without being seen.
		setLocation(-100, -100);
	}

	public FileChooser(Dialog parent) {
		super(parent, "Invisible Dialog Proxy", true);
		setLocation(-100, -100);
	}


	/**
	 * Returns the flag stored by the worker after the dialog has been hidden and disposed.
	 */
	public boolean chooseFile(String title, String startPath) {
		startDialog(false, true, title, startPath, 0);
		setVisible(true);
		dispose();
		return fResult;
	}

	public boolean chooseFile(String title, String startPath, int flags) {
		startDialog(false, true, title, startPath, flags);
		setVisible(true);
		dispose();
		return fResult;
	}

	public boolean chooseFile(String title, String startPath, int flags, String aExtension) {
		fExtension = aExtension;
		startDialog(false, true, title, startPath, flags);
		setVisible(true);
		dispose();
		return fResult;
	}

	public boolean saveFile(String title, String startPath, int flags) {
		startDialog(false, false, title, startPath, flags);
		setVisible(true);
		dispose();
		return fResult;
	}

	public boolean saveFile(String title, String startPath, int flags, String aExtension) {
		fExtension = aExtension;
		startDialog(false, false, title, startPath, flags);
		setVisible(true);
		dispose();
		return fResult;
	}

	public boolean chooseDirectory(String title, String startPath) {
		startDialog(true, true, title, startPath, 0);
		setVisible(true);
		dispose();
		return fResult;
	}

	/**
	 * Uses only the first path in the list. When an extension is set and the name has no dot, it
	 * is appended: report with extension xml becomes report.xml, while report.old is left as is.
	 * Returns null until a selection on this instance has succeeded.
	 */
	public File getSelectedFile() {
		if (fFiles != null) {
			File file = new File(fFiles.get(0).toString());
			String filename = file.getName();
			if (fExtension != null) {
				if (-1 == filename.indexOf('.')) {
					file = new File(file.getParentFile(), filename + "." + fExtension);
				}
			}
			return file;
		}
		return null;
	}

	private void startDialog(final boolean directory, final boolean open, final String title, final String startPath, final int flags) {
		// invokeLater lets the caller reach setVisible(true) first; the worker thread then polls
		// isVisible every 100 ms, so the blocking native call runs off the event thread while the
		// modal dialog keeps processing events.
		SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						new Thread(new Runnable() {
									public void run() {
										// the native dialog is opened only once the modal proxy dialog is shown
										while (!isVisible()) {
											try {
												Thread.sleep(100);
											} catch (Exception e) {
											}
										}
										FileChooserResult result;
										if (directory) {
											result = chooseDirectoryImpl(title, startPath, flags);
										} else {
											result = chooseFileImpl(open, title, startPath, flags);
										}
										// fResult is set whatever the outcome, but fFiles is
										// replaced only when the native result reports success.
										if (true == (fResult = result.fOption)) {
											fFiles = result.fFiles;
										}
										// Hiding the dialog ends the blocking setVisible(true) in
										// the calling method.
										setVisible(false);
									}
								}, "FileChooser Worker").start();
					}
				});
	}

	private native FileChooserResult chooseFileImpl(boolean openDialog, String dialogTitle, String initialDirectory, int flags);

	private native FileChooserResult chooseDirectoryImpl(String dialogTitle, String initialDirectory, int flags);


	/**
	 * Created by the native methods; fOption becomes fResult, and fFiles is read only when fOption
	 * is true.
	 */
	private static class FileChooserResult {

		boolean fOption;

		List fFiles;

		FileChooserResult(boolean option, List files) {
			this.fOption = option;
			this.fFiles = files;
		}
	}


	static {
		System.loadLibrary("jtessy");
	}
}
