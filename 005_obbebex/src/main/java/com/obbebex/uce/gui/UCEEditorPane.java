/*
 * Operations shared by editor panes: clipboard actions, selection checks, generated- and
 * specific-code queries, and clearing text.
 */
package com.obbebex.uce.gui;

interface UCEEditorPane
{
	public Editor getEditorComponent();


	public void copy();


	public void cut();


	public void paste();


	public boolean hasSelection();


	public boolean hasGeneratedCode();


	public boolean hasSpecificCode();


	public void setSpecificCode(boolean specific);


	public void clearAll();


}  // UCEEditorPane
