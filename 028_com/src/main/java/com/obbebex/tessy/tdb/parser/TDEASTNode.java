/*
 * Concrete tree node, built in one of three ways: from a token code with text and position, from
 * another node's text and position under a new type, or from a type alone.
 */
package com.obbebex.tessy.tdb.parser;

public class TDEASTNode extends TDEASTAbstractNode
{
	TDEASTNode(int token, String text, int line, int column)
	{
		fType = TDEASTAbstractNode.mapTokenToType(token);
		fText = text;
		fLine = line;
		fColumn = column;
		fChildren = null;
		if (TDEParser.yyASTdebug)
			dump("new");
	}

	TDEASTNode(TDEASTObject other, TDEASTAbstractNode.TDEASTNodeType copyType)
	{
		init(other, copyType);
	}

	TDEASTNode(TDEASTAbstractNode.TDEASTNodeType copyType)
	{
		init(copyType);
	}
}
