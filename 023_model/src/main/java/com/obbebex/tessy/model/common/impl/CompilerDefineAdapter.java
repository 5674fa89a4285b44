/*
 * Holds one compiler define as a name with an optional value, either given separately or parsed
 * from text such as "NAME=VALUE". Each instance is marked active when created. getDefine builds a
 * command-line form of the define, escaping parentheses in the name and quoting values that need
 * it.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.tessy.model.common.api.CompilerDefine;

import java.util.regex.Pattern;

public class CompilerDefineAdapter extends CompilerOptionPartAdapter implements CompilerDefine
{
	private static final Pattern	fPattern	= Pattern.compile("\"[^\"]*\"");

	private final String			fName;
	private final String			fValue;

	CompilerDefineAdapter(Object provider, String name, String value)
	{
		super(provider);
		this.fName = name;
		this.fValue = value;
		this.setActive(true);
	}

	CompilerDefineAdapter(Object provider, String name_and_value)
	{
		super(provider);
		String name = null, value = null;

		// The text is split only at the first '='. For example, " A=1=2 " gives the name "A" and
		// the value "1=2". Text without '=' is kept untrimmed as the name, and the value stays
		// null.
		if (-1 != name_and_value.indexOf('='))
		{
			String[] parts = name_and_value.trim().split("=", 2);

			name = parts[0];
			value = parts[1];
		}
		else
		{
			name = name_and_value;
		}

		this.fName = name;
		this.fValue = value;

		this.setActive(true);
	}

	@Override
	public String getName()
	{
		return fName;
	}

	@Override
	public String getValue()
	{
		return fValue;
	}

	@Override
	public String toString()
	{
		if (null == this.fValue)
			return new String(this.fName);
		return String.format("%s=%s", this.fName, this.fValue);
	}

	@Override
	public String getDefine()
	{
		String value = null == this.fValue ? null : this.fValue.trim();
		String name = this.fName;

		if (-1 != name.indexOf('(') || -1 != name.indexOf(')'))
		{
			// Already-escaped parentheses are unescaped first and then re-escaped, so they are not
			// doubled. For example, both "F(x)" and "F\(x)" become "F\(x\)".
			name = name.replaceAll("\\\\[(]", "(").replaceAll("[(]", "\\\\(");
			name = name.replaceAll("\\\\[)]", ")").replaceAll("[)]", "\\\\)");
		}

		if (null == value)
			return name;

		// A value containing a space or a parenthesis is quoted unless the whole value is already
		// one quoted string. For example, "a b" becomes "\"a b\"", while "\"a b\"" is left
		// unchanged.
		if ((-1 != value.indexOf(' ') || -1 != value.indexOf('(') || -1 != value.indexOf(')'))
				&& !fPattern.matcher(value).matches())
		{
			value = String.format("\"%s\"", value);
		}

		return String.format("%s=%s", name, value);
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof CompilerDefineAdapter)
		{
			CompilerDefineAdapter otherDefine = (CompilerDefineAdapter) other;

			if (!this.fName.equals(otherDefine.fName))
				return false;

			if (null == this.fValue)
			{
				if (null == otherDefine.fValue)
					return true;
			}
			else
			{
				if (null != otherDefine.fValue)
					return this.fValue.equals(otherDefine.fValue);
			}
			return false;
		}
		else
			return super.equals(other);
	}
}
