/*
 * Event value carrying a category Type, an integer id and a Detail saying what happened.
 */
package com.obbebex.tessy.cte.api.service;

public interface CteEvent
{
	
	public enum Type
	{
		DOCUMENT,
		TREE_ITEM,
		TEST_ITEM,
	}
	
	public enum Detail
	{
		CREATED,
		REMOVED,
		CHANGED,
		OPENED,
		MODIFIED,
		SAVED,
		CLOSED;
	}
	
	public Type getType();
	public int getId();
	public Detail getDetail();
}
