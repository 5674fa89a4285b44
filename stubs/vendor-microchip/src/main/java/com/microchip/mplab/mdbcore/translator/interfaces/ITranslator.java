/*
 * Stand-in (not vendor code) for the MPLAB X translator from addresses to source lines.
 */
package com.microchip.mplab.mdbcore.translator.interfaces;

import com.microchip.mplab.mdbcore.translator.exceptions.TranslatorException;

public interface ITranslator
{
	class AddrToLn
	{
		public String file;
		public long lLine;
	}

	AddrToLn addressToSourceLine(long address) throws TranslatorException;
}
