package com.obbebex.tessy.ui.commons.service;

/**
 * Marker interface for UI service components.
 *
 */
public interface UIServiceComponent {

}
