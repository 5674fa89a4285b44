/*
 * Keeps one process-wide image per Key in a static map, filled with put and read back with
 * getImage, which returns null for a null or unknown key.
 */
package com.obbebex.tessy.views.plot.helper.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public class ImageCache {
	public enum Key {
		InputSignal, LowerSignal, UpperSignal, ExpectedSignal, ActualSignal, FailedSignal, InputSignalInactive, LowerSignalInactive, UpperSignalInactive, ExpectedSignalInactive, ActualSignalInactive, FailedSignalInactive
	}

	private static Map<Key, Image> images = new HashMap<Key, Image>();

	public static Image getImage(Key key) {
		if (key == null) {
			return null;
		}

		return images.get(key);
	}

	public static void put(Key key, Image image) {
		// A null key or image is ignored, so the map never holds null and an earlier image for
		// that key stays.
		if (key == null || image == null) {
			return;
		}

		images.put(key, image);
	}

}
