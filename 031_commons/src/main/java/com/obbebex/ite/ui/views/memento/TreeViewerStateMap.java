package com.obbebex.ite.ui.views.memento;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that stores the TreeViewerStates of concrete TreeViewers.
 */
class TreeViewerStateMap extends LinkedHashMap<String, TreeViewerState> implements Serializable
{
   /**
    * Serial version UID.
    */
   private static final long serialVersionUID = 8176193444338961710L;

   /**
    * Maximum of entries in the map.
    */
   private static final int MAX_ENTRIES = 20;



   @Override
   protected boolean removeEldestEntry(final Map.Entry<String, TreeViewerState> eldest)
   {
      if (size() > MAX_ENTRIES) {
         return true;
      }
      return false;
   }
}
