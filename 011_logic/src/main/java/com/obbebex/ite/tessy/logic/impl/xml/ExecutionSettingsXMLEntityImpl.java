/*
 * Holds the settings for a test run: breakpoint, separate execution, instrumentation, three
 * checkbox flags and the selected teststeps. toXML writes only the breakpoint flag and the
 * instrumentation as attributes of an execution_settings element. The Element constructor reads
 * back only those two, so the other flags start false and the teststep list starts empty whichever
 * constructor is used.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.ExecutionSettingsXMLEntity;
import com.obbebex.ite.tessy.logic.api.TeststepXMLEntity;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExecutionSettingsXMLEntityImpl implements ExecutionSettingsXMLEntity  {
	
	private boolean fDefineBreakpoint;
	private boolean fSeparately;
	private ExecutionSettingsXMLEntity.Instrumentation fInstrumentation;
	
	//the checkboxes
	private boolean fCompileLink;
	private boolean fGenerateDriver;
	private boolean fRun;
	
	/** The list of selected tests*/
	private List<TeststepXMLEntity> fTeststepList;
	
	
	ExecutionSettingsXMLEntityImpl() {
		fDefineBreakpoint = false;
		fSeparately = false;
		fInstrumentation = ExecutionSettingsXMLEntity.Instrumentation.NONE;
		fCompileLink = false;
		fGenerateDriver = false;
		fRun = false;
		fTeststepList = new ArrayList<TeststepXMLEntity>();
	}
	
	/**
	 * getAttribute returns an empty string for a missing attribute, and valueOf throws
	 * IllegalArgumentException for it or for any unknown name. fSeparately is not assigned here,
	 * so it keeps its default of false.
	 */
	ExecutionSettingsXMLEntityImpl(Element elem) {
		fDefineBreakpoint = Boolean.parseBoolean(elem.getAttribute("breakpoint"));
		fInstrumentation = ExecutionSettingsXMLEntity.Instrumentation.valueOf(elem.getAttribute("instrumentation"));
		fCompileLink = false;
		fGenerateDriver = false;
		fRun = false;
		//!TODO: get the list from the XML
		fTeststepList = new ArrayList<TeststepXMLEntity>();
	}

	public boolean getCompileLink() {
		return fCompileLink;
	}

	public boolean getDefineBreakpoint() {
		return fDefineBreakpoint;
	}

	public boolean getGenerateDriver() {
		return fGenerateDriver;
	}
	
	public Instrumentation getInstrumentation() {
		return fInstrumentation;
	}

	public boolean getRun() {
		return fRun;
	}

	public boolean getSeparately() {
		return fSeparately;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes to it change these settings.
	 */
	public List<TeststepXMLEntity> getTeststepList() {
		return fTeststepList;
	}

	public void setCompileLink(boolean b) {
		fCompileLink = b;
	}

	public void setDefineBreakpoint(boolean b) {
		fDefineBreakpoint = b;
	}

	public void setGenerateDriver(boolean b) {
		fGenerateDriver  = b;
	}
	
	public void setInstrumentation(Instrumentation instr) {
		fInstrumentation = instr;
	}

	public void setRun(boolean b) {
		fRun = b;
	}

	public void setSeparately(boolean b) {
		fSeparately = b;
	}

	/**
	 * Keeps the given reference, so later changes to that list show up in getTeststepList.
	 */
	public void setTeststepList(List<TeststepXMLEntity> list) {
		fTeststepList = list;
	}

	/**
	 * Breakpoint is written as "true" or "false", which Boolean.parseBoolean in the Element
	 * constructor reads back.
	 */
	Element toXML(Document doc) {
		Element elem = doc.createElement("execution_settings");
		elem.setAttribute("breakpoint", fDefineBreakpoint+"");
		elem.setAttribute("instrumentation", fInstrumentation.toString());
		return elem;
	}
	
	
	
	/**
	 * Check if the compile checkbox should be shown.
	 * This is done by checking the system property ShowCompileCheckbox.
	 */
	public boolean showCompileCheckbox() {
		//if a property called ShowCompileCheckbox is set to true then show the checkbox
		return Boolean.parseBoolean(System.getProperty("ShowCompileCheckbox", "false"));
	}

}
