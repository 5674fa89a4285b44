/*
 * Adds a readable and settable default test-step prolog and epilog text to
 * TDBPrologEpilogProvider.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBDefaultTestStepPrologEpilogProvider extends TDBPrologEpilogProvider
{
	public String getDefaultTestStepProlog();

	public void setDefaultTestStepProlog(String teststep_prolog);

	public String getDefaultTestStepEpilog();

	public void setDefaultTestStepEpilog(String teststep_epilog);
}
