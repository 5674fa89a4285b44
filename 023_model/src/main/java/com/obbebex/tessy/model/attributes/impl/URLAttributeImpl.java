/*
 * URL-valued attribute that is INHERITABLE by default. It parses text into a java.net.URL or takes
 * a URL directly, and prints the URL's string form or "" when unset. clone re-parses the external
 * form to build an independent URL.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.URLAttribute;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

public class URLAttributeImpl extends AbstractAttribute<URL> implements URLAttribute {
    
    URLAttributeImpl(String name) {
        super(name, Attribute.Type.URL);
        // default
        this.fFlags = new HashSet<Attribute.Flag>();
        this.fFlags.add(Attribute.Flag.INHERITABLE);        
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            try {
                // Text without a known protocol, such as "no-scheme", fails URL parsing and is
                // rethrown unchecked; "file:/tmp" parses.
                if (((String)value).length() > 0) {
                    fValue = new URL((String)value);
                } else {
                    fValue =  null;
                }
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        } else if (value instanceof URL) {
            fValue = (URL)value;
        } else {
            // Types other than String or URL throw; null clears the value.
            if (null != value) {
                throw new RuntimeException("illegal argument `" + value.getClass().getName() + "`");
            }
            fValue = null;
        }
    }

    @Override
    public String toString() {
        if (null == fValue) {
            return "";
        }
        return fValue.toString();
    }

    @Override
	public URLAttributeImpl clone() {
        URLAttributeImpl result = new URLAttributeImpl(fName);
        result.fFlags = cloneFlags();        
        // If re-parsing the external form fails, the exception is swallowed and the copy keeps a
        // null value.
        if (fValue != null) {
            try {
                result.fValue = new URL(fValue.toExternalForm());
            } catch (MalformedURLException e) {
            }
        }
        return result;
    }
    
}
