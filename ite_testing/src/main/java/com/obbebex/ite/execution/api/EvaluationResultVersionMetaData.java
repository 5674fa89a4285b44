package com.obbebex.ite.execution.api;

public interface EvaluationResultVersionMetaData
{
}
