/*
 * Flags shared by compiler option parts: provider, inherited, active, overwritten.
 */
package com.obbebex.tessy.model.common.api;

public interface CompilerOptionPart
{
    public Object getCompilerOptionsProvider();
    
    public boolean isInherited();
    
    public boolean isActive();
    
    public boolean isOverwritten();
}
