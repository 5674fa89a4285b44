/*
 * Shared storage for file and folder attributes. A value is kept either as a File in fValue or as
 * raw text in fAsString, and after setValue at most one of the two is non-null. Text containing
 * '$', text on a LIST-flagged attribute, and empty text stay as text, while anything else becomes
 * a File. toString returns the absolute path or the text, and equals and clone follow the same
 * two-way split.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;

import java.io.File;

abstract class FileOrFolderAttributeImpl extends AbstractAttribute<File> {
    
    /**
     * Text kept unconverted: strings containing '$', LIST-flagged values, or "" for empty input.
     */
    protected String fAsString;
    
    FileOrFolderAttributeImpl(String name, Attribute.Type type) {
        super(name, type);
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            String _value = (String)value;
            if (_value.length() > 0) {
                // "/tmp/a" without LIST becomes a File, while "$(ROOT)/a" or any LIST-flagged
                // value stays as text.
                if ((-1 == _value.indexOf('$')) && !this.fFlags.contains(Attribute.Flag.LIST)) {
                    fValue = new File((String)value);
                } else {
                    fAsString = (String)value;
                    fValue = null;
                }
            } else {
                fAsString = "";
                fValue = null;  
            }
        } else if (value instanceof File) {
            // On a LIST attribute a File is flattened to its absolute path text.
            if (this.fFlags.contains(Attribute.Flag.LIST)) {
                fAsString = ((File)value).getAbsolutePath();
                fValue = null;
            } else {
                fValue = (File)value;
                fAsString = null;
            }
        } else {
            if (null != value) {
                throw new RuntimeException("illegal argument `" + value.getClass().getName() + "`");
            } else {
                fAsString = null;
                fValue = null;
            }
        }
        // Only folder attributes are checked under VALIDATE, and the check throws if the path is
        // not an existing directory. A valid File always clears the text form.
        if (null != fValue) {
            if (this.fFlags.contains(Attribute.Flag.VALIDATE) && (fValue instanceof File)) {
                if ((this instanceof FolderAttributeImpl) && !fValue.isDirectory()) {
                    throw new RuntimeException("not a directory `" + toString() + "`");
                }
            }
            fAsString = null;
        }
    }

    @Override
    public String toString() {        
        if (null != fValue) {
            return fValue.getAbsolutePath();
        } 
        // An unset value and an empty-string value both print as "".
        if (null == fAsString) {
            return "";
        }
        return fAsString;
    }
        
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof FileOrFolderAttributeImpl) {            
            FileOrFolderAttributeImpl attribute = (FileOrFolderAttributeImpl)other;
            if (this.fType == attribute.getType()) {
                if (this.fName.equals(attribute.getName())) {
                    if ((null == fValue) && (null == attribute.fValue)) {
                        if ((null == fAsString) && (null == attribute.fAsString)) {
                            return true;
                        }
                        if ((null != fAsString) && (null != attribute.fAsString)) {
                            return fAsString.equals(attribute.fAsString);
                        }
                    } else {
                        if ((null != fValue) && (null != attribute.fValue)) {
                            return fValue.equals(attribute.fValue);
                        }
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * The copied File is rebuilt from the absolute path, so a relative path becomes absolute in
     * the copy.
     */
    protected void clone(FileOrFolderAttributeImpl copy) {
        copy.fFlags = cloneFlags();
        if (null != fValue) {
            copy.fValue = new File(fValue.getAbsolutePath());   
        } else {
            if (null != fAsString) {
                copy.fAsString = new String(fAsString);                     
            }
        }        
    }
    
}
