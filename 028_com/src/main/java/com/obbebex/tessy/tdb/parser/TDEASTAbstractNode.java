/*
 * Defines the shared state and tree-building logic of parse-tree nodes: a type tag, text, source
 * line and column, a module flag and a lazily created child list. Subclasses create nodes through
 * one of the init methods or by setting the protected fields directly, then grow them with add,
 * addFirst and addAll. Those methods accept either single nodes or TDEASTNodeList groups, whose
 * elements are spliced in as direct children. mapTokenToType turns a numeric token code into a
 * node type, and the nested enum's toString supplies the labels that toString and dump print. When
 * TDEParser.yyASTdebug is set, creation through init and every add print the whole subtree to
 * standard output.
 */
package com.obbebex.tessy.tdb.parser;

import java.util.ArrayList;
import java.util.List;

public abstract class TDEASTAbstractNode implements TDEASTObject
{
	/**
	 * Type tag kept in fType; its toString gives the display label, and several tags can share one
	 * label.
	 */
	public static enum TDEASTNodeType
	{
		UNKNOWN, TOKEN, INPUT, OUTPUT, VARIABLE_NAME,
		IDENTIFIER, RANGE, TCTS_NUMBER, NUMBER, NONE_VALUE, INT_VALUE, HEX_VALUE, BIN_VALUE, FLOAT_VALUE, RANGE_VALUE, STRING_VALUE,
		DEFINE_VALUE, CHARACTER_VALUE, UNUSED,
		MIN_VALUE, MAX_VALUE, MIN_PLUS_ONE_VALUE, MAX_MINUS_ONE_VALUE,
		DEVIATION_PLUS, DEVIATION_MINUS, DEVIATION_PLUSMINUS, DEVIATION_PERCENT,
		EVAL_EQUAL, EVAL_NOT_EQUAL, EVAL_LESS, EVAL_LESS_OR_EQUAL, EVAL_GREATER, EVAL_GREATER_OR_EQUAL,
		SCRIPT, TEXT,
		HEADER, DECLARATIONS, DEFINITIONS, STUB, STUB_CASE, STUB_SIGNATURE, BODY, REPEAT,
		PROLOG, TESTSTEP_LIST, INPUT_LIST, OUTPUT_LIST, EPILOG, CALLTRACE, CALLTRACE_ENTRY,
		VECTOR;

		@Override
		public String toString()
		{
			// HEADER, TEXT, STUB_SIGNATURE and BODY have no case of their own and reach the
			// default, so they print "Other".
			switch (this)
			{
				// The ordinal is part of the label; UNKNOWN is the first constant, so it prints
				// "Unknown (0)".
				case UNKNOWN:
					return "Unknown (" + this.ordinal() + ")";
				case TOKEN:
					return "Token";
				case INPUT:
					return "Input";
				case OUTPUT:
					return "Output";
				case VARIABLE_NAME:
					return "Variable Name";
				case IDENTIFIER:
					return "Indentifier";
				case RANGE:
					return "Range";
				case TCTS_NUMBER:
					return "TC.TS";
				case NUMBER:
					return "Number";
				case NONE_VALUE:
					return "*none*";
				case INT_VALUE:
					return "Int Value";
				case HEX_VALUE:
					return "Hex Value";
				case BIN_VALUE:
					return "Bin Value";
				case FLOAT_VALUE:
					return "Float Value";
				case RANGE_VALUE:
					return "Range Value";
				case STRING_VALUE:
					return "String Value";
				case DEFINE_VALUE:
					return "Define Value";
				case CHARACTER_VALUE:
					return "Character Value";
				case UNUSED:
					return "*unused*";
				case MIN_VALUE:
					return "*min*";
				case MAX_VALUE:
					return "*max*";
				case MIN_PLUS_ONE_VALUE:
					return "*min+1*";
				case MAX_MINUS_ONE_VALUE:
					return "*max-1*";
				// All four deviation kinds share one label, so the label alone cannot tell them
				// apart; use getType for that.
				case DEVIATION_PLUS:
				case DEVIATION_MINUS:
				case DEVIATION_PLUSMINUS:
				case DEVIATION_PERCENT:
					return "Deviation";
				case EVAL_EQUAL:
				case EVAL_NOT_EQUAL:
				case EVAL_LESS:
				case EVAL_LESS_OR_EQUAL:
				case EVAL_GREATER:
				case EVAL_GREATER_OR_EQUAL:
					return "Eval";
				case SCRIPT:
					return "Script";
				case DECLARATIONS:
					return "Declarations";
				case DEFINITIONS:
					return "Definitions";
				case STUB:
					return "Stub";
				case STUB_CASE:
					return "Stub Case";
				case REPEAT:
					return "Repeat";
				case PROLOG:
					return "Prolog";
				case TESTSTEP_LIST:
					return "Test Step";
				case INPUT_LIST:
					return "Inputs";
				case OUTPUT_LIST:
					return "Outputs";
				case EPILOG:
					return "Epilog";
				case CALLTRACE:
					return "Calltrace";
				case CALLTRACE_ENTRY:
					return "Calltrace Entry";
				case VECTOR:
					return "Vector";
				default:
					return "Other";
			}
		}
	};

	// data
	protected TDEASTNodeType fType;
	/**
	 * Token text or name; init(type) sets it to the empty string and setName overwrites it.
	 */
	protected String fText;
	protected String fSectionText;

	protected int fLine = 0;
	protected int fColumn = 0;
	/**
	 * Stays null until the first add call, so getChildren callers must treat null as no children.
	 * Once created it can still be empty, for example after adding an empty TDEASTNodeList.
	 */
	protected List<TDEASTAbstractNode> fChildren = null;
	/**
	 * Only ever set to true, by setModuleFlag; nothing here clears it.
	 */
	protected boolean fModuleFlag = false;

	/**
	 * Copies text and source position from another node, but not its children, section text or
	 * module flag. The argument must be a TDEASTAbstractNode, otherwise the cast throws
	 * ClassCastException; a TDEASTNodeList is not one.
	 */
	protected void init(TDEASTObject object_, TDEASTNodeType type)
	{
		TDEASTAbstractNode other = (TDEASTAbstractNode) object_;
		fType = type;
		fText = other.fText;
		fLine = other.fLine;
		fColumn = other.fColumn;
		fChildren = null;
		if (TDEParser.yyASTdebug)
			dump("new");
	}

	/**
	 * Gives an empty name; line and column are left as they are, which is 0 on a fresh object.
	 */
	protected void init(TDEASTNodeType type)
	{
		fType = type;
		fText = "";
		fChildren = null;
		if (TDEParser.yyASTdebug)
			dump("new");
	}

	/**
	 * Insertion routine behind add and addFirst. A null child is ignored but still triggers the
	 * debug dump. A single node goes to the front or back according to at_first. A TDEASTNodeList
	 * contributes its elements, appended at the end even when at_first is true, so the list object
	 * itself never becomes a child.
	 */
	private void add(TDEASTObject child, boolean at_first)
	{
		// Only a direct self-add is caught, by reference comparison; it throws an unchecked
		// exception naming the node type.
		if (this == child)
		{
			throw new RuntimeException("recursive add " + fType.toString());
		}
		if (child != null)
		{
			if (fChildren == null)
				fChildren = new ArrayList<TDEASTAbstractNode>();
			if (child instanceof TDEASTAbstractNode)
			{
				if (at_first)
				{
					// add at first position
					List<TDEASTAbstractNode> oldChilrens = fChildren;
					// Front insertion builds a fresh list, so a list obtained earlier from
					// getChildren keeps the old contents and does not show the new first child.
					fChildren = new ArrayList<TDEASTAbstractNode>();
					fChildren.add((TDEASTAbstractNode) child);
					fChildren.addAll(oldChilrens);
				} else
					// add at last position
					fChildren.add((TDEASTAbstractNode) child);
			}
			// The list's node references are added as they are, so the same node objects then
			// belong to both the list and this node.
			if (child instanceof TDEASTNodeList)
			{
				// add elements to own
				fChildren.addAll(((TDEASTNodeList) child).elements);
			}
		}
		if (TDEParser.yyASTdebug)
			dump("add");
	}

	/**
	 * Appends the argument's children (for a node) or elements (for a list) one by one through
	 * add; the argument itself is not added and keeps its own children. A null argument matches
	 * neither branch and is ignored.
	 */
	@Override
	public void addAll(TDEASTObject obj)
	{
		if (obj instanceof TDEASTAbstractNode)
		{
			TDEASTAbstractNode n = (TDEASTAbstractNode) obj;
			if (n.fChildren != null)
				for (TDEASTAbstractNode o : n.fChildren)
					add(o);
		}
		if (obj instanceof TDEASTNodeList)
		{
			TDEASTNodeList nl = (TDEASTNodeList) obj;
			for (TDEASTAbstractNode o : nl.elements)
				add(o);
		}
	}

	@Override
	public String toString()
	{
		// Example: a Number node with text 42 prints as <Number '42'>.
		return "<" + fType.toString() + " '" + fText + "'>";
	}

	@Override
	public void add(TDEASTObject child)
	{
		add(child, false);
	}

	@Override
	public void addFirst(TDEASTObject child)
	{
		add(child, true);
	}

	/**
	 * Prints this node, then each child recursively, indenting two spaces per depth: a root starts
	 * at column 0, its children at 2 and grandchildren at 4.
	 */
	void dump(int level)
	{
		{
			for (int i = 0; i < level; i++)
				System.out.print(" ");
			System.out.println(toString());
			if (fChildren != null)
				for (TDEASTAbstractNode c : fChildren)
				{
					c.dump(level + 2);
				}
		}
	}

	public void dump()
	{
		dump(0);
	}

	/**
	 * Used by the debug hooks: prints the message line, then the tree from depth 0.
	 */
	public void dump(String message)
	{
		System.out.println(message);
		dump(0);
	}

	// maps a parser token number to the node type
	protected static TDEASTNodeType mapTokenToType(int token)
	{
		// Several codes collapse into the generic TOKEN type, while each other listed code has a
		// type of its own; for example 264 gives EVAL_EQUAL, which then prints as "Eval".
		switch (token)
		{
			case 257:
			case 258:
			case 259:
			case 263:
			case 289:
			case 290:
			case 291:
			case 292:
			case 293:
			case 294:
			case 297:
			case 302:
			case 306:
			case 307:
				return TDEASTNodeType.TOKEN;
			case 260:
				return TDEASTNodeType.STUB_SIGNATURE;
			case 261:
				return TDEASTNodeType.VARIABLE_NAME;
			case 262:
				return TDEASTNodeType.IDENTIFIER;
			case 264:
				return TDEASTNodeType.EVAL_EQUAL;
			case 265:
				return TDEASTNodeType.EVAL_NOT_EQUAL;
			case 266:
				return TDEASTNodeType.EVAL_LESS;
			case 267:
				return TDEASTNodeType.EVAL_LESS_OR_EQUAL;
			case 268:
				return TDEASTNodeType.EVAL_GREATER;
			case 269:
				return TDEASTNodeType.EVAL_GREATER_OR_EQUAL;
			case 270:
				return TDEASTNodeType.TCTS_NUMBER;
			case 271:
				return TDEASTNodeType.NUMBER;
			case 272:
				return TDEASTNodeType.DEFINE_VALUE;
			case 273:
				return TDEASTNodeType.NONE_VALUE;
			case 274:
				return TDEASTNodeType.UNUSED;
			case 275:
				return TDEASTNodeType.MIN_VALUE;
			case 276:
				return TDEASTNodeType.MAX_VALUE;
			case 277:
				return TDEASTNodeType.MIN_PLUS_ONE_VALUE;
			case 278:
				return TDEASTNodeType.MAX_MINUS_ONE_VALUE;
			case 279:
				return TDEASTNodeType.HEX_VALUE;
			case 280:
				return TDEASTNodeType.INT_VALUE;
			case 281:
				return TDEASTNodeType.BIN_VALUE;
			case 282:
				return TDEASTNodeType.FLOAT_VALUE;
			case 283:
				return TDEASTNodeType.STRING_VALUE;
			case 284:
				return TDEASTNodeType.CHARACTER_VALUE;
			case 285:
				return TDEASTNodeType.DEVIATION_PLUS;
			case 286:
				return TDEASTNodeType.DEVIATION_MINUS;
			case 287:
				return TDEASTNodeType.DEVIATION_PLUSMINUS;
			case 288:
				return TDEASTNodeType.DEVIATION_PERCENT;
			case 295:
				return TDEASTNodeType.PROLOG;
			case 296:
				return TDEASTNodeType.STUB;
			case 298:
				return TDEASTNodeType.STUB_CASE;
			case 299:
				return TDEASTNodeType.TESTSTEP_LIST;
			case 300:
				return TDEASTNodeType.INPUT_LIST;
			case 301:
				return TDEASTNodeType.OUTPUT_LIST;
			case 303:
				return TDEASTNodeType.EPILOG;
			case 304:
				return TDEASTNodeType.CALLTRACE;
			case 305:
				return TDEASTNodeType.CALLTRACE_ENTRY;
			case 308:
				return TDEASTNodeType.SCRIPT;
			case 309:
				return TDEASTNodeType.DECLARATIONS;
			case 310:
				return TDEASTNodeType.DEFINITIONS;
			default:
				// Unlisted codes are reported on standard output rather than thrown, and yield
				// UNKNOWN.
				System.out.println("Unmapped token " + token);
				return TDEASTNodeType.UNKNOWN;
		}
	}

	@Override
	public void setName(TDEASTObject object_)
	{
		// A non-node argument, such as a TDEASTNodeList, leaves the name unchanged.
		if (object_ instanceof TDEASTAbstractNode)
		{
			TDEASTAbstractNode other = (TDEASTAbstractNode) object_;
			fText = other.fText;
		}
	}

	@Override
	public void setName(String name)
	{
		fText = name;
	}

	@Override
	public void setModuleFlag()
	{
		fModuleFlag = true;
	}

	// Getters
	public List<TDEASTAbstractNode> getChildren()
	{
		// Returns the live list, not a copy, or null when nothing was ever added; changes made
		// through it affect this node.
		return fChildren;
	}

	public TDEASTNodeType getType()
	{
		return fType;
	}

	public String getText()
	{
		return fText;
	}

	public String getSectionText()
	{
		return fSectionText;
	}

	public int getLine()
	{
		return fLine;
	}

	public int getColumn()
	{
		return fColumn;
	}

	public boolean getModuleFlag()
	{
		return fModuleFlag;
	}
}
