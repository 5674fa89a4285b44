/*
 * Stand-in (not vendor code) for an MPLAB X symbol.
 */
package com.microchip.mplab.mdbcore.symbolview.interfaces;

public interface Symbol
{
	long Address();
}
