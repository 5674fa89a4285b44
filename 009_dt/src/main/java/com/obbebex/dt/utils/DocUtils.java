package com.obbebex.dt.utils;

import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreePath;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This Class provides several methods for get informations from the parsed xml
 */


public class DocUtils {
	
	
	/**
	 * Returns -1 when the document has no root or the pdb list cannot be read, so callers can tell
	 * this from zero.
	 */
	public static int getPDBCount(final Document doc) {
		try {
			return getPDBs(doc).size();
		} catch (Exception e) {
			return -1;
		}
	}
	
	public static List getPDBs(final Document doc)
	{
		// A null document gives null, which getPDBCount turns into -1.
		if (doc == null)
			return null;
		
		try {
			return doc.getRootElement().getChildren("pdb");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns -1 for a null element, since getElements then returns null.
	 */
	public static int getElementCount(final Element e, final String sName) {
		try {
			return getElements(e, sName).size();
		} catch(Exception e2) {
			return -1;
		}
	}
	
	public static List getElements(final Element e, final String sName)
	{
		if (e==null)
			return null;
		
		return e.getChildren(sName);
	}
	
	
	/**
	 * Search for a specific element with name "path"
	 * @param doc
	 * @param path
	 * @return
	 */
	public static Element getElementByPath(final Document doc, final String path)
	{
		// Fragments are split on a single backslash, e.g. "P\M\T" gives three names matched level
		// by level below the root.
		String[] fragments = path.split("\\\\");
		Element e = null;
		Iterator de = null;
		boolean bFound = false;
		
		try {
			e = doc.getRootElement();
			for (int i=0; i<fragments.length;i++) {
				bFound = false;
				de = e.getChildren().iterator();
				while(de.hasNext()) {
					e = (Element)(de.next());
					// An element without a name attribute throws here, which is caught and gives
					// null.
					if (e.getAttributeValue("name").equals(fragments[i])) {
						bFound = true;
						break;
					}
				}
				// Stops as soon as one fragment has no matching child, so a partial match never
				// returns an inner element.
				if (!bFound)
					return null;
			}
		} catch(Exception ex) {			
			ex.printStackTrace();			
			return null;
		}
		
		return e;
		
	}
	
	/**
	 * Returns the testobject element for the treepath, or null if the path is not found
	 * @param doc
	 * @param tPath
	 * @return
	 */
	
	public static Element getTestobjectByTreePath(final Document doc, final TreePath tPath)
	{
		Object[] fragments = tPath.getPath();
		Element e = null;
		Iterator de = null;
		boolean bFound = false;
		
		try {
			e = doc.getRootElement();
			// Index 0 is the tree root and is skipped; at most four levels (pdb, project, module,
			// testobject) are matched.
			for (int i=1; i<5 && i<fragments.length;i++) {
				bFound = false;
				de = e.getChildren().iterator();
				while(de.hasNext()) {
					e = (Element)(de.next());
					if (e.getAttributeValue("name").equals(fragments[i].toString())) {
						bFound = true;
						break;
					}
				}
				if (!bFound)
					return null;
			}
		} catch(Exception ex) {			
			ex.printStackTrace();			
			return null;
		}
		
		return e;
		
	}
	
	/**
	 * Search in a given List for an element with an attribute "name"
	 * @param list
	 * @param sName
	 * @return
	 */
	public static Element getElementByAttribName(final List list, final String sName) {
		 return getElementByAttribName(list.iterator(), sName);
	}
	
	/**
	 * Search in a given Iterator for an element with an attribute "name"
	 * @param it
	 * @param sName
	 * @return
	 */
	public static Element getElementByAttribName(final Iterator it, final String sName)
	{
		Element ml = null;
		String sAttrib = null;
		
		// Matching is case-insensitive and returns the first hit; elements without a name
		// attribute are skipped.
		while(it.hasNext()) {
			ml = (Element)it.next();
			sAttrib = ml.getAttributeValue("name");
			if (sAttrib != null)
				if (sAttrib.equalsIgnoreCase(sName))
					return ml;
		}
		
		return null;
	}
	
	public static boolean containsElementWithName(final Element e, final String name) {
		Element instEl = null;
		String sName = null;
		// Every content item is cast to Element, so text or comment content in e makes this throw
		// a ClassCastException.
		for(Iterator it=e.getContent().iterator();it!=null && it.hasNext();) {
			instEl = (Element)it.next();
			sName = instEl.getAttributeValue("name");
			if (sName == null)
				continue;
			if (sName.equalsIgnoreCase(name))
				return true;
		}
		
		return false;
	}
	
	/**
	 * This method finds a Child with a given name and attrib in the given parent...
	 * 
	 * @param parent
	 * @param childname
	 * @param attribname
	 * @return Element
	 * 
	 */
	
	public static Element getChildrenByNameAndAttrib(final Element parent, final String childname, final String attribname) {
		return getElementByAttribName( parent.getChildren(childname), attribname);
	}
		
}
