/*
 * Presents an AttributeSet as an Environment. The name, compiler defines, include paths and
 * command line are read from attributes with fixed names. A timestamp is set at construction and
 * renewed by merge, so callers can compare timestamps to notice a merge. Path expansion and
 * collapsing go through an AttributeList that is built lazily from the same set. Equality between
 * two instances compares their wrapped sets.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.attributes.AttributeList;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.attributes.AttributeSet;
import com.obbebex.tessy.model.common.api.CompilerDefine;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.Environment;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class EnvironmentAdapter implements Environment, AttributeProvider
{
    /**
     * This is the wrapped set; the name, attribute, contains and merge calls all read or change it
     * directly.
     */
    private final AttributeSet fAttributeSetProxy;
    /**
     * Created on the first getAttributeList call and reused after that.
     */
    private AttributeList fAttributeListProxy;
    /**
     * nanoTime values are not wall-clock times; they only mean something compared with other
     * nanoTime readings in the same JVM, for example to see whether a merge happened since an
     * earlier read.
     */
    private long fTimeStamp;

    public EnvironmentAdapter( AttributeSet attribute_set )
    {
        this.fAttributeSetProxy = attribute_set;
        fTimeStamp = System.nanoTime();
    }

    @Override
    public long getTimeStamp()
    {
        return fTimeStamp;
    }

    @Override
    public boolean isValid()
    {
        // Every instance reports itself as valid.
        return true;
    }

    @Override
    public String getEnvironmentName()
    {
        return fAttributeSetProxy.getName();
    }

    @Override
    public Set< Attribute< ? > > getAttributeSet()
    {
        return fAttributeSetProxy.getAttributeSet();
    }

    @Override
    public String getName()
    {
        // The plain name is the same as the environment name, the name of the wrapped set.
        return getEnvironmentName();
    }

    @Override
    public void addExcludeDefine( String define ) {}
    @Override
    public void addExcludePath( String file ) {}
    @Override
    public void addIncludePath( String file ) {}
    @Override
    public void addIncludePath( List< String > files ) {}
    @Override
    public String getCommandLineOptions() { return null; }
    @Override
    public List< String > getDefines() { return null; }
    @Override
    public List< CompilerDefine > getCompilerDefines()
    {
        final List< CompilerDefine > result = new ArrayList< CompilerDefine >();
        // Only the first attribute named "Compiler Defines" is used; its toString() value is split
        // into defines. For example, "A, B;C" gives A, B and C, each wrapped with this environment
        // as owner. If there is no such attribute, the list is empty.
        for( Attribute< ? > i : getAttributeSet() )
        {
            if( !"Compiler Defines".equals( i.getName() ) )
                continue;

            final String defines = i.toString();
            if( defines == null || defines.isEmpty() )
                break;

            // Commas and semicolons both separate defines. Pieces are trimmed and empty
            // pieces are dropped, so "A;;B" gives two defines.
            for( String define : defines.split( "[,;]" ) )
            {
                final String value = define.trim();
                if( value.isEmpty() )
                    continue;

                result.add( new CompilerDefineAdapter( this, value ) );
            }
            // This break stops the loop after the first matching attribute, even if another
            // attribute has the same name.
            break;
        }
        return result;
    }
    @Override
    public List< String > getExcludeDefinesList() { return null; }
    @Override
    public List< String > getExcludePathList() { return null; }
    @Override
    public List< String > getIncludePathList() { return null; }
    @Override
    public List< CompilerInclude > getCompilerIncludes()
    {
        final List< CompilerInclude > result = new ArrayList< CompilerInclude >();
        // This works like getCompilerDefines, but reads the attribute named "Compiler Includes"
        // and wraps each path in a CompilerIncludeAdapter.
        for( Attribute< ? > i : getAttributeSet() )
        {
            if( !"Compiler Includes".equals( i.getName() ) )
                continue;

            final String includes = i.toString();
            if( includes == null || includes.isEmpty() )
                break;

            for( String include : includes.split( "[,;]" ) )
            {
                // Like defines, include paths are trimmed and blank entries are skipped: " a ;
                // ;b" gives "a" and "b".
                final String value = include.trim();
                if( value.isEmpty() )
                    continue;

                result.add( new CompilerIncludeAdapter( this, value ) );
            }
            break;
        }
        return result;
    }
    @Override
    public String getCompilerOptions()
    {
        // Returns "" when no "Compiler Commandline" attribute exists. Otherwise it returns that
        // attribute's toString() unchanged, without splitting it.
        String result = "";
        for( Attribute< ? > i : getAttributeSet() )
        {
            if( "Compiler Commandline".equals( i.getName() ) )
            {
                result = i.toString();
                break;
            }
        }
        return result;
    }
    @Override
    public void removeExcludeDefine( String define ) {}
    @Override
    public void removeExcludePath( String file ) {}
    @Override
    public void removeIncludePath( String file ) {}
    @Override
    public void setCommandLineOptions( String options ) {}
    @Override
    public void setDefines( List< String > defines ) {}
    @Override
    public void setDefines( String defines ) {}
    @Override
    public void setIncludes( String namlist ) {}
    @Override
    public void setIncludes( List< String > namelist ) {}
    @Override
    public void addDefines( List< String > defines ) {}
    @Override
    public void removeDefine( String define ) {}
    @Override
    public boolean equals( Object other )
    {
        // Two EnvironmentAdapters are equal when their wrapped sets are equal. Any other object
        // falls back to Object.equals, which is identity.
        if( other instanceof EnvironmentAdapter )
        {
            return this.fAttributeSetProxy.equals( ( ( EnvironmentAdapter )other ).fAttributeSetProxy );
        }

        return super.equals( other );
    }

    @Override
    public void merge( AttributeSet other )
    {
        // The other set is merged into the wrapped set in place. The timestamp is then renewed so
        // that callers holding the old value can tell the environment changed.
        fAttributeSetProxy.merge( other );
        fTimeStamp = System.nanoTime();
    }

    @Override
    public boolean contains( String key )
    {
        // Key lookup goes to the wrapped set; this is separate from the List-style
        // contains(Object) further down.
        return fAttributeSetProxy.contains( key );
    }

    @Override
    public Attribute< ? > getAttribute( String name ) {
        return fAttributeSetProxy.getAttribute( name );
    }

    @Override
    public Object getValue( String key ) {
        return null;
    }

    @Override
    public Object getValue( String key, Object default_value ) {
        return null;
    }

    @Override
    public String getString( String key ) {
        return null;
    }

    @Override
    public String getString( String key, String default_value ) {
        return null;
    }

    @Override
    public Boolean getBoolean( String key ) {
        return null;
    }

    @Override
    public Boolean getBoolean( String key, Boolean default_value ) {
        return null;
    }

    @Override
    public Long getInteger( String key ) {
        return null;
    }

    @Override
    public Long getInteger( String key, Long default_value ) {
        return null;
    }

    @Override
    public Double getReal( String key ) {
        return null;
    }

    @Override
    public Double getReal( String key, Double default_value ) {
        return null;
    }

    @Override
    public String getFilename( String key ) {
        return null;
    }

    @Override
    public String getFilename( String key, String default_value ) {
        return null;
    }

    @Override
    public File getFile( String key ) {
        return null;
    }

    @Override
    public File getFile( String key, File default_value ) {
        return null;
    }

    @Override
    public URL getURL( String key ) {
        return null;
    }

    @Override
    public URL getURL( String key, URL default_value ) {
        return null;
    }

    @Override
    public String expand( String filename )
    {
        // Builds the attribute list on first use and lets it expand the file name.
        return getAttributeList().expand( filename );
    }

    @Override
    public String expand( String path, String... filenames ) {
        return null;
    }

    @Override
    public String collapse( String filename )
    {
        // Collapsing uses the same lazily built attribute list as expand.
        return getAttributeList().collapse( filename );
    }

    @Override
    public String collapse( String path, int intflags ) {
        return null;
    }

    @Override
    public String collapse( String path, String... filename ) {
        return null;
    }

    @Override
    public boolean add( Attribute< ? > e ) {
        return false;
    }

    @Override
    public void add( int index, Attribute< ? > element ) {
    }

    @Override
    public boolean addAll( Collection< ? extends Attribute< ? > > c ) {
        return false;
    }

    @Override
    public boolean addAll( int index, Collection< ? extends Attribute< ? > > c ) {
        return false;
    }

    @Override
    public void clear() {
    }

    @Override
    public boolean contains( Object o ) {
        return false;
    }

    @Override
    public boolean containsAll( Collection< ? > c ) {
        return false;
    }

    @Override
    public Attribute< ? > get( int index ) {
        return null;
    }

    @Override
    public int indexOf( Object o ) {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public Iterator< Attribute< ? >> iterator() {
        return null;
    }

    @Override
    public int lastIndexOf( Object o ) {
        return 0;
    }

    @Override
    public ListIterator< Attribute< ? >> listIterator() {
        return null;
    }

    @Override
    public ListIterator< Attribute< ? >> listIterator( int index ) {
        return null;
    }

    @Override
    public boolean remove( Object o ) {
        return false;
    }

    @Override
    public Attribute< ? > remove( int index ) {
        return null;
    }

    @Override
    public boolean removeAll( Collection< ? > c ) {
        return false;
    }

    @Override
    public boolean retainAll( Collection< ? > c ) {
        return false;
    }

    @Override
    public Attribute< ? > set( int index, Attribute< ? > element ) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public List< Attribute< ? >> subList( int fromIndex, int toIndex ) {
        return null;
    }

    @Override
    public Object[] toArray() {
        return null;
    }

    @Override
    public < T > T[] toArray( T[] a ) {
        return null;
    }

    @Override
    public AttributeProvider getParentProvider() {
        return null;
    }

    @Override
    public List< AttributeProvider > getProviderChildren() {
        return null;
    }

    @Override
    public void setValue( String key, Object value ) {
    }

    @Override
    public void setString( String key, String value ) {
    }

    @Override
    public void setBoolean( String key, Boolean value ) {
    }

    @Override
    public void setInteger( String key, Long value ) {
    }

    @Override
    public void setReal( String key, Double value ) {
    }

    @Override
    public void setFilename( String key, String value ) {
    }

    @Override
    public void setFile( String key, File file ) {
    }

    @Override
    public void setFoldername( String key, String value ) {
    }

    @Override
    public void setFolder( String key, File file ) {
    }

    @Override
    public void setURL( String key, URL value ) {
    }

    @Override
    public void setFlag( String key, Attribute.Flag flag ) {
    }

    @Override
    public void clearFlag( String key, Attribute.Flag flag ) {
    }

    @Override
    public void removeAttribute( String name ) {
    }

    @Override
    public void addAttribute( Attribute< ? > attribute ) {
    }

    @Override
    public void assign( AttributeSet attribute_set ) {
    }

    @Override
    public void assign( AttributeProvider attribute_provider ) {
    }

    @Override
    public void deassign() {
    }

    @Override
    public AttributeList getAttributeList()
    {
        // The list is built once from the wrapped set. Later merges change the set, but the list
        // is not rebuilt.
        if( fAttributeListProxy == null )
        {
            fAttributeListProxy = AttributeFactory.createAttributeList( fAttributeSetProxy );
        }
        return fAttributeListProxy;
    }

    @Override
    public void persist() {
    }

}
