/*
 * Creates a user code document provider for a test object in the requested representation by
 * constructing a TDBDocumentProviderImpl; each call returns a new instance.
 */
package com.obbebex.tessy.services;

import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.services.testdata.TDBDocumentProviderImpl;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeDocumentProvider;

/**
 * Tessy TDB Document Provider Services implementation
 */
public class TessyTDBDocumentProviderService
{
    public TDBUsercodeDocumentProvider  createDocumentProvider( TestObject testobject, TDBProvider.Representation representation )
    {
        return new TDBDocumentProviderImpl( testobject, representation );
    }
}
