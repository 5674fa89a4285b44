/*
 * Holds one piece of code text with a result flag and a list of EvalMacro entries; toString
 * returns the text. The shared EMPTY instance stands for absent code and throws
 * UnsupportedOperationException from setCode and addEvalMacro, so callers handed it must not
 * mutate it.
 */
package com.obbebex.uce.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CodeObject
{


	/*
	 * Empty CodeObject - is immutable;
	 * */
	protected static final CodeObject EMPTY = new CodeObject("")
	{
		public void addEvalMacro(EvalMacro evalMacro)
		{
			throw new UnsupportedOperationException("shared object is immutable");
		};


		public void setCode(String code)
		{
			throw new UnsupportedOperationException("shared object is immutable");
		};

	};

	private boolean state;
	private String code;
	private List evalMacros;

	protected CodeObject(String code, boolean state, List evalMacros)
	{
		if (null == evalMacros)
		{
			throw new NullPointerException("evalMacros is null");
		}
		this.state = state;
		this.code = code;
		this.evalMacros = evalMacros;
	}

	protected CodeObject(String code)
	{
		// Starts with the result flag true and an empty, mutable macro list.
		this(code, true, new ArrayList());
	}

	public void addEvalMacro(EvalMacro evalMacro)
	{
		evalMacros.add(evalMacro);
	}

	public boolean getMacrosResult()
	{
		return state;
	}

	public List getMakros()
	{
		// Read-only view over the live list, so macros added later show through it.
		return Collections.unmodifiableList(evalMacros);
	}

	public int getMacroCount()
	{
		return evalMacros.size();
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public String toString()
	{
		return code;
	}
}
