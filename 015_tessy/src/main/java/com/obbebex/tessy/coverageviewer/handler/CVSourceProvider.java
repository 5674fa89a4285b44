/*
 * Publishes one workbench source variable, keyed by the TEST_VALUE string, whose current state is
 * always the same fixed text.
 */
package com.obbebex.tessy.coverageviewer.handler;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;

public class CVSourceProvider extends AbstractSourceProvider
{
    private String TEST_VALUE="com.obbebex.cv.testVal";
    
    public void dispose()
    {
    }

    public Map getCurrentState()
    {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put(TEST_VALUE, "testValue001");
        return values;
    }

    /**
     * Names the same single key that getCurrentState fills.
     */
    public String[] getProvidedSourceNames()
    {
        return new String[] { TEST_VALUE };
    }
}
