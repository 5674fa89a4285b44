/*
 * Holds an ordered list of source files. It refuses a second file with exactly the same path by
 * returning null, and throws when a new file's base name matches an existing one, ignoring case
 * and extension. Static helpers merge a provider's compiler defines, includes and command line
 * with one file's own values; SourceFileAdapter calls them. writeSources emits every file inside a
 * "sources" element. updateFile is empty here.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.model.common.api.CompilerDefine;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.CompilerOptions;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.SourceFileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SourceFileProviderAdapter implements SourceFileProvider
{
    /**
     * Stays null until the first add, and keeps insertion order.
     */
    private List<SourceFile> fSourceFiles;
    
    /**
     * Returns null when the argument or its path is null, or when the path is already listed. A
     * clashing base name throws before anything is added.
     */
    public SourceFile addFile(SourceFile sourceFile)
    {
        if( (null == sourceFile) || (sourceFile.getFile() == null) )
        {
            return null;
        }
        else
        {
            if(fSourceFiles == null)
            {
                fSourceFiles = new ArrayList<SourceFile>();
            }
            String path  = sourceFile.getFile();
            if(!contains(path))
            {
                checkDuplicateName(path);
                fSourceFiles.add(sourceFile);
            }
            else
            {
                sourceFile = null;
            }
        }
        return sourceFile;
    }
    
    /**
     * Creates the entry with id 0 and this provider as owner. It returns null for a null or
     * already listed path.
     */
    public SourceFile addFile(String file)
    {
        if(file == null)
        {
            return null;
        }
        SourceFile sourceFile = null;
        if(fSourceFiles == null)
        {
            fSourceFiles = new ArrayList<SourceFile>();
        }
        if(!contains(file))
        {
            checkDuplicateName(file);
            sourceFile = new SourceFileAdapter(this, file, 0);
            fSourceFiles.add(sourceFile);
        }
        return sourceFile;
    }
    
    /**
     * Returns a read-only snapshot, so later adds and removals do not change a list that was
     * already returned.
     */
    public List<SourceFile> getFiles()
    {
        List<SourceFile> list = new ArrayList<SourceFile>();
        if(fSourceFiles != null) 
        {
            list.addAll(fSourceFiles);
        }
        return java.util.Collections.<SourceFile>unmodifiableList(list);
    }
    
    public void removeFile(SourceFile sourceFile)
    {
        if(fSourceFiles != null)
        {
            fSourceFiles.remove(sourceFile);
        }
    }
    
    public void updateFile(SourceFile sourceFile)
    {
    }
    
    /**
     * Matches paths exactly and with case.
     */
    private boolean contains(String path)
    {
        if(fSourceFiles != null)
        {
            for(SourceFile i : fSourceFiles)
            {
                if(i.getFile().equals(path))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the parent list's references, so setInherited marks the parent's own define objects.
     * A define of this file with a new name is appended. One with the same name and a differing
     * value replaces the parent entry, is marked overwritten and moves to the end; for example,
     * parent "DEBUG=1" with own "DEBUG=2" leaves only the own entry. An equal define keeps the
     * parent entry. Every element must be a CompilerDefineAdapter.
     */
    static List<CompilerDefine> getDefinesList(List<CompilerDefine> parentList, CompilerOptions included)
    {
    	List<CompilerDefine> list = new ArrayList<CompilerDefine>();
        if(parentList != null)
        {
        	list.addAll(parentList);
        }
        for(CompilerDefine i : list)
        {
        	((CompilerDefineAdapter)i).setInherited();
        }
        for(String i : included.getDefines())
        {
        	CompilerDefineAdapter my_define = new CompilerDefineAdapter(included, i);
        	CompilerDefineAdapter define = getCompilerDefine(list, my_define);
            if(define == null )
            {
                list.add( my_define );
            }
            else
            {
                if ( !define.equals( my_define ) ) {
                    list.remove( define );
					my_define.setOverwritten();
                    list.add( my_define );
                }
            }
        }
        return list;
    }
    
    /**
     * Returns the first entry with the same name.
     */
    private static CompilerDefineAdapter getCompilerDefine(List<CompilerDefine> list, CompilerDefine define)
    {
        if(list != null && !list.isEmpty())
        {
            for(CompilerDefine i : list)
            {
                if(i.getName().equals(define.getName()))
                {
                	return (CompilerDefineAdapter)i;
                }
            }
        }
        return null;
    }
    
    /**
     * Splits at the first '='; for example, "X=1=2" gives "X". Null gives "".
     */
    static String getDefineName(String define)
    {
    	if(define == null)
    	{
    		return "";
    	}
    	return define.split("=",2)[0];
    }
    
    /**
     * "X=1=2" gives "1=2", and "X" with no '=' gives null. A null argument gives "" instead.
     */
    static String getDefineValue(String define)
    {
    	if(define == null)
    	{
    		return "";
    	}
    	String _define[] =  define.split("=",2);
    	return 2 == _define.length ? _define[1] : null;
    }

    /**
     * Own include paths that are not yet in the list are added. An existing inactive path is
     * reactivated and marked overwritten. Exclude paths then deactivate matching active entries,
     * and exclude paths with no match are ignored. The returned list cannot be modified.
     */
    static List<CompilerInclude> getIncludeList(List<CompilerInclude> parentList, CompilerOptions included)
    {
    	List<CompilerInclude> list = new ArrayList<CompilerInclude>();
        if(parentList != null)
        {
        	list.addAll(parentList);
        }
        for(CompilerInclude i : list)
        {
        	((CompilerIncludeAdapter)i).setInherited();
        }
        for(String i : included.getIncludePathList())
        {
        	CompilerIncludeAdapter include = getCompilerInclude(list, i);
            if(include == null )
            {
            	include = new CompilerIncludeAdapter( included, i );
                list.add( include );
            }
            else
            {
                if( ! include.isActive() )
                {
                    include.setActive( true );
					include.setOverwritten();
                }
            }
        }
        for(String i : included.getExcludePathList())
        {
        	CompilerIncludeAdapter include = getCompilerInclude(list, i);
            if(null != include) 
            {
                if( include.isActive() )
                {
                    include.setActive( false );
					include.setOverwritten();
                }
            }
        }
        return java.util.Collections.<CompilerInclude>unmodifiableList(list);
    }
    
    /**
     * Returns the first entry whose path matches exactly; a null path returns null.
     */
    private static CompilerIncludeAdapter getCompilerInclude(List<CompilerInclude> list, String path)
    {
        if(path == null)
        {
            return null;
        }
        if(list != null && !list.isEmpty())
        {
            for(CompilerInclude i : list)
            {
                if(i.getPath().equals(path))
                {
                	return (CompilerIncludeAdapter)i;
                }
            }
        }
        return null;
    }

    /**
     * With parent "-O2": an own line of null or "" returns "-O2", and "-g" returns "-g". With no
     * parent and no own line, the result is "".
     */
    static String getCompilerOptions(String parentOptions, CompilerOptions included)
    {
        String options = "";
        if(parentOptions != null)
        {
            options = parentOptions;
        }
        if(null != included.getCommandLineOptions())
        {
            String my_options = included.getCommandLineOptions();
            if(!my_options.isEmpty())
                options = my_options ;
        }
        return options;
    }
    
    /**
     * Writes the files in list order; each one must be a SourceFileAdapter.
     */
    void writeSources(XmlWriter writer) throws IOException
    {
        writer.startElement("sources", new String[]{});
        for( SourceFile i : getFiles())
        {
            ((SourceFileAdapter)i).writeSourceFile(writer);
        }
        writer.endElement();
    }

	/**
	 * Compares base names, ignoring case, against every file already listed. For example,
	 * "src/a.c" clashes with "lib/A.h" and throws IllegalArgumentException. The callers create
	 * fSourceFiles before calling this.
	 */
	private void checkDuplicateName( String path )
    {
        if( null == path || path.isEmpty() )
        {
            return;
        }
		String name = getFileName( path );

        for( SourceFile i : this.fSourceFiles )
        {
			if( name.equalsIgnoreCase( getFileName( i.getFile() ) ) )
			{
				throw new IllegalArgumentException( "Duplicate file name: " + path );
            }
        }
    }
    
	/**
	 * Strips only the last extension, so "dir/x.tar.gz" gives "x.tar" and ".c" gives "". A name
	 * with no dot is returned whole.
	 */
	private static String getFileName( String path )
    {
        if( path == null || path.isEmpty() )
		{
            return "";
		}
		File f = new File( path );
		String name = f.getName();
		int index = name.lastIndexOf( '.' );
        if( -1 == index )
        {
            return name;
        }
		return name.substring( 0, index );
    }
}
