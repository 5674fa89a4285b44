package com.obbebex.ite.note.impl;

import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.note.api.NoteProvider;

import java.io.Serializable;

/**
 * A note on an element; its reference is empty when the note is about the element itself.
 */
public class NoteImpl implements Note, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * A note stays bound to the element it was made for.
     */
    private final NoteProvider element;
    /**
     * Starts empty, so a new note is about the whole element until a reference is set.
     */
    private String reference = "";

    public NoteImpl(NoteProvider element)
    {
        this.element = element;
    }

    public NoteProvider getElement()
    {
        return element;
    }

    public String getReference()
    {
        return reference;
    }

    public void setReference(String reference)
    {
        this.reference = reference;
    }
}
