/*
 * Locates the plugin's GIF icons through the activator and keeps the SWT images built from them so
 * they can be released together. Descriptors are looked up once per icon category folder for a
 * given file name. Images made by createImage stay in a static cache until dispose frees every one
 * of them, so dispose is expected when the plugin shuts down.
 */
package com.obbebex.tessy.scenarioeditor.helper;

import com.obbebex.tessy.scenarioeditor.base.SCEActivator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class PluginImages {

	public static final String DLCL16 = "dlcl16";
	public static final String DTOOL16 = "dtool16";
	public static final String ELCL16 = "elcl16";
	public static final String ETOOL16 = "etool16";
	public static final String EVIEW16 = "eview16";
	public static final String PROD = "prod";
	public static final String WIZBAN = "wizban";
	public static final String OBJ16 = "obj16";
	

	 /**
	  * Icon category folders that getImageDescriptorMap searches, in this order.
	  */
	 static String[] keys = {
			  DLCL16,
			  DTOOL16,
			  ELCL16,
			  ETOOL16,
			  EVIEW16,
			  PROD,
			  WIZBAN,
			  OBJ16};
	 
	private static HashMap<ImageDescriptor, Image> imageCache = new HashMap<ImageDescriptor, Image>();

	/**
	 * For fileType "save", each key k is looked up as icons/full/k/save.gif. Keys with no
	 * descriptor are left out, so the map may hold fewer than eight entries.
	 */
	public static Map<String, ImageDescriptor> getImageDescriptorMap(String fileType) {
		Map<String, ImageDescriptor> map = new HashMap<String, ImageDescriptor>();

		for (String string : keys) {
			ImageDescriptor image = PluginImages.create("icons/full/" + string, fileType);
			if (image != null)
				map.put(string, image);
		}
		return map;
	}

	public static Image createImage(ImageDescriptor image) {
		Image image2 = image.createImage();
		// Recorded so that dispose can free the native resource later.
		imageCache.put(image, image2);
		return image2;
	}
	
	public static void dispose() {
		for ( Image image : imageCache.values()) {
			image.dispose();
		}
		// Clearing the cache lets it be filled again after disposal.
		imageCache.clear();
	}

	private static ImageDescriptor create(String prefix, String name) {
		return SCEActivator.getImageDescriptor(prefix + "/" + name + ".gif");
	}
}
