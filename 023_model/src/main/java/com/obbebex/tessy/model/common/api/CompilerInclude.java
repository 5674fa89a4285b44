/*
 * Exposes a compiler include path plus its expanded and collapsed forms.
 */
package com.obbebex.tessy.model.common.api;

public interface CompilerInclude extends CompilerOptionPart
{

    public String getPath();
    
    public String expand();
    
    public String collapse();

}
