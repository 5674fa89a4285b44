/*
 * Stand-in (not vendor code) for the CrossCore TPSDK state observer: told of each state change of
 * a processor; subclasses override it.
 */
package com.analog.crosscore.tpsdkserver;

public class IStateObserver
{
	public long onStateChange(int procId, TargetState newState, int reason, String haltReason)
	{
		return 0;
	}
}
