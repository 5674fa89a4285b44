/*
 * Checks that ClipboardServiceImpl keeps a cut selection for a later paste and tells its listeners
 * about every change. One listener records each event, so the test can count the events fired by
 * copy and by clear.
 */
package com.obbebex.tessy.ui.commons.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.Test;

import com.obbebex.tessy.ui.commons.service.ClipboardEvent;
import com.obbebex.tessy.ui.commons.service.ClipboardListener;

public class ClipboardServiceImplTest {

    @Test
    public void pasteGetsTheObjectThatWasCut() {
        ClipboardServiceImpl clipboard = new ClipboardServiceImpl();
        final List<ClipboardEvent> events = new ArrayList<ClipboardEvent>();
        clipboard.addClipboardListener(new ClipboardListener() {
            @Override
            public void clipboardChanged(ClipboardEvent event) {
                events.add(event);
            }
        });
        Object module = new Object();

        // The second argument marks the selection as cut, which isCut reports afterwards.
        clipboard.copy(new StructuredSelection(module), true);

        // what a paste reads
        assertEquals(1, clipboard.getElements().size());
        assertEquals(module, clipboard.getElements().get(0));
        assertTrue(clipboard.isCut());
        assertEquals(1, events.size());
        // The event carries the same selection that was passed to copy.
        assertEquals(module, ((StructuredSelection) events.get(0).getSelection()).getFirstElement());

        clipboard.clear();
        assertTrue(clipboard.getElements().isEmpty());
        // Clearing also fires an event, so the count goes from 1 to 2.
        assertEquals(2, events.size());
    }
}
