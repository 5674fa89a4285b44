/*
 * Writes and reads a usercode document file, each returning an IStatus. setSections chooses among
 * five Section constants, and createUsercode may throw any Exception.
 */
package com.obbebex.tessy.tdb.api;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

public interface TDBUsercodeDocumentProvider {

	public enum Section {DECLARATIONS_DEFINITIONS, STUBFUNCTIONS, TESTDATA, PROLOG_EPIPOLOG, CALLTRACE };

	public void setSections(Set<Section> sections);

	public IStatus writeDocument(File file);

	public IStatus readDocument(File file);

	public List<TDBStubCode> getStubCodeList();

	public void createUsercode(boolean reset) throws Exception;


}
