/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.EnumValue of the Eclipse RMF ReqIF 1.0 model: one
 * literal (ENUM-VALUE) of an enumeration datatype, with the XML attributes of its EMBEDDED-VALUE (KEY,
 * OTHER-CONTENT).
 */
package org.eclipse.rmf.reqif10;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnumValue extends Identifiable
{
    private final Map<String, String> embeddedValue = new LinkedHashMap<String, String>();

    public Map<String, String> getEmbeddedValue()
    {
        return embeddedValue;
    }
}
