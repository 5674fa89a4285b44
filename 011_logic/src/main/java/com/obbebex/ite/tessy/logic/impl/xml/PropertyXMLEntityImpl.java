/*
 * One typed name/value property with bit flags, read from and written to a property element.
 * inherit() and overwrite() return new copies with extra flags and leave the original unchanged;
 * an object's property view uses them to mark entries taken from an environment or parent.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.PropertyXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Helper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PropertyXMLEntityImpl implements PropertyXMLEntity {

    /**
     * Each flag is a separate bit, so they combine; an inherited and overwritten property has
     * flags 0x3, and both isInherited() and isOverwritten() are true.
     */
    private static final long FLAG_INHERITED   = 0x00000001;
    private static final long FLAG_OVERWRITTEN = 0x00000002;
    private static final long FLAG_VISIBLE     = 0x00000004;
    private static final long FLAG_VOLATILE    = 0x00000008;

    private Type    fType;
    private String  fName;
    private String  fValue;
    private long    fFlags;

    PropertyXMLEntityImpl(Element element) {
        // The type attribute is upper-cased before Type.valueOf, which throws
        // IllegalArgumentException when no constant matches.
        fType = Type.valueOf(element.getAttribute("type").toUpperCase());
        fName = element.getAttribute("name");
        fValue = element.getAttribute("value");
        fFlags = Helper.parseHexLong(element.getAttribute("flags"));
    }

    PropertyXMLEntityImpl(String name, String value) {
        fType = Type.STRING;
        fName = name;
        fValue = value;
        fFlags = 0L;
    }

    PropertyXMLEntityImpl(Type type, String name, String value) {
        fType = type;
        fName = name;
        fValue = value;
        fFlags = 0L;
    }

    /**
     * Used only by inherit() and overwrite(), which set every field themselves.
     */
    private PropertyXMLEntityImpl() {}

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    PropertyXMLEntityImpl inherit() {
        PropertyXMLEntityImpl property = new PropertyXMLEntityImpl();

        property.fType = fType;
        property.fName = fName;
        property.fValue = fValue;
        property.fFlags = fFlags | FLAG_INHERITED;

        return property;
    }

    /**
     * Keeps this property's type and flags, adds INHERITED and OVERWRITTEN and takes only the new
     * value; a copy with flags 0x1 becomes 0x3.
     */
    PropertyXMLEntityImpl overwrite(String value) {
        PropertyXMLEntityImpl property = new PropertyXMLEntityImpl();

        property.fType = fType;
        property.fName = fName;
        property.fValue = value;
        property.fFlags = fFlags | FLAG_INHERITED | FLAG_OVERWRITTEN;

        return property;
    }

    Element toXML(Document document) {
        Element element = document.createElement("property");
        element.setAttribute("type", fType.asString());
        element.setAttribute("name", fName);
        element.setAttribute("value", fValue);
        element.setAttribute("flags", Helper.toHexString(fFlags));
        return element;
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public Type getType() {
        return fType;
    }

    public String getName() {
        return fName;
    }

    public String getValue() {
        return fValue;
    }

    /**
     * Changes this object in place and returns the previous value.
     */
    public String putValue(String value) {
        String oldValue = fValue;
        fValue = value;
        return oldValue;
    }

    /**
     * Each is* method tests one bit and ignores the rest.
     */
    public boolean isInherited() {
        if ((fFlags & FLAG_INHERITED) == FLAG_INHERITED) {
            return true;
        }
        return false;
    }

    public boolean isOverwritten() {
        if ((fFlags & FLAG_OVERWRITTEN) == FLAG_OVERWRITTEN) {
            return true;
        }
        return false;
    }

    public boolean isVisible() {
        if ((fFlags & FLAG_VISIBLE) == FLAG_VISIBLE) {
            return true;
        }
        return false;
    }

    public boolean isVolatile() {
        if ((fFlags & FLAG_VOLATILE) == FLAG_VOLATILE) {
            return true;
        }
        return false;
    }
}
