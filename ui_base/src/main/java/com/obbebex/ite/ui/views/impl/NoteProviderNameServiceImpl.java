/*
 * Appends note name providers to a copy-on-write list, so getProvider scans a snapshot that a
 * concurrent registration cannot disturb. The lookup returns the first provider whose
 * isProviderFor accepts the element, so registration order settles overlaps, and null means none
 * accepts. Registering one provider twice keeps both entries.
 */
package com.obbebex.ite.ui.views.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.obbebex.ite.ui.views.api.NoteProviderNameProvider;
import com.obbebex.ite.ui.views.api.NoteProviderNameService;

/**
 * The name providers of the note view, in registration order.
 */
public class NoteProviderNameServiceImpl implements NoteProviderNameService {

    private final List<NoteProviderNameProvider> providers = new CopyOnWriteArrayList<NoteProviderNameProvider>();

    @Override
    public void registerProvider(NoteProviderNameProvider provider) {
        providers.add(provider);
    }

    @Override
    public NoteProviderNameProvider getProvider(Object element) {
        for (NoteProviderNameProvider provider : providers) {
            if (provider.isProviderFor(element)) {
                return provider;
            }
        }
        return null;
    }
}
