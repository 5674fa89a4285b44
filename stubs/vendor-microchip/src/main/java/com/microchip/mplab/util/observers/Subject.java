/*
 * Stand-in (not vendor code) for the MPLAB X subject that observers attach to.
 */
package com.microchip.mplab.util.observers;

public interface Subject
{
	void Attach(Observer observer, Object filter);

	void Detach(Observer observer, Object filter);
}
