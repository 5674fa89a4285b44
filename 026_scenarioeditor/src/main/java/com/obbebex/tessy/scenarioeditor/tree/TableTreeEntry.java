/*
 * Leaf of the table tree that wraps one resource (a Scenario, Function, TimeStep or anything else)
 * under a Category and derives its title from that resource. It passes "property changed" events
 * on to its own listeners as new events whose source is this entry.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.TimeStep;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class TableTreeEntry extends TableTreeElement {

    Object resource;
    private PropertyChangeSupport propertyChangeSupport;

    public TableTreeEntry(Category parent, Object resource) {
        super(parent);
        this.resource = resource;
        propertyChangeSupport = new PropertyChangeSupport();
    }

    @Override
    public TableTreeElement[] getChildren() {
        // Always a leaf with no children.
        return NO_CUILDREN;
    }

    @Override
    public void removeFromParent() {
        // Detaches only when the parent is a Category: the entry is removed from it first, then
        // the parent link is cleared.
        TableTreeElement parent = getParent();
        if (parent instanceof Category) {
            Category category = (Category) parent;
            if (category != null) {
                category.removeEntry(this);
                this.setParent(null);

            }
        }
    }

    public Object getResource() {
        return resource;
    }

    /**
     * A Scenario or Function gives its name and a TimeStep its number as text, so step 3 reads
     * "3". Any other resource, including null, reads "?".
     */
    public String getTitle() {
        if (resource instanceof Scenario)
            return ((Scenario) resource).getName();
        else if (resource instanceof Function)
            return ((Function) resource).getName();

        else if (resource instanceof TimeStep)
            return new StringBuilder().append(((TimeStep) resource).getNumber()).toString();
        return "?";
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only events with the property "property changed" are passed on, as a new event with this
        // entry as source and new value and null as old value.
        if (event.getProperty().equals("property changed"))
            propertyChangeSupport.firePropertyChangeEvent(new PropertyChangeEvent(this, "property changed", null, this));

    }

    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);

    }

    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(listener);

    }

    public void removeAllListener() {
        propertyChangeSupport.removeAllListener();
    }

    /**
     * Holds the listeners in a HashSet, so duplicates are ignored and notification order is not
     * defined.
     */
    private class PropertyChangeSupport {

        private Set<IPropertyChangeListener> allListener = new HashSet<IPropertyChangeListener>();

        public void addPropertyChangeListener(IPropertyChangeListener listener) {

            if (!allListener.contains(listener))
                allListener.add(listener);
        }

        public void removePropertyChangeListener(IPropertyChangeListener listener) {

            allListener.remove(listener);
        }

        public void removeAllListener() {

            allListener.clear();

        }

        public void firePropertyChangeEvent(final PropertyChangeEvent event) {
            for (IPropertyChangeListener listener : allListener) {
                // Prints the event to standard output once per listener before notifying it.
                System.out.println(new StringBuilder().append("PropertyChangeSupport:firePropertyChangeEvent event=")
                        .append(event).toString());

                listener.propertyChange(event);
            }
        }

        public Set<IPropertyChangeListener> getAllListener() {
            return allListener;
        }

    }

    public void setTitle(String title) {

    }

    /**
     * Reports every pair of entries as equal.
     */
    @Override
    public int compareTo(Object arg0) {
        return 0;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class adapter) {
        return null;
    }

}
