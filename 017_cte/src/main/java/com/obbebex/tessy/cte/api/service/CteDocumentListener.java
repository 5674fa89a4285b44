/*
 * Callback contract with one no-argument method per document lifecycle step, item change and
 * selection change.
 */
package com.obbebex.tessy.cte.api.service;

public interface CteDocumentListener
{
	public void documentOpened();
	public void documentClosed();

	public void documentModified();
	public void documentSaved();

	public void treeItemChanged();
	public void testItemChanged();
	
	public void selectionChanged();
}
