/*
 * Assignment states of tree items, including warning variants of unassigned and incomplete.
 */
package com.obbebex.tessy.ida.view.model;

public enum IDAAssignState
{
	ASSIGNED,
	NOT_ASSIGNED,
    NOT_ASSIGNED_WARN,
    INCOMPLETE,
    INCOMPLETE_WARN
}
