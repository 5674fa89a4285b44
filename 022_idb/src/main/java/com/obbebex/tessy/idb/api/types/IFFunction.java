/*
 * Describes a function by its return object and its parameter list.
 */
package com.obbebex.tessy.idb.api.types;

import com.obbebex.tessy.idb.api.IFObjectList;

public interface IFFunction extends IFObject {
  /** returns returntype object */
	public IFObject getReturn();
	public IFObjectList getParameter();
}
