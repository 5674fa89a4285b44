/*
 * Stand-in (not vendor code) for the CrossCore TPSDK list of platforms of a debug target.
 */
package com.analog.crosscore.tpsdkserver;

import java.util.ArrayList;

public class DebugTargetPlatformArray extends ArrayList<DebugTargetPlatform>
{
	private static final long serialVersionUID = 1L;
}
