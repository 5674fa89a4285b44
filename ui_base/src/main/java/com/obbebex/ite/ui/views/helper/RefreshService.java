package com.obbebex.ite.ui.views.helper;

/**
 * The service type the test project view looks up to refresh the views of the model platform; the
 * code calls no member of it.
 */
public interface RefreshService {
}
