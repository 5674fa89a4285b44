package com.obbebex.ite.ui.views.api;

import org.eclipse.swt.graphics.Image;

import com.obbebex.ite.note.api.Note;

/**
 * Names the element a note is attached to, for the elements it is the provider for.
 */
public interface NoteProviderNameProvider {

    /**
     * The service returns the first registered provider for which this holds.
     */
    boolean isProviderFor(Object element);

    String getNameString(Note note);

    String getTypeString(Note note);

    Image getImage(Note note);
}
