/*
 * Stand-in (not vendor code) for the CrossCore TPSDK list of memory types of a processor.
 */
package com.analog.crosscore.tpsdkserver;

import java.util.ArrayList;

public class MemoryTypeArray extends ArrayList<MemoryType>
{
	private static final long serialVersionUID = 1L;
}
