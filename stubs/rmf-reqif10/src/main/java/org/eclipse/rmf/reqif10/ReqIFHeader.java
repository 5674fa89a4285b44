/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.ReqIFHeader of the Eclipse RMF ReqIF 1.0 model: the
 * REQ-IF-HEADER of a file, its XML attributes (IDENTIFIER) and its text fields by element name (COMMENT,
 * CREATION-TIME, REQ-IF-TOOL-ID, REQ-IF-VERSION, SOURCE-TOOL-ID, TITLE, ...) in file order.
 */
package org.eclipse.rmf.reqif10;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class ReqIFHeader extends MinimalEObjectImpl.Container
{
    private final Map<String, String> xmlAttributes = new LinkedHashMap<String, String>();

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public Map<String, String> getXmlAttributes()
    {
        return xmlAttributes;
    }

    public Map<String, String> getFields()
    {
        return fields;
    }
}
