/*
 * Declares the note side of an element: two ways to make a note, both of which may throw
 * MissingRightException, plus separate lists of current and deleted notes.
 */
package com.obbebex.ite.note.api;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.service.IdProvider;
import java.util.List;

/**
 * An element that carries notes.
 */
public interface NoteProvider extends IdProvider
{
    Note createNote() throws MissingRightException;
    Note generateNote() throws MissingRightException;
    List<? extends Note> getNotes();
    List<? extends Note> getDeletedNotes();
}
