package com.obbebex.ite.procedure.api;

public enum ProcedureType
{
}
