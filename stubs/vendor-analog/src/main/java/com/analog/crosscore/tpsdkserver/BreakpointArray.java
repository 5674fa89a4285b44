/*
 * Stand-in (not vendor code) for the CrossCore TPSDK list of breakpoints of a processor.
 */
package com.analog.crosscore.tpsdkserver;

import java.util.ArrayList;

public class BreakpointArray extends ArrayList<Breakpoint>
{
	private static final long serialVersionUID = 1L;
}
