/*
 * Keeps matrix providers in a copy-on-write list, so a lookup can iterate while another thread
 * registers a provider. getProvider returns the first registered provider whose isProviderFor
 * accepts the object, so the earlier registration wins when two overlap; it returns null when none
 * accepts.
 */
package com.obbebex.ite.ui.views.impl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.obbebex.ite.ui.views.api.MatrixProviderService;
import com.obbebex.ite.ui.views.api.MatrixTypeProvider;

/**
 * The providers of the link matrix, in registration order.
 */
public class MatrixProviderServiceImpl implements MatrixProviderService {

    private final List<MatrixTypeProvider> providers = new CopyOnWriteArrayList<MatrixTypeProvider>();

    @Override
    public void registerProvider(MatrixTypeProvider provider) {
        providers.add(provider);
    }

    @Override
    public MatrixTypeProvider getProvider(Object object) {
        for (MatrixTypeProvider provider : providers) {
            if (provider.isProviderFor(object)) {
                return provider;
            }
        }
        return null;
    }
}
