/*
 * Declares a TDBProvider that carries a test item, prolog and epilog text and an integer repeat
 * count. It also offers convert, open and close operations, and copying from another provider of
 * the same kind.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.model.common.api.TestItem;

public interface TDBPrologEpilogProvider  extends TDBProvider {
	
	public TestItem<?> getTestItem();

	public String getProlog();

	public void setProlog(String prolog);

	public String getEpilog();

	public void setEpilog(String epilog);

	public int getRepeatCount();

	public void setRepeatCount(int repeatCount);

	public void convert();

	public void open();

	public void close();

	void copy(TDBPrologEpilogProvider prologEpilogProvider);

}
