/*
 * Exposes a compiler define's name, value and combined define text.
 */
package com.obbebex.tessy.model.common.api;

public interface CompilerDefine extends CompilerOptionPart
{

    public String getName();
    
    public String getValue();
    
    public String getDefine();

}
