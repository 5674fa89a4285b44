/*
 * Folder-typed attribute, the only kind checked as an existing directory under VALIDATE; clone
 * rebuilds it with the same name and copies its flags and value through the shared helper.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.FolderAttribute;

public class FolderAttributeImpl extends FileOrFolderAttributeImpl implements FolderAttribute {
    
    FolderAttributeImpl(String name) {
        super(name, Attribute.Type.FOLDER);
    }

    @Override
	public FolderAttributeImpl clone() {
        FolderAttributeImpl result = new FolderAttributeImpl(fName);
        super.clone(result);
        return result;
    }
    
}
