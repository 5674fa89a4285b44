package com.obbebex.ite.ui.views.api;

/**
 * Holds the providers of the link matrix.
 */
public interface MatrixProviderService {

    /**
     * Earlier registrations win when several providers accept one object.
     */
    void registerProvider(MatrixTypeProvider provider);

    /** The first registered provider for the object, or null. */
    MatrixTypeProvider getProvider(Object object);
}
