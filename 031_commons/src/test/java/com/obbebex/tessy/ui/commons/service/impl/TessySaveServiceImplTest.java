/*
 * Tests how TessySaveServiceImpl asks registered listeners to save. Part is a listener that counts
 * its saves; when a failure message is set, it throws instead of counting. Each test marks parts
 * dirty, sends a save request, and then checks which parts were asked and whether they still count
 * as dirty. JUnit makes a new instance for each test method, so every test starts with a fresh
 * service.
 */
package com.obbebex.tessy.ui.commons.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.obbebex.tessy.ui.commons.service.TessySaveException;
import com.obbebex.tessy.ui.commons.service.TessySaveRequestListener;

public class TessySaveServiceImplTest {

    /**
     * Every Part carries the shared view tag plus its own tag, so a request naming "usercode"
     * matches only the part with that tag.
     */
    private static class Part implements TessySaveRequestListener {
        final String tag;
        String failure;
        /**
         * Goes up only when saveRequested does not throw.
         */
        int saves;

        Part(String tag) {
            this.tag = tag;
        }

        @Override
        public String getName() {
            return tag;
        }

        @Override
        public List<String> getTags() {
            return Arrays.asList("com.obbebex.tessy.views.DocumentTreeView", tag);
        }

        @Override
        public void saveRequested() throws TessySaveException {
            if (failure != null) {
                throw new TessySaveException(failure);
            }
            saves++;
        }
    }

    private final TessySaveServiceImpl service = new TessySaveServiceImpl();

    @Test
    public void dirtyPartIsAskedToSaveAndIsCleanAfterwards() {
        Part dirty = new Part("testdata");
        Part clean = new Part("usercode");
        service.registerSaveListener(dirty);
        service.registerSaveListener(clean);
        service.setDirty(dirty, true);
        assertTrue(service.isDirty());

        // Only the part marked dirty is asked; the clean part's count stays 0, and the dirty mark
        // is cleared after the save.
        assertTrue(service.querySave(true));

        assertEquals(1, dirty.saves);
        assertEquals(0, clean.saves);
        assertFalse(service.isDirty(dirty));
        assertFalse(service.isDirty());
    }

    @Test
    public void titleLimitsTheRequestToTheTaggedParts() {
        Part testdata = new Part("testdata");
        Part usercode = new Part("usercode");
        service.registerSaveListener(testdata);
        service.registerSaveListener(usercode);
        service.setDirty(testdata, true);
        service.setDirty(usercode, true);

        // The title narrows the request to parts whose tags contain it, so "testdata" is neither
        // saved nor cleaned.
        assertTrue(service.querySave("usercode", true));

        assertEquals(0, testdata.saves);
        assertEquals(1, usercode.saves);
        assertTrue(service.isDirty(testdata));
    }

    @Test
    public void unregisteredPartIsNotAsked() {
        Part part = new Part("testdata");
        service.registerSaveListener(part);
        service.setDirty(part, true);
        // Once the part is unregistered, its dirty mark no longer counts, and querySave does not
        // ask it.
        service.unregisterSaveListener(part);

        assertTrue(service.querySave(true));
        assertEquals(0, part.saves);
        assertFalse(service.isDirty());
    }
}
