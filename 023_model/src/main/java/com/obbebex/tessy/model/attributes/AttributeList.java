/*
 * A list of attributes that adds lookup by name, returning a value as a plain object or as a
 * string, boolean, integer (Long), real (Double), file name, File or URL. Each getter has an
 * overload that takes a default value. expand and collapse transform a string value, and collapse
 * also accepts a flag word or extra names.
 */
package com.obbebex.tessy.model.attributes;

import java.io.File;
import java.net.URL;
import java.util.List;

public interface AttributeList extends List<Attribute<?>>
{
    public Object getValue( String name );

    public Object getValue( String name, Object def );

    public String getString( String name );

    public String getString( String name, String def );

    public Boolean getBoolean( String name );

    public Boolean getBoolean( String name, Boolean def );

    public Long getInteger( String name );

    public Long getInteger( String name, Long def );

    public Double getReal( String name );

    public Double getReal( String name, Double def );

    public String getFilename( String name );

    public String getFilename( String name, String def );

    public File getFile( String name );

    public File getFile( String name, File def );

    public URL getURL( String name );

    public URL getURL( String name, URL def );

    public String expand( String value );

    public String expand( String value, String... additional_names );

    /**
     * Bit for the flags argument of collapse(String, int).
     */
    public static final int COLLAPSE_FLAGS_RELATIVE = 1;
    public String collapse( String value );
    public String collapse( String value, int flags );
    public String collapse( String value, String... additional_names );
}
