/*
 * Keeps a provider's own include, exclude and define lists plus its command line, and converts
 * between these lists and their comma-separated stored form. parse splits a stored value into two
 * lists, toString joins them back, and writeOptions writes that form to XML. The list getters
 * return copies, so callers cannot change the state through them. Building the expanded include
 * and define objects is left to SourceFileProviderAdapter, with this object passed as the options.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.common.api.CompilerDefine;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.CompilerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The own compiler options of an environment provider or a source file: include paths, excluded
 * include paths, defines, excluded defines and the command line. Lists are stored comma separated,
 * excluded entries marked with a leading "-" (e.g. "inc,-old" for include "inc" and exclude "old").
 */
public class CompilerOptionsAdapter implements CompilerOptions
{
	/**
	 * Each of the four lists keeps insertion order and, through addUnique, holds no empty or
	 * repeated entry.
	 */
	private final List<String>							fIncludes		= new ArrayList<String>();
	private final List<String>							fExcludes		= new ArrayList<String>();
	private final List<String>							fDefines		= new ArrayList<String>();
	private final List<String>							fExcludeDefines	= new ArrayList<String>();
	/**
	 * null means no own command line; the getters and the writer turn it into "".
	 */
	private String										fCommandLine;

	/**
	 * Reads the provider's own "Compiler Includes", "Compiler Defines" and "Compiler Commandline"
	 * attributes; values it only inherits are left to the parent.
	 */
	CompilerOptionsAdapter(EnvironmentProviderAdapter<?, ?, ?> provider)
	{
		this(provider, getOwnValue(provider, Attribute.COMPILER_INCLUDES), getOwnValue(provider, Attribute.COMPILER_DEFINES),
				getOwnValue(provider, Attribute.COMPILER_COMMANDLINE));
	}

	CompilerOptionsAdapter(EnvironmentProviderAdapter<?, ?, ?> provider, String includes, String defines, String options)
	{
		parse(includes, fIncludes, fExcludes);
		parse(defines, fDefines, fExcludeDefines);
		this.fCommandLine = options;
	}

	private static String getOwnValue(AttributeProvider provider, String name)
	{
		final Attribute<?> attribute = provider == null ? null : provider.getAttribute(name);
		// A value the provider only inherits counts as not set, so the lists stay empty; an
		// inherited value it overwrites is read as its own.
		if (attribute == null || (attribute.getFlag(Attribute.Flag.INHERITED) && !attribute.getFlag(Attribute.Flag.OVERWRITTEN)))
		{
			return null;
		}
		return attribute.toString();
	}

	private static void parse(String value, List<String> active, List<String> excluded)
	{
		active.clear();
		excluded.clear();
		// Both lists are cleared first, so a null or empty value leaves no entries, for example
		// after setIncludes(null).
		if (value == null || value.isEmpty())
		{
			return;
		}
		for (Object i : ListUtilities.ListFromString(value, ","))
		{
			add(String.valueOf(i), active, excluded);
		}
	}

	private static void add(String entry, List<String> active, List<String> excluded)
	{
		// Entries are trimmed, and so is the text after the minus sign, so " - old " lands in the
		// excluded list as "old".
		entry = entry.trim();
		if (entry.startsWith("-"))
		{
			addUnique(excluded, entry.substring(1).trim());
		}
		else
		{
			addUnique(active, entry);
		}
	}

	private static void addUnique(List<String> list, String entry)
	{
		// Blank entries and repeats are dropped, so " ,a,a" yields just [a].
		if (!entry.isEmpty() && !list.contains(entry))
		{
			list.add(entry);
		}
	}

	private static String toString(List<String> active, List<String> excluded)
	{
		StringBuilder result = new StringBuilder();
		for (String i : active)
		{
			// The separator goes in only once something has been written, so the first entry
			// carries no leading comma.
			result.append(result.length() > 0 ? "," : "").append(i);
		}
		for (String i : excluded)
		{
			// Excluded entries follow all active ones, each after a minus: [inc] and [old] give
			// "inc,-old", and [] with [old] gives "-old".
			result.append(result.length() > 0 ? ",-" : "-").append(i);
		}
		return result.toString();
	}

	/** Writes the own options as the module file's compiler_options element. */
	void writeOptions(XmlWriter writer) throws IOException
	{
		writer.writeElement("compiler_options", new String[] { "includes", toString(fIncludes, fExcludes), "defines",
				toString(fDefines, fExcludeDefines), "commandline", fCommandLine == null ? "" : fCommandLine });
	}

	@Override
	public List<CompilerInclude> getCompilerIncludes()
	{
		// Passes null as the first argument and this object as the options.
		return SourceFileProviderAdapter.getIncludeList(null, this);
	}

	@Override
	public List<CompilerDefine> getCompilerDefines()
	{
		return SourceFileProviderAdapter.getDefinesList(null, this);
	}

	@Override
	public String getCompilerOptions()
	{
		return SourceFileProviderAdapter.getCompilerOptions(null, this);
	}

	@Override
	public void setIncludes(String includes)
	{
		parse(includes, fIncludes, fExcludes);
	}

	@Override
	public void setIncludes(List<String> includes)
	{
		// The old entries are replaced, not merged; each string goes through add, so a leading "-"
		// turns it into an exclude.
		fIncludes.clear();
		fExcludes.clear();
		if (includes != null)
		{
			for (String i : includes)
			{
				add(i, fIncludes, fExcludes);
			}
		}
	}

	@Override
	public void setDefines(String defines)
	{
		parse(defines, fDefines, fExcludeDefines);
	}

	@Override
	public void setDefines(List<String> defines)
	{
		fDefines.clear();
		fExcludeDefines.clear();
		if (defines != null)
		{
			for (String i : defines)
			{
				add(i, fDefines, fExcludeDefines);
			}
		}
	}

	@Override
	public void setCommandLineOptions(String options)
	{
		fCommandLine = options;
	}

	/** "" when there are no own options. */
	@Override
	public String getCommandLineOptions()
	{
		return fCommandLine == null ? "" : fCommandLine;
	}

	@Override
	public List<String> getIncludePathList()
	{
		return new ArrayList<String>(fIncludes);
	}

	@Override
	public void addIncludePath(String path)
	{
		if (path != null)
		{
			// Removing the path from the excludes first makes adding an include move it out of the
			// exclude list.
			fExcludes.remove(path);
			addUnique(fIncludes, path);
		}
	}

	@Override
	public void addIncludePath(List<String> paths)
	{
		for (String i : paths)
		{
			addIncludePath(i);
		}
	}

	@Override
	public void removeIncludePath(String path)
	{
		fIncludes.remove(path);
	}

	@Override
	public List<String> getExcludePathList()
	{
		return new ArrayList<String>(fExcludes);
	}

	@Override
	public void addExcludePath(String path)
	{
		if (path != null)
		{
			// Excluding a path takes it out of the includes, the mirror of addIncludePath.
			fIncludes.remove(path);
			addUnique(fExcludes, path);
		}
	}

	@Override
	public void removeExcludePath(String path)
	{
		fExcludes.remove(path);
	}

	@Override
	public List<String> getDefines()
	{
		return new ArrayList<String>(fDefines);
	}

	/** A define replaces an own define of the same name, e.g. adding "A=2" to "A=1,B" gives "B,A=2". */
	@Override
	public void addDefines(List<String> defines)
	{
		for (String i : defines)
		{
			// removeDefine gets only the name here, so an own define of that name is removed
			// whatever its value.
			removeDefine(SourceFileProviderAdapter.getDefineName(i));
			// Only an exclude spelled exactly like the new define is lifted.
			fExcludeDefines.remove(i);
			addUnique(fDefines, i);
		}
	}

	/** Removes the define given in full ("A=1") or by name ("A"). */
	@Override
	public void removeDefine(String define)
	{
		final String name = SourceFileProviderAdapter.getDefineName(define);
		// && binds tighter than ||: removeDefine("A=1") removes only "A=1" and keeps "A=2", while
		// removeDefine("A") removes every "A" define of any value.
		fDefines.removeIf(i -> i.equals(define) || SourceFileProviderAdapter.getDefineName(i).equals(name) && !define.contains("="));
	}

	@Override
	public List<String> getExcludeDefinesList()
	{
		return new ArrayList<String>(fExcludeDefines);
	}

	@Override
	public void addExcludeDefine(String define)
	{
		if (define != null)
		{
			// Unlike addExcludePath, this leaves a matching active define in place.
			addUnique(fExcludeDefines, define);
		}
	}

	@Override
	public void removeExcludeDefine(String define)
	{
		fExcludeDefines.remove(define);
	}

	/** The command line as written to files, variables collapsed through the provider. */
	static String getOptions(String options, AttributeProvider provider)
	{
		if (options == null)
		{
			return "";
		}
		// Without a provider the options are returned with their variables left as they are.
		return provider == null ? options : provider.collapse(options);
	}

	/** The active includes, expanded and comma separated. */
	static String getIncludeList(List<CompilerInclude> includes, AttributeProvider provider)
	{
		StringBuilder result = new StringBuilder();
		for (CompilerInclude i : includes)
		{
			// Inactive includes are skipped; if none is active the result is "".
			if (i.isActive())
			{
				result.append(result.length() > 0 ? "," : "").append(i.expand());
			}
		}
		return result.toString();
	}

	/** The active defines, comma separated. */
	static String getDefineList(List<CompilerDefine> defines, AttributeProvider provider)
	{
		StringBuilder result = new StringBuilder();
		for (CompilerDefine i : defines)
		{
			if (i.isActive())
			{
				// Each define is written through its toString.
				result.append(result.length() > 0 ? "," : "").append(i);
			}
		}
		return result.toString();
	}
}
