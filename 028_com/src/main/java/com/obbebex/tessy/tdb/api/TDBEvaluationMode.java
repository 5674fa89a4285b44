/*
 * Lists the comparison modes used to evaluate values and converts them between three forms:
 * integer codes through fromInt, "#n" ids through toId, and operator symbols through fromString
 * and toString. getName keeps the declared constant name available because toString is overridden
 * to give the symbol, and singleValue tells whether a mode takes one value or two.
 */
package com.obbebex.tessy.tdb.api;

public enum TDBEvaluationMode
{
	Unknown,
	Equal,
	NotEqual,
	GreaterEqual,
	LessEqual,
	Greater,
	Less,
	Range,
	Ignore,
	Diff,
	PlotTestcase,
	PlotTeststep;
	
	/**
	 * Maps an integer to an EvaluationMode
	 */
	public static TDBEvaluationMode fromInt(int value)
	{
		// 0, negative codes and any code above 11 fall to Unknown; for example, fromInt(4) gives
		// LessEqual.
		switch (value)
		{
			case 1:
				return Equal;
			case 2:
				return NotEqual;
			case 3:
				return GreaterEqual;
			case 4:
				return LessEqual;
			case 5:
				return Greater;
			case 6:
				return Less;
			case 7:
				return Range;
			case 8:
				return Ignore;
			case 9:
				return Diff;
			case 10:
				return Diff;
			case 11:
				return Diff;
			default:
				return Unknown;
		}
	}

	/**
	 * returns the id for a given enum
	 */
	public String toId()
	{
		// The number after '#' equals the constant's ordinal; for example, Greater is ordinal 5
		// and yields "#5".
		switch (this)
		{
			case Unknown:
				return "#0";
			case Equal:
				return "#1";
			case NotEqual:
				return "#2";
			case GreaterEqual:
				return "#3";
			case LessEqual:
				return "#4";
			case Greater:
				return "#5";
			case Less:
				return "#6";
			case Range:
				return "#7";
			case Ignore:
				return "#8";
			case Diff:
				return "#9";
			case PlotTestcase:
				return "#10";
			case PlotTeststep:
				return "#11";
		}
		// Required because Java does not treat an enum switch statement without a default as
		// covering every case.
		return "#0";
	}
	
	/**
	 * Calls super.toString for using in switch statements.
	 */
	public String getName()
	{
		// Enum.toString returns the declared name, so Equal.getName() is "Equal" while
		// Equal.toString() is "==".
		return super.toString();
	}
	
	/**
	 * convert a string representation to the enum
	 */
	public static TDBEvaluationMode fromString(String mode)
	{
		// A null or unrecognized mode gives Unknown, because each test calls equals on the
		// literal. Matching is exact, so " == " with spaces does not match.
		if ("==".equals(mode))
			return Equal;
        if ("!=".equals(mode))
			return NotEqual;
        if (">=".equals(mode))
			return GreaterEqual;
        if ("<=".equals(mode))
			return LessEqual;
        if (">".equals(mode))
			return Greater;
        if ("<".equals(mode))
			return Less;
        if ("*ignore*".equals(mode))
			return Ignore;
        if ("+-".equals(mode))
			return Diff;
        if ("~TC".equals(mode))
			return PlotTestcase;
        // Both case spellings are accepted, while toString emits only "~TS".
        if ("~Ts".equals(mode) || "~TS".equals(mode))
			return PlotTeststep;
		return Unknown;
	}

	/**
	 * return a string representation
	 */
	@Override
	public String toString()
	{
		switch (this)
		{
			case Equal:
				return "==";
			
			case GreaterEqual:
				return ">=";
			
			case Greater:
				return ">";
			
			case NotEqual:
				return "!=";
			
			case LessEqual:
				return "<=";
			
			case Less:
				return "<";
			
			case Range:
				return "==";
			
			case Ignore:
				return "*ignore*";
			
			case PlotTestcase:
				return "~TC";
			
			case PlotTeststep:
				return "~TS";
			
			case Unknown:
				return "??";
			
			case Diff:
				return "+-";
		}
		return "??";
	}

	/**	
	 * Returns true if enum has to be rendered with a single value
	 * false if it needs two values 
	 */
	public boolean singleValue()
	{
		// Range, Diff and both plot modes need two values; every other mode, Unknown and Ignore
		// included, renders with one.
		switch (this)
		{
			case Equal:
				return true;
			case NotEqual:
				return true;
			case GreaterEqual:
				return true;
			case LessEqual:
				return true;
			case Greater:
				return true;
			case Less:
				return true;
			case Range:
				return false;
			case Ignore:
				return true;
			case Unknown:
				return true;
			case Diff:
				return false;
			case PlotTestcase:
				return false;
			case PlotTeststep:
				return false;
		}
		return true;
	}
}
