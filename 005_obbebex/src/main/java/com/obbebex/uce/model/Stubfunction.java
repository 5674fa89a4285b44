/*
 * Stub function with a name, a trimmed header, a body held as a CodeObject and a flag marking it
 * specific to one test object.
 */
package com.obbebex.uce.model;

public class Stubfunction
{

	private String fName;
	private String fHead;
	private CodeObject fBody;
	private boolean fSpecific;

	/**
	 * head and body must be non-null, since both are trimmed.
	 */
	public Stubfunction(String name, String head, String body, boolean specific)
	{
		fName = name;
		fHead = head.trim();
		fBody = new CodeObject(body.trim());
		fSpecific = specific;
	}

	public Stubfunction(String name, String head, CodeObject body, boolean specific)
	{
		fName = name;
		fHead = head.trim();
		fBody = body;
		fSpecific = specific;
	}

	/**
	 * Copies name and header only; the copy gets a fresh empty body and is not specific.
	 */
	public Stubfunction(Stubfunction other)
	{
		fName = other.fName;
		fHead = other.fHead;
		fBody = new CodeObject("");
		fSpecific = false;
	}

	public String getName()
	{
		return fName;
	}

	public boolean getSpecific()
	{
		return fSpecific;
	}

	public void setSpecific(boolean b)
	{
		fSpecific = b;
	}

	public String getHead()
	{
		return fHead;
	}

	public String getBody()
	{
		return fBody.toString();
	}

	public CodeObject getCodeObject()
	{
		return fBody;
	}

	/**
	 * Changes the text of the current body object, whereas setBody(CodeObject) swaps the object
	 * itself.
	 */
	public void setBody(String body)
	{
		fBody.setCode(body);
	}

	public void setBody(CodeObject object)
	{
		fBody = object;
	}

	public String toString()
	{
		return getName();
	}

}
