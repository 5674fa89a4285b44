/*
 * Stand-in (not vendor code) for the MPLAB X symbol table of an assembly.
 */
package com.microchip.mplab.mdbcore.symbolview.interfaces;

public interface SymbolViewProvider
{
	/** @return the symbol, or null if the program has none of that name */
	Symbol getRawSymbol(String name);
}
