/*
 * Stand-in (not vendor code) for the MPLAB X observer: receives the events of a subject.
 */
package com.microchip.mplab.util.observers;

public interface Observer
{
	void Update(Object event);
}
