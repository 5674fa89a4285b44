package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.core.Activator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Maps each icon folder key to an image descriptor found under icons/full for the given plugin id.
 */
public class PluginImages {

	public static final String DLCL16 = "dlcl16"; 
	public static final String DTOOL16 = "dtool16";
	public static final String ELCL16 = "elcl16"; 
	public static final String ETOOL16 = "etool16";
	public static final String EVIEW16 = "eview16";
	public static final String PROD = "prod"; 
	public static final String WIZBAN = "wizban";
	public static final String OBJ16 = "obj16"; 
	
	static String[] keys = new String[] {
		DLCL16,
		DTOOL16,
		ELCL16,
		ETOOL16,
		EVIEW16,
		PROD,
		WIZBAN,
		OBJ16
	};

	/**
	 * For key "obj16" and plugin id "p" the path asked for is "icons/full/obj16/p"; keys whose
	 * descriptor is null are left out of the map.
	 */
	public static Map<String, ImageDescriptor> getActionImageDescriptorMap(String pluginId) {
		Map<String, ImageDescriptor> map = new HashMap<String, ImageDescriptor>();

		ImageDescriptor descriptor;
		for (String key : keys) {
			descriptor = create("icons/full/" + key, pluginId);
			if (descriptor != null) {
				map.put(key, descriptor);
			}
		}

		return map;
	}
	
	private static ImageDescriptor create(String dir, String plugin) {
		return Activator.getImageDescriptor(dir + "/" + plugin);
	}
}
