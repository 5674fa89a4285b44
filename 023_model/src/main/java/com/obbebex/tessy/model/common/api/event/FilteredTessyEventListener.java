package com.obbebex.tessy.model.common.api.event;

/**
 * A TessyEventListener which can filter events based on source object and type.
 * <p>
 * Instead of
 * <pre>
 * objectChangedEvent(TessyEvent event){
 *   if (event.type == X && event.getSource() == Y))...
 * }
 * </pre>
 * you can simply write
 * <pre>
 * objectChangedEvent(TessyEvent event){
 *   ....
 *
 * public boolean isFiltered(Object source, Type type)
 * {
 *   if (type == X && source == Y))
 *   {
 *     return true;
 *   }
 *   return false;
 * }
 *
 * </pre>
 */
public interface FilteredTessyEventListener extends TessyEventListener {
    
    /** Returns if the event should be discarded. */
    boolean isFiltered(Object source, TessyEvent.Type type);
}
