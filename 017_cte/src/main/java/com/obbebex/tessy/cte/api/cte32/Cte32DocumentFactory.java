package com.obbebex.tessy.cte.api.cte32;

import com.obbebex.tessy.cte.impl.cte32.Cte32DocumentAdapter;
import com.obbebex.tessy.model.common.api.TestObject;

/**
 * Factory in order to create an instance of the {@link Cte32Document}.
 * 
 */
public class Cte32DocumentFactory
{

    /**
     * Created lazily by getInstance with no synchronization, so concurrent first calls may each
     * build a factory.
     */
    private static Cte32DocumentFactory fInstance;

    /**
     * Returns the single instance of this factory.
     * 
     * @return the CTE document factory
     */
    public static Cte32DocumentFactory getInstance()
    {
        if (fInstance == null)
        {
            fInstance = new Cte32DocumentFactory();
        }
        return fInstance;
    }

    /**
     * Creates a new instance of this factory.
     */
    private Cte32DocumentFactory()
    {
    }

    /**
     * Creates an instance of a {@link Cte32Document} for the given test object.
     * 
     * @param testobject
     *            defines the test object
     * @param hwnd
     *            defines handle of the parent composite
     * @return the new document instance
     */
    public Cte32Document createDocument(final TestObject testobject, final int hwnd)
    {
        // Every call builds a new document, so callers own it and must close it when they are
        // done.
        return new Cte32DocumentAdapter(testobject, hwnd);
    }
}
