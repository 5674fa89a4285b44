/*
 * Holds a named set of attributes keyed by attribute name and can load them from a UTF-8 text
 * file. Loading looks for every line equal to "[name]" and parses the lines below it, each as
 * "name=type:flags[:value]", into attributes built by the attribute factory. It then copies the
 * PROJECTROOT and SOURCEROOT attributes from the current project. merge reshapes this set to hold
 * exactly the other set's names, and equals compares entries by type and string form.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeSet;
import com.obbebex.tessy.model.attributes.DefaultAttributeSet;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.project.api.TessyProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DefaultAttributeSetImpl implements AttributeSet {
    
    private final String fName;
    /**
     * Keyed by Attribute.getName(); a later put under the same name replaces the earlier
     * attribute.
     */
    private Map<String, Attribute<?>> fAttributes; 
    
    /**
     * Attributes sharing a name collapse into one entry, and which one survives depends on the
     * set's iteration order.
     */
    DefaultAttributeSetImpl(Set<Attribute<?>> set) {   
        this.fName = "Unnamed Attribute Set";
        this.fAttributes = new HashMap<String, Attribute<?>>();        
        for (Attribute<?> i : set) {
            this.fAttributes.put(i.getName(), i);
        }
    }

    public DefaultAttributeSetImpl(String name) {
        this.fName = name;
        this.fAttributes = new HashMap<String, Attribute<?>>();
    }
    
    /**
     * If the file does not exist the set stays empty and no project roots are copied; any read or
     * parse failure is rethrown unchecked with the file name in the message.
     */
    public DefaultAttributeSetImpl(String name, String filename) {
        this(name);
                
        File file = new File(filename);
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                readFile(reader);
                // need to copy 'project root' (PROJECTROOT and SOURCEROOT) from current project
                Project project = TessyProject.getCurrent();
                // PROJECTROOT is put whatever the project returns, so the key is present even if
                // its value is null; SOURCEROOT is added only when the project has one.
                this.fAttributes.put("PROJECTROOT", project.getAttribute("PROJECTROOT"));
                Attribute<?> sourceRoot = project.getAttribute("SOURCEROOT");
                if (sourceRoot != null) {                    
                    this.fAttributes.put("SOURCEROOT", sourceRoot);
                }                
            } catch (IOException ioe) {
                throw new RuntimeException("failed to read attributes from `" + filename + "`; " + ioe.getMessage());
            } catch (Throwable t) {
                this.fAttributes = null;
                throw new RuntimeException("failed to read attributes from `" + filename + "`; " + t.getMessage());
            } finally {
                // Errors on close are ignored so they cannot hide the result or an earlier
                // exception.
                if (null != reader)  try { reader.close(); } catch (IOException ioe) {}
            }
        }
    }
    
    /**
     * Scans the whole file, so every section with this name is read and later lines overwrite
     * earlier ones. The header line that ends a section is consumed by readSection and is not
     * compared here.
     */
    private void readFile(BufferedReader reader) throws IOException {
        String line;
        String section = "[" + this.fName + "]";
        while ((line = reader.readLine()) != null) {
            if (section.equals(line)) {
                readSection(reader);
            }            
        }
    }
    
    /**
     * Reads attribute lines until the next line starting with '[' or end of file, skipping empty
     * lines.
     */
    private void readSection(BufferedReader reader) throws IOException {
        String line;
        do {
            if ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.charAt(0) == '[') {
                    return;
                }                
                parseAttribute(line);
            }
        } while (line != null);        
    }
    
    /**
     * With "N=T:0x10:a:b", name is "N", type token is "T", flags are 16 and value is "a:b",
     * because the limit of 3 keeps later colons in the value. Lines without '=' or without at
     * least "type:flags" are ignored silently. "N=T:1" gives a null value, and "N=T:1:" gives an
     * empty one.
     */
    private void parseAttribute(String line) {
        String[] parts;
        if ((parts = line.split("=", 2)) != null && (parts.length == 2)) {
            String name = parts[0];
            if ((parts = parts[1].split(":", 3)) != null && (parts.length >= 2) && (parts.length <= 3)) {
                Attribute.Type type = Attribute.Type.parseType(parts[0]);
                long flags = parseLong(parts[1]);
                String value = parts.length == 3 ? parts[2] : null;
                if (null != value && !value.isEmpty()) {
                    // multi-line string values are stored with escaped line breaks
                    if (Attribute.Type.STRING == type && (flags & Attribute.Flag.PROPERTY_FLAG_MULTILINE_FORMAT) != 0) {
                        if (value.contains("\\r\\n")) {
                            value = value.replace("\\r\\n", "\n");                            
                        } else if (value.contains("\\r")) {
                            value = value.replace("\\r", "");
                        } else if (value.contains("\\n")) {
                            value = value.replace("\\n", "\n");
                        }
                    }
                }
                fAttributes.put(name, AttributeFactoryImpl.getInstance().createAttribute(name, type, value, flags));
            }
        }
    }
    
    /**
     * Flags are always read as hex, and any text up to the first 'x' is dropped, so "0x1F" and
     * "1F" both give 31. A bad number throws NumberFormatException, which the file constructor
     * rethrows.
     */
    private long parseLong(String value) {
        int i;
        if (-1 != (i = value.indexOf('x'))) {
           return Long.parseLong(value.substring(i + 1), 16); // hex               
        } else {
            return Long.parseLong(value, 16);
        }
    }
    
    @Override
    public Set<Attribute<?>> getAttributeSet() {
        // Returns an unmodifiable snapshot; later changes to this set do not show in it.
        return Collections.unmodifiableSet(new HashSet<Attribute<?>>(this.fAttributes.values()));
    }

    @Override
    public final String getName() {
        return this.fName;
    }
    
    @Override
    public void merge(AttributeSet other) {
        Map<String, Attribute<?>> attributes = new HashMap<String, Attribute<?>>();
        for (Iterator<Attribute<?>> i = other.getAttributeSet().iterator(); i.hasNext(); ) {
            attributes.put(i.next().getName(), null);
        }        
        for (Iterator<Attribute<?>> i = this.fAttributes.values().iterator(); i.hasNext(); ) {
            Attribute<?> attribute = i.next();
            String name = attribute.getName();
            if (!attributes.containsKey(name)) {
                i.remove();
            } else {
                attributes.put(name, attribute);
            }
        }
        for (Iterator<Attribute<?>> i= other.getAttributeSet().iterator(); i.hasNext(); ) {
            Attribute<?> new_attribute = i.next();
            String name = new_attribute.getName();
            Attribute<?> old_attribute = attributes.get(name);
            if (null == old_attribute) {
                this.fAttributes.put(name, new_attribute); 
            } else {
                // When the string forms match, this set's own object is kept, including its flags,
                // even if the other attribute's flags differ.
                if (!old_attribute.toString().equals(new_attribute.toString())) {
                    this.fAttributes.put(name, new_attribute);
                }
            }
        }
    }

    @Override
    public boolean contains(String key) {
        return this.fAttributes.containsKey(key);
    }
    
    @Override
    public Attribute<?> getAttribute(String key) {
        return this.fAttributes.get(key);
    }
    
    @Override
    public boolean equals(Object other) {
        if (other instanceof DefaultAttributeSet) {
            DefaultAttributeSet _other = (DefaultAttributeSet)other;
            if (_other.getAttributeSet().size() != this.getAttributeSet().size()) {
                return false;
            }
            for (Iterator<Map.Entry<String, Attribute<?>>> i=fAttributes.entrySet().iterator(); i.hasNext();) {
                Map.Entry<String, Attribute<?>> _i = i.next();
                String key = _i.getKey();
                Attribute<?> value = _i.getValue();
                Attribute<?> attribute = _other.getAttribute(key);
                if (null == attribute) {
                    return false;
                }
                if (value.getType() != attribute.getType()) {
                    return false;
                }
                if (!value.toString().equals(attribute.toString())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
}
