package com.obbebex.tessy.impex.api;

/**
 * Common class for ExportTestCase and ExportTestStep
 * 
 */
public interface ImpExTestItem {
	
	/**
	 * @return the prolog
	 */
	String getProlog();

	/**
	 * @return epilog
	 */
	public String getEpilog();

	/**
	 * @param prolog the prolog to set
	 */
	public void setProlog(String prolog);

	/**
	 * @param epilog the epilog to set
	 */
	public void setEpilog(String epilog);

	
}
