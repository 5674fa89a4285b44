/*
 * Stand-in (not vendor code) for the CrossCore TPSDK list of debug targets.
 */
package com.analog.crosscore.tpsdkserver;

import java.util.ArrayList;

public class DebugTargetArray extends ArrayList<DebugTarget>
{
	private static final long serialVersionUID = 1L;
}
