/*
 * Adds a readable and settable default test-case prolog and epilog text to
 * TDBPrologEpilogProvider.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBDefaultTestCasePrologEpilogProvider extends TDBPrologEpilogProvider
{
	public String getDefaultTestCaseProlog();

	public void setDefaultTestCaseProlog(String prolog);

	public String getDefaultTestCaseEpilog();

	public void setDefaultTestCaseEpilog(String epilog);
}
