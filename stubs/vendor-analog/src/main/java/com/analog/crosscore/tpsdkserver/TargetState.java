/*
 * Stand-in (not vendor code) for the CrossCore TPSDK processor states reported to a state observer.
 */
package com.analog.crosscore.tpsdkserver;

public enum TargetState
{
	STATE_HALTED, STATE_RUNNING, STATE_STEPPING, STATE_RESET, STATE_LOADED
}
