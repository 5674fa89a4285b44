/*
 * Collects test items and hands them to native code in the jtessy library, which performs the
 * export in exportImpl. Callers build a tree from Testcase, Teststep and containers such as
 * Testsequence, add top-level items with addTestcase, then call export, which returns the native
 * boolean result. The item list, parent component and filename sit in instance fields set before
 * export runs. queryUser and showError show modal Swing dialogs over the parent component.
 */
package com.obbebex.tessy;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class TessyExport  {
	/**
	 * Raw list of top-level Testcase objects in the order they were added.
	 */
	private List fExportList = new ArrayList();
	private Component fParent = null;
	private String fFilename = null;
	
	static {
		// Runs once at class initialisation; UnsatisfiedLinkError is thrown if jtessy cannot be
		// found on the library path.
		System.loadLibrary("jtessy");
	}
	
	public TessyExport(Component parent, String filename) {
		this.fParent = parent;
		this.fFilename = filename;
	}
	
	public void addTestcase(Testcase testcase) {
		fExportList.add(testcase);
	}
	
	public boolean export()  {
		return exportImpl();
	}

	/**
	 * Returns true only for Yes; No or closing the dialog gives false.
	 */
	private boolean queryUser(String title, String message) {
		int answer = JOptionPane.showConfirmDialog(fParent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.YES_OPTION) {
			return true;
		}
		return false;
	}
	
	private void showError(String title, String message) {
		JOptionPane.showMessageDialog(fParent, message, title, JOptionPane.ERROR_MESSAGE);
	}	

	public static class Testcase implements ExportTestcase {
		String fName;
		long fId;
		String fDescription = null;
		String fSpecification = null;
		
		public Testcase(String name, long id, String description, String specification) {
			this.fName = name;
			this.fId = id;
			this.fDescription = description;
			this.fSpecification = specification;
		}
		
		@Override
		public String getName() {
			
			return fName;
		}
		@Override
		public long getId() {
			
			return fId;
		}
		@Override
		public String getDescription() {
			
			// A null description or specification is reported as an empty string, whereas getName
			// returns the stored name even when it is null.
			return fDescription == null ? "" : fDescription;
		}
		@Override
		public String getSpecification() {
			
			return fSpecification == null ? "" : fSpecification;
		}
				
	}

	public static class Teststep extends Testcase {

		public Teststep(String name, long id, String description, String specification) {
			super(name, id, description, specification);
		}
	}

	/**
	 * Testcase that also holds child items in insertion order; getChildren returns the live list,
	 * so changes made through it change the container.
	 */
	public static class TestcaseContainer extends Testcase {
		
		List fChildren = new ArrayList();

		public TestcaseContainer(String name, long id, String description, String specification) {
			super(name, id, description, specification);
		}

		public void addTestcase(ExportTestcase testcase) {
			fChildren.add(testcase);
		}
		
		public List getChildren() {
			return fChildren;
		}
	}

	public static class Testsequence extends TestcaseContainer {

		public Testsequence(String name, long id, String description, String specification) {
			super(name, id, description, specification);
		}
	}

	private native boolean exportImpl();
}
