/*
 * Describes a compiler configuration made of include paths, defines and command-line options, each
 * settable either as one string or as a list. Separate include and exclude lists for paths and
 * defines can be read and changed one entry at a time. getCompilerIncludes and getCompilerDefines
 * return structured parts that also report whether each entry is inherited, active or overwritten.
 */
package com.obbebex.tessy.model.common.api;

import java.util.List;

public interface CompilerOptions
{
    public List<CompilerInclude> getCompilerIncludes();

    public List<CompilerDefine> getCompilerDefines();

    public String getCompilerOptions();

    public void setIncludes(String includes);

    public void setDefines(String definess);

    public void setCommandLineOptions(String options);

    public void setIncludes(List<String> includes);

    public void setDefines(List<String> defines);

    public List<String> getIncludePathList();

    public void addIncludePath(String path);

    public void addIncludePath(List<String> path);

    public void removeIncludePath(String path);

    public List<String> getExcludePathList();

    public void addExcludePath(String path);

    public void removeExcludePath(String path);

    public List<String> getDefines();

    public void addDefines(List<String> defines);

    public void removeDefine(String define);

    public List<String> getExcludeDefinesList();

    public void addExcludeDefine(String defines);

    public void removeExcludeDefine(String defines);

    public String getCommandLineOptions();

}
