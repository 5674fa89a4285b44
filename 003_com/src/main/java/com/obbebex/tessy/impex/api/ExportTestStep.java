package com.obbebex.tessy.impex.api;

/**
 * Extension of ImpExTestStep
 * 
 */
public interface ExportTestStep extends ImpExTestStep{

}
