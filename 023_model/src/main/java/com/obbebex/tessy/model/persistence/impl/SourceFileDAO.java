/*
 * Persists one source file entry of a source provider: its name, flag bits and command line
 * options, plus include and define lists flattened into text columns. An entry is built either
 * from raw values or from a SourceFile model object and is persisted at once; updateSource later
 * refreshes it from a model object. The provider assigns the index that orders entries. The plain
 * setters change fields only and don't merge, whereas updateSource merges.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.persistence.api.ISourceFileDAO;
import com.obbebex.tessy.model.persistence.api.ISoureFileProviderDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table( name = "SOURCE" )
public class SourceFileDAO implements Serializable, ISourceFileDAO
{

    /**
     * Generated key; SourceFileProviderDAO keys its lookup map by this value.
     */
    @Id
    @GeneratedValue( strategy = GenerationType.AUTO )
    @Column( name = "SOURCE_ID" )
    private long                     fSourceId;

    /**
     * Owning side of the provider's fSources relation.
     */
    @ManyToOne
    @JoinColumn( name = "SOURCE_PROVIDER" )
    private SourceFileProviderDAO fSourceProvider;

    /**
     * Position assigned by SourceFileProviderDAO from its counter and used to sort its sources.
     */
    @Column( name = "INDEX" )
    private int                      fIndex;

    @Column( name = "NAME" )
    private String                   fName;

    /**
     * Flags in the form produced by SourceFile.Flag.toExternalForm.
     */
    @Column( name = "FLAGS" )
    private long                     fFlags;

    @Lob
    @Column( name = "INCLUDES", columnDefinition = "CLOB" )
    private String                   fIncludes;

    @Lob
    @Column( name = "DEFINES", columnDefinition = "CLOB" )
    private String                   fDefines;

    @Lob
    @Column( name = "OPTIONS", columnDefinition = "CLOB" )
    private String                   fOptions;

    SourceFileDAO()
    {
    }

    /**
     * Stores the given strings unchanged, so the caller supplies includes and defines already in
     * column form.
     */
    SourceFileDAO( final ISoureFileProviderDAO provider, final String name, final long flags, final String includes, final String defines, final String options )
    {
        fSourceProvider = (SourceFileProviderDAO)provider;
        fName = name;
        fFlags = flags;
        fIncludes = includes;
        fDefines = defines;
        fOptions = options;
        PersistenceHelper.getInstance().persist( this );
    }

    SourceFileDAO( final ISoureFileProviderDAO provider, final SourceFile source )
    {
        fSourceProvider = (SourceFileProviderDAO)provider;
        fName = source.getFile();
        fFlags = SourceFile.Flag.toExternalForm( source.getFlags() );
        fOptions = source.getCommandLineOptions();
        // Include and exclude paths go into one string through ListUtilities.ListsToString with
        // "-" as the last argument, and defines are combined with their exclude list the same way.
        // updateSource repeats these conversions, so the two places must change together.
        fIncludes = ListUtilities.ListsToString( source.getIncludePathList(), null, source.getExcludePathList(), "-" );
        fDefines = ListUtilities.ListsToString( source.getDefines(), null, source.getExcludeDefinesList(), "-" );
        PersistenceHelper.getInstance().persist( this );
    }

    @Override
    public long getId()
    {
        return fSourceId;
    }

    @Override
    public String getName()
    {
        return fName;
    }

    @Override
    public void setName( final String name )
    {
        fName = name;
    }

    @Override
    public long getFlags()
    {
        return fFlags;
    }

    @Override
    public void setFlags( final long flags )
    {
        fFlags = flags;
    }

    @Override
    public String getIncludes()
    {
        return fIncludes;
    }

    @Override
    public void setIncludes( final String includes )
    {
        fIncludes = includes;
    }

    @Override
    public String getDefines()
    {
        return fDefines;
    }

    @Override
    public void setDefines( final String defines )
    {
        fDefines = defines;
    }

    @Override
    public String getOptions()
    {
        return fOptions;
    }

    @Override
    public void setOptions( final String options )
    {
        fOptions = options;
    }

    /**
     * Package-private, so only code in this package, such as the provider, reads or sets the
     * index.
     */
    int getIndex()
    {
        return fIndex;
    }

    void setIndex( final int index )
    {
        fIndex = index;
    }

    /**
     * Refreshes everything except the name and index from the model object, then merges right
     * away.
     */
    void updateSource( final SourceFile source )
    {
        fFlags = SourceFile.Flag.toExternalForm( source.getFlags() );
        fOptions = source.getCommandLineOptions();
        fIncludes = ListUtilities.ListsToString( source.getIncludePathList(), null, source.getExcludePathList(), "-" );
        fDefines = ListUtilities.ListsToString( source.getDefines(), null, source.getExcludeDefinesList(), "-" );
        PersistenceHelper.getInstance().merge( this );
    }

}
