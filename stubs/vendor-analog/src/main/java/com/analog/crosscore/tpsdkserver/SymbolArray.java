/*
 * Stand-in (not vendor code) for the CrossCore TPSDK list of symbols found by name.
 */
package com.analog.crosscore.tpsdkserver;

import java.util.ArrayList;

public class SymbolArray extends ArrayList<Symbol>
{
	private static final long serialVersionUID = 1L;
}
