package com.obbebex.ite.note.api;

/**
 * A note written on a note provider; the reference tells which part of the provider it is about.
 */
public interface Note
{
    NoteProvider getElement();
    /**
     * Empty when the note is about the element itself, as NoteImpl starts it.
     */
    String getReference();
    void setReference(String reference);
}
