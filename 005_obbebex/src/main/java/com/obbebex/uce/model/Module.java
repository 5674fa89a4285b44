/*
 * Keeps a module's stub functions, declaration and definition texts and test objects, and can
 * reset all user content. Stub functions share one map keyed by bare name when general or
 * name:object when tied to a test object. Declarations and definitions use separate maps keyed by
 * the generated key, the module-wide key or a test object name, all built by the getKey helpers.
 * Texts pass through trimString first, so blank input never stores an empty entry.
 */
package com.obbebex.uce.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Module
{



// Comparator for Stubfunction
	private static class StubfunctionComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			if (o1 instanceof Stubfunction && o2 instanceof Stubfunction)
			{
				Stubfunction kw1=(Stubfunction) o1;
				Stubfunction kw2=(Stubfunction) o2;
				if (kw1.getSpecific() && (!kw2.getSpecific())) 
				{
					return 1;
				}
				else if ((!kw1.getSpecific()) && kw2.getSpecific()) 
				{
					return -1;
				}
				else
				return kw1.getName().compareTo(kw2.getName());
			}
			else return 0;
		}
		
		public boolean equals(Object o)
		{
			return super.equals(o);
		}

	}

	private static final String MODULE_KEY = ":MODULE:";
	private static final String GENERATED_KEY = ":GENERATED:";

	/**
	 * Keys come from getKey(name, object); a later put with the same key replaces the earlier
	 * entry.
	 */
	private Map fStubfunctions;
	private Map fDeclarations;
	private Map fDefinitions;
	private List fTestObjects;

	Module()
	{
		fStubfunctions = new HashMap();
		fDeclarations = new HashMap();
		fDefinitions = new HashMap();
		fTestObjects = new ArrayList();
	}

	public void addStubfunction(Stubfunction stubfunction, String object)
	{
		String key = getKey(stubfunction.getName(), object);
		fStubfunctions.put(key, stubfunction);
	}

	public void addTestObject(TestObject testObject)
	{
		fTestObjects.add(testObject);
	}


	/**
	 * Each non-blank trimmed text is stored, the generated one under GENERATED_KEY and the other
	 * under the object name, or MODULE_KEY for a null or empty object; blank text leaves an
	 * existing entry as it is.
	 */
	public void addDeclarations(String generated, String decls, String object)
	{
		String generatedDecls = trimString(generated);
		String moduleDecls = trimString(decls);
		if (null != generatedDecls)
		{
			fDeclarations.put(GENERATED_KEY, generatedDecls);
		}
		if (null != moduleDecls)
		{
			String moduletKey = getKey(object);
			fDeclarations.put(moduletKey, moduleDecls);
		}
	}

	public void addDefinitions(String generatedDecls, String moduleDecls, String object)
	{
		String generated = trimString(generatedDecls);
		String module = trimString(moduleDecls);
		if (null != generated)
		{
			fDefinitions.put(GENERATED_KEY, generated);
		}
		if (null != module)
		{
			String key = getKey(object);
			fDefinitions.put(key, module);
		}
	}

	/**
	 * Returns only keys with no colon; object-specific keys always contain one, so with colon-free
	 * names this lists the general stub functions, in HashMap order.
	 */
	public List getStubfunctionNames()
	{
		List list = new ArrayList();
		String kw;
		for (Iterator iterator = fStubfunctions.keySet().iterator(); iterator.hasNext();)
		{
			kw = iterator.next().toString();
			if (-1 == kw.indexOf(':'))
				list.add(kw);
		}
		return list;
	}
	
	public List getStubfunctions()
	{
		// TreeSet keeps one element of each group comparing equal, so entries sharing name and
		// specific flag appear once.
		Set orderedSet = new TreeSet(new StubfunctionComparator());
		orderedSet.addAll(fStubfunctions.values());
		return new ArrayList(orderedSet);
	}

	public List getTestObjectNames()
	{
		List list = new ArrayList();
		TestObject tcs;
		for (Iterator iterator = fTestObjects.iterator(); iterator.hasNext();)
		{
			tcs = (TestObject)iterator.next();
			list.add(tcs.toString());
		}
		return list;
	}

	public TestObject getFirstTestObject()
	{
		return getTestObject(fTestObjects.get(0).toString());
	}

	/**
	 * Linear search by toString; the first match wins and null means none.
	 */
	public TestObject getTestObject(String name)
	{
		TestObject tcs;
		for (Iterator iterator = fTestObjects.iterator(); iterator.hasNext();)
		{
			tcs = (TestObject)iterator.next();
			if (tcs.toString().equals(name))
				return tcs;
		}
		return null;
	}

	public String getDeclarations(boolean generated)
	{
		// false selects the module-wide entry rather than a per-object one; a missing entry yields
		// an empty string.
		String key = generated ? GENERATED_KEY : MODULE_KEY;
		Object value = fDeclarations.get(key);
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	public String getDeclarations(String module)
	{
		String key = getKey(module);
		Object value = fDeclarations.get(key);
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	/**
	 * Null or blank text removes the entry instead of storing an empty string.
	 */
	public void setDeclarations(String decls, String module)
	{
		String moduleDecls = trimString(decls);
		String key = getKey(module);
		if (null == moduleDecls)
		{
			fDeclarations.remove(key);
		}
		else
		{
			fDeclarations.put(key, moduleDecls);
		}
	}

	public void removeDeclarations(String module)
	{
		String key = getKey(module);
		fDeclarations.remove(key);
	}

	public String getDefinitions(boolean generated)
	{
		String key = generated ? GENERATED_KEY : MODULE_KEY;
		Object value = fDefinitions.get(key);
		return value == null ? "" : value.toString();
	}

	public String getDefinitions(String module)
	{
		String key = getKey(module);
		Object value = fDefinitions.get(key);
		return value == null ? "" : value.toString(); //$NON-NLS-1$
	}

	public void setDefinitions(String decls, String module)
	{
		String moduleDefs = trimString(decls);
		String key = getKey(module);
		if (null == moduleDefs)
		{
			fDefinitions.remove(key);
		}
		else
		{
			fDefinitions.put(key, moduleDefs);
		}

	}

	public void removeDefinitions(String module)
	{
		String key = getKey(module);
		fDefinitions.remove(key);
	}

	/**
	 * A null or empty module finds the general entry by bare name; otherwise only name:module is
	 * looked up, with no fallback.
	 */
	public Stubfunction getStubfunction(String name, String module)
	{
		String key = getKey(name, module);
		return (Stubfunction)fStubfunctions.get(key);
	}

	public void setStubfunction(Stubfunction stubfunction, String module)
	{
		String key = getKey(stubfunction.getName(), module);
		fStubfunctions.put(key, stubfunction);
	}

	/**
	 * Refusing an empty module keeps general entries, keyed by bare name, out of reach of this
	 * method.
	 */
	public void removeStubfunction(String name, String module)
	{
		if (null == module || module.length() == 0)
		{
			throw new RuntimeException("Only specific stubfunctions can be removed.");
		}
		String key = getKey(name, module);
		fStubfunctions.remove(key);
	}

	/**
	 * Test objects themselves stay, so clearAllStubfunctions can still read their names.
	 */
	void clearAll()
	{
		clearAllStubfunctions();
		clearAllDeclarations();
		clearAllDefinitions();
		clearAllTestObjects();
	}

	private void clearAllStubfunctions()
	{
		String moduleName;
		// For every test object name and general stub function name, drops the name:object entry,
		// then blanks the body of each remaining stub function.
		for (Iterator iterator = getTestObjectNames().iterator(); iterator.hasNext();)
		{
			moduleName = iterator.next().toString();
			String name;
			for (Iterator iterator1 = getStubfunctionNames().iterator(); iterator1.hasNext();)
			{
				name = iterator1.next().toString();
				removeStubfunction(name, moduleName);
			}

		}

		Stubfunction stubfunction;
		for (Iterator iterator2 = getStubfunctions().iterator(); iterator2.hasNext();)
		{
			stubfunction = (Stubfunction)iterator2.next();
			stubfunction.setBody("");
		}

	}

	/**
	 * Generated declarations survive a reset, while definitions are cleared completely.
	 */
	private void clearAllDeclarations()
	{
		Object value;
		value = fDeclarations.get(GENERATED_KEY);
		fDeclarations.clear();
		if(null!=value) fDeclarations.put(GENERATED_KEY, value);
		
	}

	private void clearAllDefinitions()
	{	
		fDefinitions.clear();
	}

	private void clearAllTestObjects()
	{
		TestObject testObject;
		// The for-update clause runs after each body, so every object fetched by next() is cleared
		// before hasNext is tested again.
		for (Iterator iterator = fTestObjects.iterator(); iterator.hasNext(); clearTestObject(testObject))
		{
			testObject = (TestObject)iterator.next();
		}

	}

	private void clearTestObject(TestObject testObject)
	{
		clearPrologEpilogObject(testObject);
		TestCase testCase;
		for (Iterator iterator = testObject.getTestCases().iterator(); iterator.hasNext(); clearTestCase(testCase))
		{
			testCase = (TestCase)iterator.next();
		}

	}

	private void clearTestCase(TestCase testCase)
	{
		clearPrologEpilogObject(testCase);
		TestStep testStep;
		for (Iterator iterator = testCase.getTestSteps().iterator(); iterator.hasNext(); clearPrologEpilogObject(testStep))
		{
			testStep = (TestStep)iterator.next();
		}

	}

	/**
	 * Only user prolog and epilog code for source, script and Python is reset; generated code
	 * stays, and existing CodeObjects are emptied in place.
	 */
	private void clearPrologEpilogObject(PrologEpilogObject object)
	{
		object.setCode(PrologEpilogObject.getKey(PrologEpilogObject.SOURCE, PrologEpilogObject.PROLOG, PrologEpilogObject.USER), (String)null);
		object.setCode(PrologEpilogObject.getKey(PrologEpilogObject.SOURCE, PrologEpilogObject.EPILOG, PrologEpilogObject.USER), (String)null);
		object.setCode(PrologEpilogObject.getKey(PrologEpilogObject.SCRIPT, PrologEpilogObject.PROLOG, PrologEpilogObject.USER), (String)null);
		object.setCode(PrologEpilogObject.getKey(PrologEpilogObject.SCRIPT, PrologEpilogObject.EPILOG, PrologEpilogObject.USER), (String)null);
		object.setCode(PrologEpilogObject.getKey(PrologEpilogObject.PYTHON, PrologEpilogObject.PROLOG, PrologEpilogObject.USER), (String)null);
		object.setCode(PrologEpilogObject.getKey(PrologEpilogObject.PYTHON, PrologEpilogObject.EPILOG, PrologEpilogObject.USER), (String)null);
	}

	private String getKey(String module)
	{
		return (null == module || module.length() == 0) ? MODULE_KEY : module;
	}

	/**
	 * Example: function init with module obj1 gives init:obj1; with a null or empty module it
	 * gives init.
	 */
	private String getKey(String function, String module)
	{
		return (null == module || module.length() == 0) ? function : new StringBuffer().append(function).append(":").append(module).toString(); //$NON-NLS-1$
	}

	// Trims the text, converts all line endings to CRLF and ensures a trailing CRLF; returns null for empty text
	private String trimString(String string)
	{
		if (string == null)
		{
			return null;
		}
		string = string.trim();
		byte bytes[] = string.getBytes();
		int count = bytes.length;
		if (0 == count)
		{
			return null;
		}
		else
		{
			// Twice the input size, because each byte becomes at most two bytes.
			byte newBytes[] = new byte[bytes.length * 2];
			int j = 0;
			int i = 0;
			do
			{
				if (i >= count)
				{
					break;
				}
				byte b = bytes[i];
				// Trace for a CR b: a copied, CR written as CR LF, next byte is b so nothing
				// skipped, b copied, giving a CR LF b; a CR LF pair advances i once more so it is
				// not doubled.
				if (13 == b)
				{
					newBytes[j++] = 0xd;
					newBytes[j] = 0xa;
					byte c = i >= count - 1 ? -1 : bytes[i + 1];
					if (10 == c)
					{
						i++;
					}
				}
				else if (10 == b)
				{
					newBytes[j++] = 0xd;
					newBytes[j] = 0xa;
				}
				else
				{
					newBytes[j] = b;
				}
				i++;
				j++;
			}
			while (true);
			String s = new String(newBytes, 0, j);
			int length = s.length();
			if (length == 0)
			{
				return null;
			}
			else
			{
				return s.endsWith("\r\n") ? s : (new StringBuffer().append(s).append("\r\n").toString());
			}
		}
	}

}
