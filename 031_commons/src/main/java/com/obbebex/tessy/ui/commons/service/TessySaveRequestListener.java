package com.obbebex.tessy.ui.commons.service;

import java.util.List;

/**
 * Listener for save requests.
 *
 */
public interface TessySaveRequestListener {

    public String getName();

    public List<String> getTags();

    /**
     * Called when save was requested.
     *
     * Implementation should do the actual save operation here.
     * If it fails a save exception should be thrown.
     *
     * @throws TessySaveException
     *          If the save operation failed.
     */
    public void saveRequested() throws TessySaveException;
}
