package com.obbebex.dt.utils;

/**
 * Shared progress counters and stop flag for the building threads.
 * 
 * running - if false the building threads stop their work and return.
 */
public class BuildThreadSemaphore {
	
	/**
	 * Checked by the building loops before each file or node; setting it false makes them return
	 * early.
	 */
	public static boolean running;
	public static int maxValue;
	public static int actValue;
	
	public static void init(){
		running = false;
		maxValue = 0;
		actValue = 0;
	}
}
