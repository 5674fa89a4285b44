package com.obbebex.tessy.services.module;

import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.library.kernel32.Kernel32;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.FileAttribute;
import com.obbebex.tessy.model.common.api.CompilerDefine;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.SourceFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ModuleAnalyzer
{
    private Module fModule;
    private File fIDBBuild;
    
    private FileOutputStream fModuleControlFile;
    private FileOutputStream fTargetControlFile;
    private FileOutputStream fDependenciesFile;
    
    public ModuleAnalyzer(Module module)
    {
        fModule = module;

        fIDBBuild = new File(module.getWorkingFolder(), ".idbbuild");
        
        fModule.save();
    }
    
    public boolean check()
    {        
        if (fModule.getSourceFiles().isEmpty())
        {
            return false;
        }

        // Only without pending state changes let idbmake verify the module by CRC
        Set<ModuleState> state = fModule.getModuleState();
        if (state.contains(ModuleState.FILES_CHANGED) ||
            state.contains(ModuleState.ANALYZE_FAILED) ||
            state.contains(ModuleState.ENVIRONMENT_CHANGED) ||
            state.contains(ModuleState.FORCE_MAKE))
        {
            return false;
        }

        String command = "idbmake.exe --crc ";

        String root_folder = fModule.getProject().getWorkingFolder().getParentFile().getAbsolutePath();
        long project_id = fModule.getProject().getId();
        long module_id = fModule.getId();
        
        command += String.format("\"%s\" %d %d", 
                root_folder, 
                project_id, 
                module_id);
        
        int t = FileUtilities.execute(command);
        if (t == 0)
            return true;
        else            
            return false;
    }
    
    public boolean analyze(IProgressMonitor monitor, 
            boolean    force_reuse,
            boolean    force_make,
            boolean with_reset)
    {
        String command = "idbmake.exe ";

        List<SourceFile> sources = fModule.getSourceFiles();
        if (fModule.getSourceFiles().isEmpty())
        {
            throw new RuntimeException("Can't analyze a module without sources");
        }
        
        List<String> invalid_files = new ArrayList<String>();
        
        for (SourceFile source : sources)
        {
            File file = new File(fModule.expand(source.getFile()));
            if (!file.isFile())
            {
                invalid_files.add(file.getAbsolutePath());
            }
        }
        
        if (!invalid_files.isEmpty())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("The following file(s) doesn't exist:\n");
            
            for (String file_name : invalid_files)
            {
                sb.append(file_name);
                sb.append('\n');
            }
            
            FileUtilities.trace("Failed to analyze module: " + sb.toString());
            throw new RuntimeException(sb.toString());
        }
        
        new File(fModule.getDatabaseFolder(), ".database").mkdirs();
        
        if (with_reset || fModule.getModuleState().isEmpty())
        {
            File[] files = fModule.getWorkingFolder().listFiles();
            for (File file : files)
            {
                if (!"..".equals(file.getName()) && !".".equals(file.getName()))
                {
                    FileUtilities.delete( file );
                }
            }
        }

        Set<ModuleState> state = fModule.getModuleState();
        
        force_make = force_make || state.contains(ModuleState.ENVIRONMENT_CHANGED);
        force_make = force_make || state.contains(ModuleState.FILES_CHANGED);
        force_make = force_make || state.contains(ModuleState.ANALYZE_FAILED);
        force_make = force_make || state.contains(ModuleState.FORCE_MAKE);
        
        if (!createMakefiles(force_make))
        {
            return false;
        }
        
        if (fModule.getBoolean("Enable C99", Boolean.FALSE))
        {
            command += "--iso99 ";
        }

        if (force_reuse)
        {
            command += "--force-reuse ";
        }
        
        if (force_make) 
        {
            command += "--force-make ";
        }
        
        if (with_reset)
        {
            command += "--with-reset ";
        }

        if (fModule.getAttribute("IDBMake Makefile") != null)
        {
            command += String.format("--makefile \"%s\" ", fModule.expand("IDBMake Makefile"));
        }

        String root_folder = fModule.getProject().getProjectConfiguration().getDatabaseLocation();
        long project_id = fModule.getProject().getId();
        long module_id = fModule.getId();
        
        command += String.format("\"%s\" %d %d", 
                root_folder, 
                project_id, 
                module_id);
        
        return execute(command, monitor);
    }
    
    private static boolean execute(String command, IProgressMonitor monitor)
    {        
        if (monitor == null)
        {
            monitor = new NullProgressMonitor();
        }
        
        int pid = FileUtilities.detached(command)
                ;
        int hProcess = 0;
    
        if (pid != 0)
            hProcess = Kernel32.getProcessHandle(pid);
        
        if ((pid == 0) || (hProcess == 0))
        {
            return false;
        }
                
        int t;
        do {
            
            t = FileUtilities.wait(hProcess, 100)
                    ;
            
            if (t != 0)
            {
                // process has finished
                if (FileUtilities.getProcessExitCode(hProcess) == 0)
                    return true;
                else
                    return false;
            }
            
            if (monitor.isCanceled())
            {
                FileUtilities.terminateAll();
                
                return false;
            }
        } while (true);        
    }
    
    private boolean createMakefiles(boolean force)
    {
        new File(fModule.getWorkingFolder(), ".database\\.idb").mkdirs();
        new File(fModule.getWorkingFolder(), ".database\\.tdb").mkdirs();
        new File(fModule.getWorkingFolder(), ".database\\DERBY").mkdirs();

        if (!fIDBBuild.exists())
        {
            fIDBBuild.mkdirs();
        }
        else
        if (force)
        {
            removeMakefiles();
        } else
        {
            return true;
        }
        
        try {
            fModuleControlFile = new FileOutputStream( new File(fIDBBuild, "modcontrol.makefile") );
            fTargetControlFile = new FileOutputStream( new File(fIDBBuild, "target_modcontrol.makefile") );
            fDependenciesFile  = new FileOutputStream( new File(fIDBBuild, "srcdeps.makefile") );
        
            createTargetModuleControlFile(fModuleControlFile, fTargetControlFile, fDependenciesFile);        
        
        } catch (Exception e)
        {
            throw new RuntimeException(e.getMessage());
        } finally
        {
            try {
                if (fModuleControlFile != null)
                    fModuleControlFile.close();            
                if (fTargetControlFile != null)
                    fTargetControlFile.close();
                if (fDependenciesFile != null)
                    fDependenciesFile.close();
            } catch (Throwable t)
            {}
        }
        
        return true;
    }

    /**
     * Tells whether target CPPFLAGS and includes are added.
     * This is the case if the compiler id is not 1 (GNU) and the makefile is IDB.MAK.
     * @return true if target CPPFLAGS and includes are added
     */
    private boolean add_tgt_cppflags()
    {
        long compiler_id = fModule.getInteger("Compiler Id", 1L);
        
        String idb_makefile = fModule.getString("IDBMake Makefile");
        if (idb_makefile == null || idb_makefile.isEmpty())
            idb_makefile = "IDB.MAK";
        else
        {
            idb_makefile = new File(fModule.expand(idb_makefile)).getName().toUpperCase();
        }
        
        return ( 
                (fModule.getInteger("Compiler Id") != Environment.COMPILER_ID_GCC) && 
                 (   idb_makefile.equals("IDB.MAK")
                  )
               );
    }
    
    private void createTargetModuleControlFile(
            FileOutputStream modcontrol_out, 
            FileOutputStream tgtcontrol_out, 
            FileOutputStream dependencies_out) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        
        String preprocess_call = fModule.getString("Preprocessor Call");        
        boolean idb_preprocess = fModule.getBoolean("IDBMake Preprocessing", true);
        String scanner_call = fModule.getString("Scanner Call");
        int compiler_id = (int)fModule.getInteger("Compiler Id", 1L).longValue();
        String compiler_name = "target-compiler";
        String compiler_call = null;
        String compiler_arguments = null;
        
        String idb_makefile = fModule.getString("IDBMake Makefile");
        if (idb_makefile == null || idb_makefile.isEmpty())
            idb_makefile = "IDB.MAK";
        else
        {
            idb_makefile = new File(fModule.expand(idb_makefile)).getName().toUpperCase();
        }
        
        // Target compiler is the last word in Scanner Call argument
        if (scanner_call != null && !scanner_call.isEmpty())
        {
            String[] parts = scanner_call.split(" ");
            compiler_name = parts[ parts.length - 1 ];
        }        
        
        if (idb_preprocess)
        {
            if (preprocess_call == null)
            {
                throw new RuntimeException(String.format("No value found for attribute `%s`", "Preprocessor Call"));
            }
            
            int exe_index = preprocess_call.toLowerCase().indexOf(".exe ");
            if (-1 != exe_index)
            {
                compiler_call = preprocess_call.substring(0, exe_index + 4).trim();
                compiler_arguments = preprocess_call.substring(exe_index + 4).trim();
            } else
            {
                String[] parts = preprocess_call.split(" ", 2);
                
                compiler_call = parts[0].trim();
                compiler_arguments = (parts.length > 1 ? parts[1] : "").trim();
            }
            
            if (compiler_call == null)
            {
                throw new RuntimeException(String.format("Can't extract compiler path from `%s` attribute value `%s`", 
                        "Preprocessor Call",
                        preprocess_call));
            }
    
            if ("gcc.exe".equalsIgnoreCase(compiler_call))
            {
                compiler_id = 1; // GNU
            } else
            if ("cpp-3.4.4-mingw.exe".equalsIgnoreCase(compiler_call))
            {
                compiler_id = 1; // GNU
            }

            // modify Arguments parameters,
            StringBuilder defines = new StringBuilder();
            StringBuilder includes = new StringBuilder();
            String command_line = fModule.getCommandLineOptions();
            String include;

            for (CompilerInclude compiler_include : fModule.getCompilerIncludes())
            {
                if (!compiler_include.isActive())
                    continue;
                if (includes.length() > 0)
                    includes.append(','); 
                
                include = compiler_include.expand();
                
                if (-1 != include.indexOf('$'))
                    include = fModule.expand(compiler_include.getPath());
                if (-1 != include.indexOf('$'))
                {
                    FileUtilities.trace("Failed to expand include path `%s`; path skipped\n", compiler_include.getPath());
                } else
                
                includes.append( FileUtilities.getReverseShortPath(include) );
            }
            
            for (CompilerDefine define : fModule.getCompilerDefines())
            {
                if (!define.isActive())
                    continue;
                if (defines.length() > 0)
                    defines.append(',');
                defines.append(define.getDefine());
            }

            String options =  FileUtilities.expandCompilerOtions(
                    compiler_id, 
                    fModule.getString("Include Path Pattern", ""), 
                    0, 
                    command_line, 
                    defines.toString(), 
                    includes.toString());
            
            compiler_call = FileUtilities.getReverseShortPath( fModule.expand(compiler_call) );
            if (-1 != compiler_call.indexOf('$'))
            {
                throw new RuntimeException(String.format("Failed to expand compiler path `%s`", compiler_call));
            }
            
            compiler_arguments = fModule.expand(
                    compiler_arguments,
                    new String[] {
                        "USEROPTIONS", options,
                        "INPUT", "",
                        "OUTPUT", ""
                    });
            
            if (-1 != compiler_arguments.indexOf('$'))
            {
                throw new RuntimeException(String.format("Failed to expand compiler arguments `%s`", compiler_arguments));
            }
        }

        sb.append("#\n# This file was generated by Tessy, do not edit!\n#\n");
        sb.append(String.format("Tgt_compiler := %s\n", compiler_name));
        
        //
        // Parse defines, options and includes from the expanded compiler arguments
        //
        String expanded_arguments = fModule.expand(compiler_arguments);
        String tgt_cppflags = FileUtilities.parseCompilerDefines(compiler_id, expanded_arguments);
        String tgt_options  = FileUtilities.parseCompilerCommandLine(compiler_id, expanded_arguments);

        String tgt_includes = "";
        
        for (Object include : ListUtilities.ListFromString(
                FileUtilities.parseCompilerIncludes(compiler_id, expanded_arguments), ","))
        {
            if (!tgt_includes.isEmpty())
            {
                tgt_includes += " ";
            }
            tgt_includes += FileUtilities.getReverseShortPath((String) include);
        }
        
        if (idb_preprocess)
        {
            if (add_tgt_cppflags())
            {
                sb.append("Tgt_cppflags := " + tgt_cppflags + "\n");
                sb.append(String.format("Tgt_preproc = %s %s\n", compiler_call, tgt_options));                
                sb.append("Tgt_includes := " + tgt_includes + "\n");
            } else
            {
                sb.append("Tgt_cppflags :=\n");
                sb.append(String.format("Tgt_preproc = %s %s\n", compiler_call, compiler_arguments));
                sb.append("Tgt_includes :=\n");
            }
                
        }
        else
        {
            sb.append("Tgt_cppflags := " + tgt_cppflags + "\n");
            sb.append("Tgt_includes := " + tgt_includes + "\n");  
        }
        
        tgtcontrol_out.write( sb.toString().getBytes() );
        
        createDependenciesFile(compiler_id, modcontrol_out, dependencies_out);
    }
    
    private void createDependenciesFile(
            int compiler_id,
            FileOutputStream modcontrol_out, 
            FileOutputStream dependencies_out) throws IOException
    {
        StringBuilder dependencies = new StringBuilder();
        StringBuilder modcontrol = new StringBuilder();
        
        dependencies.append("#\n# This file was generated by Tessy, do not edit!\n#\n");
        modcontrol.append("#\n# This file was generated by Tessy, do not edit!\n#\n");
        
        modcontrol.append(String.format("RootFolder := %s\n",
                FileUtilities.getReverseShortPath(fModule.getProject().getWorkingFolder().getParentFile().getAbsolutePath())));
        modcontrol.append(String.format("Project    := %d\n", fModule.getProject().getId()));
        modcontrol.append(String.format("Module     := %d\n", fModule.getId()));

        createEnvironmentFilesEntry(modcontrol);
        createFileMakefiles(compiler_id, dependencies, modcontrol);

        dependencies_out.write( dependencies.toString().getBytes() );
        modcontrol_out.write( modcontrol.toString().getBytes() );
    }
    
    private void createEnvironmentFilesEntry(StringBuilder modcontrol)
    {        
        modcontrol.append("Mod_env_files :=");        
        
        String[] exclude_list = fModule.getString("IDBMake Exclude Dependencies", "").split(",");
        Set<String> exclude_set = new HashSet<String>();
        

		for (String exclude_entry : exclude_list)
		{
			String exclude = exclude_entry.trim();
			
			if (!exclude.isEmpty())
			{
				String filename = fModule.expand(exclude);
				String short_path = FileUtilities.getReverseShortPath(filename);
				if (-1 == short_path.lastIndexOf('$'))
				{
					exclude_set.add(short_path);	
				}				
			}
		}
        
        for (Attribute<?> attribute : fModule.getAttributeList())
        {
            if ((attribute instanceof FileAttribute) && !attribute.getName().equals("Workspace File"))
            {
                File file = new File(fModule.expand(attribute.getName()));
                if (file.exists())
                {                    
                    String short_path = FileUtilities.getReverseShortPath(file.getAbsolutePath());
                    if (!exclude_set.contains(short_path))
                    {
                    	modcontrol.append(String.format(" %s", short_path));
                    }
                }
            }
        }
        modcontrol.append("\n");
    }
    
    
    private void createFileMakefiles(
            int compiler_id,
            StringBuilder dependencies,
            StringBuilder modcontrol) throws IOException
    {
        String original_sources = "";
        boolean cplusplus = fModule.getBoolean("C++ Module", false);
        
        modcontrol.append("Mod_src_files := ");
        
        for (SourceFile source_file : fModule.getFiles())
        {
            final String expand = fModule.expand( source_file.getFile() );                    
            File filepath = new File(expand);
            String name = filepath.getName();
            String basename = FileUtilities.getBasename(name);
            String extension = FileUtilities.getFiletype(name);
            String shortpath = String.format("%s/%s",
                    FileUtilities.getReverseShortPath(filepath.getParentFile().getAbsolutePath()),                    
                    name);
            
            if (cplusplus)
            {
                String source_extension = fModule.getString("SourceFile Extension", ".cpp");
                dependencies.append(String.format(".idbbuild/%s%s.i : .idbbuild/%s%s\n",
                        basename,
                        source_extension,
                        basename,
                        source_extension));                
                dependencies.append(String.format(".idbbuild/%s%s : %s\n\t$(CP) $< $@\n\t$(CHMOD) 666 $@\n\t$(TOUCH) -r $< $@\n",
                        basename,
                        source_extension,
                        shortpath));                
                original_sources += String.format(" %s", shortpath);
                shortpath = String.format(".idbbuild/%s%s", basename, source_extension);                
            } else
            if (extension.equals(".c"))
            {
                dependencies.append(String.format(".idbbuild/%s.c.i : %s\n",
                        basename,
                        shortpath));            
            } else
            {
                dependencies.append(String.format(".idbbuild/%s.c.i : .idbbuild/%s.c\n",
                        basename,
                        basename));            
                dependencies.append(String.format(".idbbuild/%s.c : %s\n\t$(CP) $< $@\n\t$(CHMOD) 666 $@\n\t$(TOUCH) -r $< $@\n",
                        basename,
                        shortpath));
                original_sources += String.format(" %s", shortpath);
                
                shortpath = String.format(".idbbuild/%s.c", basename);
            }
            
            modcontrol.append(String.format(" %s", shortpath));
            
            createSpecificMakefile(compiler_id, source_file);            
        }
        modcontrol.append('\n');

        if (!original_sources.isEmpty())
        {
            modcontrol.append("Mod_orginal_src_files := ");
            modcontrol.append( original_sources );
            modcontrol.append('\n');
        }
        
        modcontrol.append(String.format(
                "Mod_tgt_control := %s\n",
                FileUtilities.getReverseShortPath(
                        new File(fIDBBuild, "target_modcontrol.makefile")
                        .getAbsolutePath())));                
    }
    
    private void createSpecificMakefile(int compiler_id, SourceFile source_file) throws IOException
    {
        String source = source_file.getFile();
        File file = new File( fModule.expand(source) );
        String basename = FileUtilities.getBasename( file.getAbsolutePath() );        
        StringBuilder sb = new StringBuilder();
        FileOutputStream fos = new FileOutputStream(
                new File(fIDBBuild, String.format("%s_spec.makefile", basename)));                
        sb.append(String.format("Src_include_%s := %s ",
                basename,
                FileUtilities.getReverseShortPath( file.getParentFile().getAbsolutePath())));
        
        for (CompilerInclude include : source_file.getCompilerIncludes())
        {
            if (include.isActive())
            {
                sb.append( FileUtilities.getReverseShortPath( fModule.expand(include.getPath())));
                sb.append(' ');
            }
        }
        sb.append('\n');
        sb.append(String.format("Src_cppflags_%s := ", basename));
        StringBuilder df = new StringBuilder();
        for (CompilerDefine define : source_file.getCompilerDefines())
        {
            if (!define.isActive())
                continue;
            if (define.isInherited() && add_tgt_cppflags())
                continue;
                
            if (df.length() > 0)
                df.append(',');
            df.append(define.getDefine());
        }
        
        String defines = df.toString();        
        if (!defines.isEmpty())
        {
            sb.append(
                    FileUtilities.expandCompilerDefines(compiler_id, defines)
                    );
        }
        sb.append('\n');
        
        sb.append(String.format("#Src_cppflags_tgt_%s :=\n#Src_cflags_tgt_%s :=\n", 
                basename,
                basename));        
        
        fos.write( sb.toString().getBytes() );
        fos.close();
    }
            
    private void removeMakefiles()
    {
        for (String file_name : fIDBBuild.list())
        {
            new File(fIDBBuild, file_name).delete();
        }
    }
}
