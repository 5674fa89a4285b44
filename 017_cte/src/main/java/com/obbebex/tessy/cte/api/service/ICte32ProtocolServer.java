/*
 * Declares the control surface of a protocol server for the CTE. It holds byte codes for message
 * kinds and their sub-codes, and registration for three listener styles. It also declares document
 * commands, id-based queries, item updates, and start and stop of the server. The sub-code groups
 * reuse the same small values, so a sub-code byte is only meaningful together with its message
 * kind. startCte takes a port and a test object, and isRunning reports whether the server is
 * active.
 */
package com.obbebex.tessy.cte.api.service;

import com.obbebex.tessy.model.common.api.TestObject;

import java.util.List;

public interface ICte32ProtocolServer
{
	/**
	 * Top-level message kinds. The QUERY, ITEM and DOCUMENT sub-code groups below all reuse 0x01,
	 * so a sub-code must be read together with its kind.
	 */
	public final static byte PROTOCOL_TYPE_SELECTION = 0x01;
	public final static byte PROTOCOL_TYPE_QUERY = 0x02;
	public final static byte PROTOCOL_TYPE_DOCUMENT = 0x03;
	public final static byte PROTOCOL_TYPE_ITEM = 0x04;

	/**
	 * Query sub-codes whose names match the query methods declared further down, such as queryPath
	 * and querySelection.
	 */
	public final static byte PROTOCOL_QUERY_PATH = 0x01;
	public final static byte PROTOCOL_QUERY_CHILDREN = 0x02;
	public final static byte PROTOCOL_QUERY_MARKS = 0x03;
	public final static byte PROTOCOL_QUERY_NAME = 0x04;
	public final static byte PROTOCOL_QUERY_DESCRIPTION = 0x05;
	public final static byte PROTOCOL_QUERY_SPECIFICATION = 0x06;
	public final static byte PROTOCOL_QUERY_COMMENT = 0x07;
	public final static byte PROTOCOL_QUERY_TYPE = 0x0A;
	public final static byte PROTOCOL_QUERY_SELECTION = 0x0B;

	/**
	 * Item lifecycle codes whose names line up with the CREATED, CHANGED and REMOVED details of
	 * CteEvent.
	 */
	public final static byte PROTOCOL_ITEM_CREATED = 0x01;
	public final static byte PROTOCOL_ITEM_CHANGED = 0x02;
	public final static byte PROTOCOL_ITEM_DELETED = 0x03;

	/**
	 * Object kind codes that tell tree items from test items, with zero meaning no object.
	 */
	public final static byte PROTOCOL_OBJECT_NONE = 0x00;
	public final static byte PROTOCOL_OBJECT_TREEITEM = 0x01;
	public final static byte PROTOCOL_OBJECT_TESTITEM = 0x02;

	/**
	 * The attribute codes run consecutively from 0x01 to 0x06, while REFRESH at 0x20 sits apart
	 * from them.
	 */
	public final static byte PROTOCOL_ITEM_NAME = 0x01;
	public final static byte PROTOCOL_ITEM_DESCRIPTION = 0x02;
	public final static byte PROTOCOL_ITEM_SPECIFICATION = 0x03;
	public final static byte PROTOCOL_ITEM_STATE = 0x04;
	public final static byte PROTOCOL_ITEM_VARIABLES = 0x05;
	public final static byte PROTOCOL_ITEM_SELECTED_VARIABLE = 0x06;
	public final static byte PROTOCOL_ITEM_REFRESH = 0x20;

	/**
	 * Notifications 0x01 to 0x04 mirror the four CteDocumentListener lifecycle callbacks. The
	 * commands 0x10 to 0x12 and the selection code 0x20 lie in a separate range, so they never
	 * equal a notification code.
	 */
	public final static byte PROTOCOL_DOCUMENT_OPENED = 0x01;
	public final static byte PROTOCOL_DOCUMENT_MODIFIED = 0x02;
	public final static byte PROTOCOL_DOCUMENT_SAVED = 0x03;
	public final static byte PROTOCOL_DOCUMENT_CLOSED = 0x04;

	public final static byte PROTOCOL_DOCUMENT_CLOSE = 0x10;
	public final static byte PROTOCOL_DOCUMENT_SAVE = 0x11;
	public final static byte PROTOCOL_DOCUMENT_OPEN = 0x12;
	public final static byte PROTOCOL_DOCUMENT_SELECTION = 0x20;

	public void setIgnoreEvents(boolean ignoreEvents);
	
	/**
	 * Add and remove pairs for the three callback styles: whole event objects, document lifecycle
	 * methods and restart notification.
	 */
	public void addCteEventListener(final CteEventListener cteEventListener);
	public void removeCteEventListener(final CteEventListener cteEventListener);
	public void addCteDocumentListener(final CteDocumentListener cteDocumentListener);
	public void removeCteDocumentListener(final CteDocumentListener cteDocumentListener);
	public void addCteRestartListener(final CteRestartListener cteRestartListener);
	public void removeCteRestartListener(final CteRestartListener cteRestartListener);

	public void closeDocument();
	public void saveDocument();

	/**
	 * Queries address an item by a long id but return int values, either as integer lists or as a
	 * single int for queryType.
	 */
	public List<Integer> queryPath(long id);
	public List<Integer> queryChildren(byte type, long id);
	public List<Integer> queryMarks(long id);
	public int queryType(byte type, long id);
	public String queryName(byte type, long id);
	public String queryDescription(byte type, long id);
	public String querySpecification(byte type, long id);
	public java.util.List<Integer> querySelection();

	/**
	 * Setters that push a state or variable flags for the item addressed by id.
	 */
	public void setTestItemState(long id, int state);
	public void setTreeItemVariable(long id, boolean var, boolean state);

	public void setItemAttribute(byte type, byte attribute, String value);
	public void refreshItemView(byte type);

	public void startCte(final int port, final TestObject testObject);
	public void stopCte();
	public boolean isRunning();
}
