/*
 * Requires an existing project database file and a progress object, then runs a loop of up to
 * eleven 100 ms sleeps that stops early when progress reports an abort. Errors go to the progress
 * object instead of being thrown.
 */
package com.obbebex.tessy.services;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;

import java.io.File;

/**
 * Tessy Restore Services implementation
 */
public class TessyRestoreService
{
    
    
    /**
     * Argument problems throw IllegalArgumentException before the loop starts.
     */
    public void restore( File pdb_file, IServletProgress progress ) throws IllegalArgumentException
    {
        if ( pdb_file == null )
        {
            throw new IllegalArgumentException( "pdb_file may not be null" );
        }
        if ( !pdb_file.exists() )
        {
            throw new IllegalArgumentException( String.format( "pdb_file `%s` not found", pdb_file.getAbsolutePath() ) );
        }
        
        if ( progress == null )
        {
            throw new IllegalArgumentException( "progress may not be null" );
        }
        
        try
        {
            for ( int i = 0; i <= 100 && !progress.isAborted(); i += 10 )
            {
                Thread.sleep( 100 );
            }  
        }
        catch ( Throwable t )
        {
            progress.setErrorMessage( t.getMessage() );
            progress.setException( t );
        }
    }
    
}
