/*
 * Stand-in (not vendor code) for the CrossCore TPSDK list of stack frames of a processor.
 */
package com.analog.crosscore.tpsdkserver;

import java.util.ArrayList;

public class StackFrameInfoArray extends ArrayList<StackFrameInfo>
{
	private static final long serialVersionUID = 1L;
}
