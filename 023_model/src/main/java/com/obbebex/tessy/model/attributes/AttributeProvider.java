/*
 * A writable, hierarchical form of the attribute list. A provider has a parent and children, typed
 * setters and per-name flag changes, can add and remove attributes, and reports a time stamp. It
 * can be assigned an attribute set or another provider, deassigned, and persisted.
 */
package com.obbebex.tessy.model.attributes;

import java.io.File;
import java.net.URL;
import java.util.List;

public interface AttributeProvider extends AttributeList
{
    public AttributeProvider getParentProvider();

    public List<AttributeProvider> getProviderChildren();

    public void setValue( String name, Object value );

    public void setString( String name, String value );

    public void setBoolean( String name, Boolean value );

    public void setInteger( String name, Long value );

    public void setReal( String name, Double value );

    public void setFilename( String name, String value );

    public void setFile( String name, File value );

    /**
     * Folder setters are separate from the file setters, in line with FolderAttribute being its
     * own type apart from FileAttribute.
     */
    public void setFoldername( String name, String value );

    public void setFolder( String name, File value );

    public void setURL( String name, URL value );

    public void setFlag( String name, Attribute.Flag flag );

    public void clearFlag( String name, Attribute.Flag flag );

    public long getTimeStamp();

    public Attribute<?> getAttribute( String name );

    public void removeAttribute( String name );

    public void addAttribute( Attribute<?> attribute );

    public void assign( AttributeSet set );

    public void assign( AttributeProvider other );

    public void deassign();

    public AttributeList getAttributeList();

    public void persist();
}
