/*
 * Keeps an in-memory map from view id to ViewPart so other code can look up views that were
 * registered earlier.
 */
package com.obbebex.tessy.application.service;

import com.obbebex.tessy.ui.commons.service.TessyViewService;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.part.ViewPart;

public class TessyViewServiceImpl implements TessyViewService {

    private Map<String, ViewPart> viewMap = new HashMap<String, ViewPart>();
    
    public ViewPart getView(String viewID) {
        // Returns null for an id that was never added.
        return viewMap.get(viewID);
    }


    public void addView(String partID, ViewPart view) {
        // Adding again under the same id replaces the earlier view.
        viewMap.put(partID, view);
    }

}
