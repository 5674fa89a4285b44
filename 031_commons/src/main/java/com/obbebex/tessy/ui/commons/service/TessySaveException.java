/*
 * Checked exception holding only a message; save request listeners throw it when saving fails.
 */
package com.obbebex.tessy.ui.commons.service;

public class TessySaveException extends Exception {

    private static final long serialVersionUID = 1L;

    public TessySaveException(String message) {
        super(message);
    }
}
