/*
 * Call-trace node that copies another node's text and position, is tagged CALLTRACE, and keeps a
 * call count that defaults to 1.
 */
package com.obbebex.tessy.tdb.parser;

public class TDEASTNodeCalltraceEntry extends TDEASTAbstractNode
{
	int fCallCount = 1;

	TDEASTNodeCalltraceEntry(TDEASTObject other)
	{
		init(other, TDEASTNodeType.CALLTRACE);
	}

	void setCallCount(TDEASTObject object_)
	{
		if (object_ instanceof TDEASTNode)
		{
			TDEASTNode other = (TDEASTNode) object_;
			// Non-numeric text makes parseInt throw NumberFormatException; a non-TDEASTNode
			// argument leaves the count unchanged.
			int n = Integer.parseInt(other.fText);
			fCallCount = n;
		}
	}
}
