/*
 * Single-method callback interface that implementers receive a float value through when
 * zoomPerformed is invoked.
 */
package com.obbebex.tessy.coverageviewer.controller;

public interface ZoomListener 
{
	void zoomPerformed(float f);
}
