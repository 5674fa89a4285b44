/*
 * File-typed attribute; clone makes a new instance with the same name, then copies its flags and
 * value through the shared helper.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.FileAttribute;

public class FileAttributeImpl extends FileOrFolderAttributeImpl implements FileAttribute {
    
    FileAttributeImpl(String name) {
        super(name, Attribute.Type.FILE);
    }

    @Override
	public FileAttributeImpl clone() {
        FileAttributeImpl result = new FileAttributeImpl(fName);
        super.clone(result);
        return result;
    }
    
}
