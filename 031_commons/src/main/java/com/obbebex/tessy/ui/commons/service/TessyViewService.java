/*
 * Declares a lookup of view parts keyed by view ID, plus adding entries.
 */
package com.obbebex.tessy.ui.commons.service;

import org.eclipse.ui.part.ViewPart;

public interface TessyViewService {
    public ViewPart getView(String viewID);
    public void addView(String viewID, ViewPart view);
}
