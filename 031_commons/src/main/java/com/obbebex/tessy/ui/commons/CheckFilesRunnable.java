/*
 * Compiles each source file of a collection once as a check, reporting progress through the
 * monitor and results through trace output. The constructor reads the compiler settings from the
 * module that provides the first file, and those settings are used for every file. run then builds
 * the include and define lists for each file, turns them into compiler options, fills the module's
 * compile call with input, output and options, and executes it. Cancellation is checked before
 * each file and after the loop and surfaces as InterruptedException; compile failures are only
 * traced and do not stop the loop.
 */
package com.obbebex.tessy.ui.commons;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.CompilerDefine;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.SourceFile;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class CheckFilesRunnable implements IRunnableWithProgress
{
    /**
     * The first file's provider, cast to Module; its settings, environment and working folder
     * apply to every file.
     */
    private final Module       fModule;
    private final List<SourceFile> fSourceFiles;
    /**
     * Set to -1, and the strings to null, when there are no files; run returns early in that case,
     * so they are not read.
     */
    private final long         fCompilerId;
    private final String       fCompileCall;
    private final String       fObjectExtension;
    private final String       fIncludePattern;
    
    public CheckFilesRunnable( Collection<? extends SourceFile> files )
    {
        // A copy, so later changes to the caller's collection do not affect the run.
        fSourceFiles = new ArrayList<SourceFile>( files );
        if( fSourceFiles.isEmpty() )
        {
            fModule           = null;
            fCompilerId       = -1;
            fCompileCall      = null;
            fObjectExtension  = null;
            fIncludePattern   = null;
        }
        else
        {
            fModule           = (Module)fSourceFiles.get(0).getSourceFileProvider();
            fCompilerId       = fModule.getInteger("Compiler Id");
            fCompileCall      = fModule.getString("Compiler Call");
            fObjectExtension  = fModule.getString("ObjFile Extension");
            fIncludePattern   = fModule.getString("Include Path Pattern", "");
        }
    }
    
    public void run( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException
    {
        // With no files only a trace is written; the monitor is never started.
        if (fSourceFiles.isEmpty()) { FileUtilities.trace("No source files available.\n"); return; }

        monitor.beginTask("Checking source file(s)", fSourceFiles.size());
        for( SourceFile source : fSourceFiles )
        {
            if( monitor.isCanceled() ) throw new InterruptedException("Check Source Files(s) operation cancelled");

            // The path is expanded through the module first; the result provides the absolute
            // path, the parent folder and the name.
            File file = new File(fModule.expand(source.getFile()));
            StringBuilder defines = new StringBuilder();
            StringBuilder includes = new StringBuilder();
            String command_line = source.getCompilerOptions();
            
            // Active includes are joined with commas, each converted by getReverseShortPath, e.g.
            // active includes A and B give "a,b" before the source's own folder is added.
            for (CompilerInclude include : source.getCompilerIncludes())
            {
                if( !include.isActive() ) continue;
                if( includes.length() > 0 ) includes.append(',');
                String expanded = include.expand();
                // If the include's own expansion still contains '$', the module expands the raw
                // path instead; if '$' remains after that, the path is traced and skipped.
                if( -1 != expanded.indexOf( '$' ) )
                {
                    expanded = fModule.expand( include.getPath() );
                }
                if( -1 != expanded.indexOf( '$' ) )
                {
                    FileUtilities.trace("Failed to expand include path `%s`; path skipped\n", include.getPath());
                    continue;
                }
                includes.append( FileUtilities.getReverseShortPath( expanded ) );
            }
            if( includes.length() > 0 )
            {
                includes.append(',');
            }
            // The source file's own folder is always the last include.
            includes.append( FileUtilities.getReverseShortPath(file.getParent()) );
            // Active defines are joined with commas in list order.
            for (CompilerDefine define : source.getCompilerDefines())
            {
                if( !define.isActive() ) continue;
                if( defines.length() > 0 ) defines.append(',');
                defines.append(define.getDefine());
            }
            String options = FileUtilities.expandCompilerOtions(fCompilerId, fIncludePattern, 0, command_line, defines.toString(), includes.toString());
            String input   = String.format("\"%s\"", file.getAbsolutePath());
            // Object file goes to the module working folder, e.g. main.c with extension .o becomes
            // "<work>/main.c.o".
            String output  = String.format("\"%s/%s%s\"", fModule.getWorkingFolder(), file.getName(), fObjectExtension);
            // Placeholder names and values are passed as alternating pairs: INPUT, OUTPUT and
            // USEROPTIONS.
            String command = fModule.expand( fCompileCall, new String[] { "INPUT", input, "OUTPUT", output, "USEROPTIONS", options } );

            // The '+' is tested on the configured call, but the first character is dropped from
            // the expanded command, e.g. "+cc ..." becomes "[env@<ini path>]cc ...".
            if ('+' == fCompileCall.charAt(0))
            {   // a leading '+' is replaced by the environment and its configuration file
                String environment = String.format("[%s@%s]", fModule.getEnvironment().getName(), fModule.getProject().getConfigurationIniFile().getAbsolutePath());
                command = environment + command.substring(1);
            }
            monitor.subTask(String.format("Compiling %s", file.getName()));
            // A non-zero exit code counts as a compile error; in either case the loop goes on to
            // the next file.
            if( 0 != FileUtilities.execute( command ) )
            {
                FileUtilities.trace("%s compiled with errors\n", source.getFile());
            }
            else
            {
                FileUtilities.trace("%s compiled OK\n", source.getFile());
            }
            // One unit per file, matching the total given to beginTask.
            monitor.worked(1);
        }
        monitor.done();
        // Also reports a cancel that arrived while the last file was compiling.
        if( monitor.isCanceled() ) throw new InterruptedException("Check Source Files(s) operation cancelled");
    }
}
