/*
 * Stand-in (not vendor code) for the CrossCore TPSDK console input handed to a console observer;
 * the simulated target reads no console input.
 */
package com.analog.crosscore.tpsdkserver;

public class InputString
{
}
