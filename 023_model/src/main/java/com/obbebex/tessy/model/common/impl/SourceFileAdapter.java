/*
 * Represents one source file of a provider's list: its path (collapsed through the provider's
 * attributes), an id, a set of flags and its own compiler settings, which are held in a
 * CompilerOptionsAdapter. Every mutator changes the flag set or the options object and then calls
 * updateFile(this) on the provider. The effective defines, includes and command line are built by
 * merging the provider's values (when it is an EnvironmentProvider) with this file's own, through
 * the static helpers of SourceFileProviderAdapter. writeSourceFile writes the file as a "source"
 * element that holds the file-level differences and the effective values with attribute flags.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeList;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.common.api.CompilerDefine;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.CompilerOptions;
import com.obbebex.tessy.model.common.api.EnvironmentProvider;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.SourceFileProvider;
import com.obbebex.tessy.model.helper.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SourceFileAdapter implements SourceFile
{
    /**
     * Owning provider. It is told of every change through updateFile, supplies path collapsing,
     * expansion and attribute lookup when it is an AttributeProvider, and supplies parent compiler
     * settings when it is an EnvironmentProvider.
     */
    private final SourceFileProvider              fSourceFileProvider;
    /**
     * Holds the path after collapse(). The provider's duplicate check and writeSourceFile's "path"
     * attribute both use this stored string.
     */
    private final String                          fFile;
    private long                                  fId;
    /**
     * Stays null until a flag is set or read through the first constructor's path. The read
     * methods treat null as an empty set.
     */
    private Set<Flag>                             fFlags;
    /**
     * The options object receives the provider as its environment only when it is an
     * EnvironmentProviderAdapter; otherwise it receives null.
     */
    private final CompilerOptions                 fCompilerOptionsProxy;
    
    /**
     * Starts with no flags and with null includes, defines and command line.
     */
    SourceFileAdapter(SourceFileProvider source_file_provider, String file, long id)
    {
        fSourceFileProvider = source_file_provider;
        fFile               = collapse(file);
        fId                 = id;
        fCompilerOptionsProxy    = new CompilerOptionsAdapter(fSourceFileProvider instanceof EnvironmentProviderAdapter ? (EnvironmentProviderAdapter)fSourceFileProvider : null,null,null,null);
    }
    
    SourceFileAdapter(SourceFileProvider source_file_provider, String file, long id, Set<Flag> flags, String includes, String defines, String compiler_options)
    {
        fSourceFileProvider     = source_file_provider;
        fFile                   = collapse(file);
        fId                     = id;
        // The flags are copied, so later changes to the caller's set do not reach this file. A
        // null set throws NullPointerException.
        fFlags                  = new HashSet<Flag>(flags);
        fCompilerOptionsProxy   = new CompilerOptionsAdapter(fSourceFileProvider instanceof EnvironmentProviderAdapter ? (EnvironmentProviderAdapter)fSourceFileProvider : null,includes,defines,compiler_options);
    }

    /**
     * Returns any path that contains '$' unchanged, and every path unchanged when the provider is
     * not an AttributeProvider. Any other path is collapsed by the provider with
     * COLLAPSE_FLAGS_RELATIVE. A null path throws at contains().
     */
    private String collapse(String path) 
    {
        if(!path.contains("$") && fSourceFileProvider instanceof AttributeProvider)
        {
            return ((AttributeProvider)fSourceFileProvider).collapse(path,AttributeList.COLLAPSE_FLAGS_RELATIVE);
        }
        else
        {
            return path;
        }
    }
    
    /**
     * Returns 0 when no attribute exists, so a missing attribute never counts as inherited in
     * getAttributes.
     */
    private long getAttributeFlags( Attribute<?> attribute) 
    {
        long flags = 0;
        if(attribute != null)
        {
            flags = Attribute.Flag.toExternalForm(attribute.getFlags());
        }
        return flags;
    }
    
    /**
     * Returns an empty string for a missing attribute, so getAttributes compares the written value
     * against "".
     */
    private String getAttributeValue(Attribute<?> attribute) 
    {
        String value = "";
        if(attribute != null)
        {
            value = attribute.toString();
        }
        return value;
    }
    
    /**
     * Maps the attribute type to the name written in the XML "type" attribute; for example, FOLDER
     * becomes "Directory". A missing attribute falls back to STRING's external form.
     */
    private String getAttributeType(Attribute<?> attribute) 
    {
        String type = Attribute.Type.STRING.toExternalForm(); 
        if(attribute != null)
        {
            switch(attribute.getType())
            {
            case BOOLEAN:
                type = "Boolean";
                break;
            case FILE:
                type = "File";
                break;
            case FOLDER:
                type = "Directory";
                break;
            case INTEGER:
                type = "Number";
                break;
            case STRING:
                type = "String";
                break;
            default:
                type = "String";
                break;
            
            }
        }
        return type;
    }
    
    /**
     * Returns null whenever the provider is not an AttributeProvider, so every property is then
     * written with default type and flags.
     */
    private Attribute<?> getAttribute(String name) 
    {
        Attribute<?> attribute =  null;
        if(fSourceFileProvider instanceof AttributeProvider)
        {
            attribute = ((AttributeProvider)fSourceFileProvider).getAttribute(name);
        }
        return attribute;
    };

    /**
     * Package-private and does not call updateFile, unlike the public mutators.
     */
    void setId(long id)
    {
        fId = id;
    }
    
    public long getId()
    {
        return fId;
    }
    
    public SourceFileProvider getSourceFileProvider()
    {
        return fSourceFileProvider;
    }
    
    public String getFile()
    {
        return fFile;
    }
    
    /**
     * Creates the set on first read. The result is a read-only view, so it shows flags added later
     * through setFlag.
     */
    public Set<Flag> getFlags()
    {
        if(fFlags == null)
        {
            fFlags = new HashSet<SourceFile.Flag>();
        }
        return Collections.<Flag>unmodifiableSet(fFlags);
    }
    
    /**
     * Calls updateFile even when the flag was already present.
     */
    public void setFlag(Flag flag)
    {
        if(fFlags == null)
        {
            fFlags = new HashSet<SourceFile.Flag>();
        }
        fFlags.add(flag);
        fSourceFileProvider.updateFile(this);
    }
    
    /**
     * When no set exists, nothing can be removed, so it returns without notifying the provider.
     */
    public void removeFlag(Flag flag)
    {
        if(fFlags == null)
        {
            return;
        }
        fFlags.remove(flag);
        fSourceFileProvider.updateFile(this);
    }
    
    public boolean hasFlag(Flag flag)
    {
        if(fFlags == null)
        {
            return false;
        }
        return fFlags.contains(flag);
    }
    
    /**
     * Each public mutator from here on forwards to the options object first and calls updateFile
     * only afterwards, so the provider always sees the new state; the getters never notify.
     */
    public void addIncludePath(String path)
    {
        fCompilerOptionsProxy.addIncludePath(path);
        fSourceFileProvider.updateFile(this);
    }
    
    public void addIncludePath(List<String> list)
    {
        fCompilerOptionsProxy.addIncludePath(list);
        fSourceFileProvider.updateFile(this);
    }
    
    public String getCommandLineOptions()
    {
        return fCompilerOptionsProxy.getCommandLineOptions();
    }
    
    public List<String> getDefines()
    {
        return fCompilerOptionsProxy.getDefines();
    }
    
    public List<String> getIncludePathList()
    {
        return fCompilerOptionsProxy.getIncludePathList();
    }
    
    public void removeIncludePath(String path)
    {
        fCompilerOptionsProxy.removeIncludePath(path);
        fSourceFileProvider.updateFile(this);
    }
    
    public void setCommandLineOptions(String commandLineOptions)
    {
        fCompilerOptionsProxy.setCommandLineOptions(commandLineOptions);
        fSourceFileProvider.updateFile(this);
    }
    
    public void setDefines(List<String> defines)
    {
        fCompilerOptionsProxy.setDefines(defines);
        fSourceFileProvider.updateFile(this);
    }
    
    public void setDefines(String defines)
    {
        fCompilerOptionsProxy.setDefines(defines);
        fSourceFileProvider.updateFile(this);
    }
    
    public void setIncludes(List<String> includes)
    {
        fCompilerOptionsProxy.setIncludes(includes);
        fSourceFileProvider.updateFile(this);
    }
    
    public void setIncludes(String includes)
    {
        fCompilerOptionsProxy.setIncludes(includes);
        fSourceFileProvider.updateFile(this);
    }
    
    @Override
    public void addExcludeDefine(String path)
    {
        fCompilerOptionsProxy.addExcludeDefine(path);
        fSourceFileProvider.updateFile(this);
    }
    
    @Override
    public void addExcludePath(String path)
    {
        fCompilerOptionsProxy.addExcludePath(path);
        fSourceFileProvider.updateFile(this);
    }
    
    @Override
    public void removeExcludeDefine(String path)
    {
        fCompilerOptionsProxy.removeExcludeDefine(path);
        fSourceFileProvider.updateFile(this);
    }
    
    @Override
    public void removeExcludePath(String path)
    {
        fCompilerOptionsProxy.removeExcludePath(path);
        fSourceFileProvider.updateFile(this);
    }
    
    @Override
    public List<String> getExcludeDefinesList()
    {
        return fCompilerOptionsProxy.getExcludeDefinesList();
    }
    
    @Override
    public List<String> getExcludePathList()
    {
        return fCompilerOptionsProxy.getExcludePathList();
    }
    
    /**
     * The parent list is null unless the provider is an EnvironmentProvider. The merge marks
     * parent defines as inherited and lets a define of this file replace a parent define of the
     * same name.
     */
    @Override
    public List<CompilerDefine> getCompilerDefines()
    {
    	List<CompilerDefine> parent_list = null;
        if(fSourceFileProvider instanceof EnvironmentProvider)
        {
        	parent_list = ((EnvironmentProvider)fSourceFileProvider).getCompilerDefines();
        }
        return SourceFileProviderAdapter.getDefinesList(parent_list, this);
    }
    
    /**
     * The merge also applies this file's exclude paths, which switch off matching parent includes.
     */
    @Override
    public List<CompilerInclude> getCompilerIncludes()
    {
    	List<CompilerInclude> parent_list = null;
        if(fSourceFileProvider instanceof EnvironmentProvider)
        {
        	parent_list = ((EnvironmentProvider)fSourceFileProvider).getCompilerIncludes();
        }
        return SourceFileProviderAdapter.getIncludeList(parent_list, this);
    }
    
    /**
     * A non-empty command line on this file replaces the parent's line entirely; the two are never
     * joined.
     */
    @Override
    public String getCompilerOptions()
    {
    	String parent_options = null;
        if(fSourceFileProvider instanceof EnvironmentProvider)
        {
        	parent_options = ((EnvironmentProvider)fSourceFileProvider).getCompilerOptions();
        }
        return SourceFileProviderAdapter.getCompilerOptions(parent_options, this);
    }
    
    /**
     * Requires the provider to be an AttributeProvider, because it casts without a check. The
     * stored path is expanded so that the real parent directory and file name can be taken from
     * it; the directory is shortened and then collapsed again.
     */
    void writeSourceFile(XmlWriter writer) throws IOException
    {
        String _file = ((AttributeProvider)fSourceFileProvider).expand(fFile);
        File file = new File(_file);
        String attrs[] = new String[]
            {
                "directory",collapse(FileUtilities.getShortPath(file.getParentFile().getAbsolutePath())),
                "filename",  file.getName(),
                "path",      fFile,
                "hide_functions", hasFlag(SourceFile.Flag.HIDE_FUNCTIONS) ? "1" : "0"
            };
        
        writer.startElement("source", attrs);
        // "compiler_options" carries only what this file changes relative to the provider, from
        // the underscore-prefixed builders below.
        attrs = new String[]
            {
                "includes",_getIncludeList(),
                "defines",_getDefineList(),
                "commandline",_getOptions()
            };
        writer.writeElement("compiler_options", attrs);
        // "properties" holds the effective merged values, one "property" per compiler setting,
        // with flags taken from the provider's attributes of the same name.
        writer.startElement("properties", new String[]{});
        writer.startElement("property", getAttributes("Compiler Commandline",getOptions()));
        writer.endElement();
        writer.startElement("property", getAttributes("Compiler Includes",collapse(getIncludeList())));
        writer.endElement();
        writer.startElement("property", getAttributes("Compiler Defines",getDefineList()));
        writer.endElement();
        // Closes "properties" and then "source", matching the two startElement calls that are
        // still open.
        writer.endElement();
        writer.endElement();
    }
    
    /**
     * Returns name/value pairs for one property element. The comparison ignores case and uses the
     * collapsed attribute value. For example, an inherited attribute holding "-O2" against a value
     * of "-O3" gains the overwritten flag, while "-o2" against "-O2" does not.
     */
    private String[] getAttributes(String name, String value) 
    {
        Attribute<?> pAttr = getAttribute(name);
        String type = getAttributeType(pAttr);
        long   flags= getAttributeFlags(pAttr);
        String pValue = collapse(getAttributeValue(pAttr));
        // a differing value on an attribute with flag 0x8 gets flag 0x40 added
        if(!pValue.equalsIgnoreCase(value) &&  0 != (flags & Attribute.Flag.PROPERTY_FLAG_INHERITED) )
        {
            flags |= Attribute.Flag.PROPERTY_FLAG_OVERWRITTEN;
        }
        String attrs[] = new String[]
            {
               "name",name,
               "type",type,
               "flags",XMLHelper.toHexString(flags),
               "value",value
            };
        return attrs;
    }
    
    /**
     * Formats the effective merged command line through the provider's attributes.
     */
    private String getOptions() 
    {
        return CompilerOptionsAdapter.getOptions(getCompilerOptions(), (AttributeProvider)fSourceFileProvider);
    }
    
    /**
     * Collapses every comma-separated entry of the formatted effective include list one at a time;
     * for example, "a,b" becomes collapse("a") + "," + collapse("b"). A null or empty list is
     * returned as it is.
     */
    private String getIncludeList() 
    {
        String list =  CompilerOptionsAdapter.getIncludeList(getCompilerIncludes(), (AttributeProvider)fSourceFileProvider) ;
        if(list != null && !list.isEmpty() )
        {
            String[] includesList = list.split(",");
            StringBuilder sb = new StringBuilder();
            for(String i : includesList)
            {
                if(sb.length() > 0)
                {
                    sb.append(',');
                }
                sb.append(collapse(i));
            }
            list = sb.toString();
        }
        return list;
    }
    
    private String getDefineList() 
    {
        return CompilerOptionsAdapter.getDefineList(getCompilerDefines(), (AttributeProvider)fSourceFileProvider) ;
    }
    
    /**
     * Returns "" when the effective line equals the parent's line, or when there is no line. For
     * example, with parent "-O2": an empty own line gives effective "-O2", which is equal, so ""
     * is returned; an own line of "-O3" gives "-O3".
     */
    private String _getOptions() 
    {
        String options = "";
        String parent_options = null;
        if(fSourceFileProvider instanceof EnvironmentProvider)
        {
        	parent_options = ((EnvironmentProvider)fSourceFileProvider).getCompilerOptions();
        }
        options = SourceFileProviderAdapter.getCompilerOptions(parent_options, this);
        if( parent_options != null )
        {
            if( null != options && options.equals( parent_options ) )
            {
            	options = null;
            }
        }
        return options == null ? "" : options;
    }
    
    /**
     * Skips parent entries that this file did not change and prefixes deactivated entries with
     * '-'. For example, with parent includes A and B and an exclude of B on this file, the result
     * is "-B" in collapsed form.
     */
    private String _getIncludeList() 
    {
        List<CompilerInclude> includes = getCompilerIncludes();
        StringBuilder list = new StringBuilder();
        for(CompilerInclude i : includes)
        {
            if (i.isInherited() && !i.isOverwritten())
            {
                continue;
            }
            if(list.length() > 0)
            {
                list.append(',');
            }
            if(!i.isActive()) 
            {
                list.append('-');
            }
            list.append(i.collapse());
        }
        return list.toString();
    }
    
    /**
     * Uses the same rules as _getIncludeList, with each define written through toString().
     */
    private String _getDefineList() 
    {
        List<CompilerDefine> defines = getCompilerDefines();
        StringBuilder list = new StringBuilder();
        for(CompilerDefine i : defines)
        {
            if (i.isInherited() && ! i.isOverwritten())
            {
                continue;
            }
            if(list.length() > 0)
            {
                list.append(',');
            }
            if(!i.isActive()) 
            {
                list.append('-');
            }
            list.append(i.toString() );
        }
        return list.toString();
    }

    @Override
    public void addDefines(List<String> defines)
    {
        fCompilerOptionsProxy.addDefines(defines);
        fSourceFileProvider.updateFile(this);
    }

    @Override
    public void removeDefine(String define)
    {
        fCompilerOptionsProxy.removeDefine(define);
        fSourceFileProvider.updateFile(this);
    }
}
