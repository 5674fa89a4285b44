/*
 * Holds one object in a static field shared by every caller until it is replaced or cleared.
 */
package com.obbebex.tessy.scenarioeditor.helper;

public class GlobalDragDropStorage {

	private static Object data;
	
	public static void setData(Object data) {
		GlobalDragDropStorage.data = data;
	}
	
	public static Object getData() {
		return data;
	}
	
	public static void clearData() {
		data = null;
	}
}
