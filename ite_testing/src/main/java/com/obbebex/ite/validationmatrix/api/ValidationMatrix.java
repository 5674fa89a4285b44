package com.obbebex.ite.validationmatrix.api;

/**
 * A validation matrix of a project.
 */
public interface ValidationMatrix
{
}
