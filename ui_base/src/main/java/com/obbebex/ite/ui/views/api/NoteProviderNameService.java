package com.obbebex.ite.ui.views.api;

/**
 * Holds the name providers of the note view.
 */
public interface NoteProviderNameService {

    /**
     * Earlier registrations win when several providers accept an element.
     */
    void registerProvider(NoteProviderNameProvider provider);

    /** The first registered provider for the element a note is attached to, or null. */
    NoteProviderNameProvider getProvider(Object element);
}
