package com.obbebex.ite.procedure.api;

/**
 * The kind of a procedure.
 */
public enum ProcedureType
{
}
