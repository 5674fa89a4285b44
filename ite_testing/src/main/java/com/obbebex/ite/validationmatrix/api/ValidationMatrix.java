package com.obbebex.ite.validationmatrix.api;

public interface ValidationMatrix
{
}
