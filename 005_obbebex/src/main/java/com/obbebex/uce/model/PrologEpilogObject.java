/*
 * Base for test objects, test cases and test steps: stores code texts in slots addressed by an int
 * key and keeps a bit mask of which slots hold non-empty code. A key combines a code kind (SOURCE
 * 1, SCRIPT 2, PYTHON 4), prolog or epilog, and user or generated, built by getKey; the mask
 * constants OR several keys so hasCode can test groups at once. Missing slots read as the shared
 * CodeObject.EMPTY, and both setCode methods update map and mask together. It also holds optional
 * prolog and epilog editor documents.
 */
package com.obbebex.uce.model;

import com.obbebex.uce.gui.EditorDocument;

import java.util.HashMap;

public class PrologEpilogObject
{

	public static final boolean PROLOG = false;
	public static final boolean EPILOG = true;
	public static final boolean USER = false;
	public static final boolean GENERATED = true;
	/**
	 * getKey keeps only the low three bits of 255, so these masks cover all three code kinds, user
	 * and generated; for prolog that is 7 | 7<<16.
	 */
	public static final int PROLOG_SOURCE_SCRIPT_PYTHON_MASK = getKey(255, false, false) | getKey(255, false, true);
	public static final int EPILOG_SOURCE_SCRIPT_PYTHON_MASK = getKey(255, true, false) | getKey(255, true, true);
	public static final int PROLOG_SOURCE_SCRIPT_MASK = getKey(1, false, false) | getKey(2, false, false) | getKey(1, false, true) | getKey(2, false, true);
	public static final int EPILOG_SOURCE_SCRIPT_MASK = getKey(1, true, false) | getKey(2, true, false) | getKey(1, true, true) | getKey(2, true, true);
	public static final int PROLOG_SOURCE_PYTHON_MASK = getKey(1, false, false) | getKey(4, false, false) | getKey(1, false, true) | getKey(4, false, true);
	public static final int EPILOG_SOURCE_PYTHON_MASK = getKey(1, true, false) | getKey(4, true, false) | getKey(1, true, true) | getKey(4, true, true);
	public static final int PROLOG_SCRIPT_PYTHON_MASK = getKey(2, false, false) | getKey(4, false, false) | getKey(2, false, true) | getKey(4, false, true);
	public static final int EPILOG_SCRIPT_PYTHON_MASK = getKey(2, true, false) | getKey(4, true, false) | getKey(2, true, true) | getKey(4, true, true);
	public static final int PROLOG_SOURCE_MASK = getKey(1, false, false) | getKey(1, false, true);
	public static final int EPILOG_SOURCE_MASK = getKey(1, true, false) | getKey(1, true, true);
	public static final int PROLOG_SCRIPT_MASK = getKey(2, false, false) | getKey(2, false, true);
	public static final int EPILOG_SCRIPT_MASK = getKey(2, true, false) | getKey(2, true, true);
	public static final int PROLOG_PYTHON_MASK = getKey(4, false, false) | getKey(4, false, true);
	public static final int EPILOG_PYTHON_MASK = getKey(4, true, false) | getKey(4, true, true);
	public static final int SOURCE = 1;
	public static final int SCRIPT = 2;
	public static final int PYTHON = 4;
	public static final int ANY_CODE = 255;
	public static final int ANY_SOURCE = 16843009;
	public static final int ANY_SCRIPT = 33686018;
	public static final int ANY_PYTHON = 67372036;
	public static final int ANY_PROLOG_MASK = 16711935;
	public static final int ANY_EPILOG_MASK = 0xff00ff00;
	public static final int ANY_USER_MASK = 65535;
	public static final int ANY_GENERATED_MASK = 0xffff0000;
	/**
	 * Epilog keys shift the kind bits up 8 places and generated keys a further 16, so generated
	 * epilog PYTHON is 4<<24.
	 */
	public static final int EPILOG_SHIFT = 8;
	public static final int GENERATED_SHIFT = 16;

	private HashMap fCodeMap = new HashMap();
	/**
	 * OR of every key currently holding non-empty code.
	 */
	private int fCodeMask = 0;
	protected String fName;
	protected long fId;
	protected int fTestCaseNumber;
	protected int fTestStepNumber;
	private EditorDocument proEditorDocument;
	private EditorDocument egpEditorDocument;


	public PrologEpilogObject(String name, long id, int testCaseNumber, int testStepNumber)
	{
		fName = name;
		fId = id;
		fTestCaseNumber = testCaseNumber;
		fTestStepNumber = testStepNumber;

	}
	
	public long getId()
	{
		return fId;
	}

	public int getTestCaseNumber()
	{
		return fTestCaseNumber;
	}

	public int getTestStepNumber()
	{
		return fTestStepNumber;
	}

	/**
	 * A missing slot reads as an empty string.
	 */
	public String getCode(int key)
	{
		Integer ikey = new Integer(key);
		Object value = fCodeMap.get(ikey);
		if (null == value)
		{
			return CodeObject.EMPTY.toString();
		}
		else
		{
			return ((CodeObject)value).toString();
		}
	}

	/**
	 * A missing slot yields the shared EMPTY object, whose mutators throw, so callers must store a
	 * new CodeObject through setCode before adding macros.
	 */
	public CodeObject getCodeObject(int key)
	{
		Integer ikey = new Integer(key);
		Object value = fCodeMap.get(ikey);
		if (null == value)
		{
			return CodeObject.EMPTY;
		}
		else
		{
			return ((CodeObject)value);
		}
	}

	/**
	 * Example: setCode(getKey(SCRIPT, EPILOG, USER), "x") sets bit 512 in the mask and stores or
	 * updates a CodeObject; a later call with that key and null clears bit 512 but keeps the
	 * object with empty text, so holders of it see the change.
	 */
	public void setCode(int key, String code)
	{
		Integer ikey = new Integer(key);
		CodeObject value = (CodeObject)fCodeMap.get(ikey);
		if (null == code || code.length() == 0)
		{
			fCodeMask &= ~key;
			if (value != null)
			{
				value.setCode("");
			}
			else
			{
				fCodeMap.remove(ikey);
			}
		}
		else
		{
			fCodeMask |= key;
			if (fCodeMap.containsKey(ikey))
			{
				((CodeObject)fCodeMap.get(ikey)).setCode(code);
			}
			else
			{
				fCodeMap.put(ikey, new CodeObject(code));

			}
		}
	}

	/**
	 * Replaces the stored object outright; a null or empty one removes the slot and its mask bit.
	 */
	public void setCode(int key, CodeObject object)
	{
		Integer ikey = new Integer(key);
		if (null == object || object.toString().length() == 0)
		{
			fCodeMask &= ~key;
			fCodeMap.remove(ikey);
		}
		else
		{
			fCodeMask |= key;
			fCodeMap.put(ikey, object);
		}
	}

	public int getCode()
	{
		return fCodeMask;
	}

	/**
	 * True when any bit of key is set, so a mask constant asks whether any of its slots has code.
	 */
	public boolean hasCode(int key)
	{
		return (key & fCodeMask) != 0;
	}

	/**
	 * Instance copy of the static getKey with the same result.
	 */
	public int getAKey(int scope, boolean type, boolean generated)
	{
		int key = scope & 0x7;
		if (type)
		{
			key <<= EPILOG_SHIFT;
		}
		if (generated)
		{
			key <<= GENERATED_SHIFT;
		}
		return key;
	}

	public static int getKey(int scope, boolean type, boolean generated)
	{
		int key = scope & 0x7;
		if (type)
		{
			key <<= EPILOG_SHIFT;
		}
		if (generated)
		{
			key <<= GENERATED_SHIFT;
		}
		return key;
	}

	public EditorDocument getPrologEditorDocument()
	{
		return proEditorDocument;
	}

	public void setPrologEditorDocument(EditorDocument _codePrologDocument)
	{
		proEditorDocument = _codePrologDocument;
	}

	public EditorDocument getEpilogEditorDocument()
	{
		return egpEditorDocument;
	}

	public void setEpilogEditorDocument(EditorDocument editorDocument)
	{
		egpEditorDocument = editorDocument;
	}

	public boolean hasPrologEditorDocument()
	{
		return proEditorDocument != null;
	}

	public boolean hasEpilogEditorDocument()
	{
		return egpEditorDocument != null;
	}

}
