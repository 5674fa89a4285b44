/*
 * Keeps view parts by ID: addView stores or replaces the view for an ID, and getView returns it,
 * or null if none.
 */
package com.obbebex.tessy.application.service;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.part.ViewPart;

public class TessyViewService
{
    private Map<String,ViewPart> viewMap = new HashMap<String,ViewPart>();
    
    public ViewPart getView(String viewID) {
        return viewMap.get(viewID);
    }
    
    public void addView(String partID, ViewPart view) {
        viewMap.put(partID, view);
    }
}
