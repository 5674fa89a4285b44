package com.zalnezo.tpt.testdata.viewer;

import java.util.Stack;
import java.util.Vector;

/**
 * The AxisModel is responsible for managing the data for the axes of a chart, like the currently
 * shown Interval ({@link #setInterval(Interval)}) and the title ({@link #setTitle(String)}). A
 * {@link Listener} can be attached to receive notifications on changes.
 * 
 * 
 */
public class AxisModel {

    /**
     * The listener for the axis model.
     * 
     * 
     */
    public interface Listener {

        /**
         * Called when the interval is changed.
         * 
         * @param model
         *            the axis model
         * @param oldInterval
         *            the old interval
         * @param newInterval
         *            the new interval
         */
        void intervalChanged(AxisModel model, Interval oldInterval, Interval newInterval);

        /**
         * Called when the title is changed.
         * 
         * @param model
         *            the axis model
         * @param oldTitle
         *            the old title
         * @param newTitle
         *            the new title
         */
        void titleChanged(AxisModel model, String oldTitle, String newTitle);
    }

    /**
     * The interval that is currently shown on this axis.
     */
    private Interval interval;

    /**
     * The title which is shown on this axis.
     */
    private String title;

    /**
     * Listeners that are interested in the changes.
     */
    private java.util.Vector<Listener> listeners;

    /**
     * History of intervals, starting with the initial one.
     */
    private Stack<Interval> history;

    /**
     * Creates a new AxisModel.
     * 
     * @param title
     *            the initial title for this axis.
     * @param interval
     *            the initial interval.
     */
    public AxisModel(String title, Interval interval) {
        this.title = title;
        this.interval = interval;
        this.listeners = new Vector<Listener>();
        this.history = new Stack<Interval>();
        // The history starts with the initial interval. setInterval never pushes to it.
        this.history.push(interval);
    }

    /**
     * Creates a new AxisModel.
     * 
     * @param interval
     *            initial interval for this axis.
     */
    public AxisModel(Interval interval) {
        this(null, interval);
    }

    /**
     * Returns the currently shown interval.
     * 
     * @return the currently shown interval.
     */
    public Interval getInterval() {
        return this.interval;
    }

    /**
     * Sets the displayed interval.
     * 
     * @param interval
     *            the new interval
     */
    public void setInterval(Interval interval) {
        if (interval == null) {
            throw new IllegalArgumentException("null is not allowed as interval");
        }
        // Interval.equals decides whether anything changed. Setting an equal interval notifies no
        // listeners and keeps the reference that is already stored.
        if (!interval.equals(this.interval)) {
            Interval oldInterval = this.interval;
            this.interval = interval;
            fireIntervalChanged(oldInterval, interval);
        }
    }

    /**
     * Returns the title.
     * 
     * @return the title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Sets the title of the axis. Setting the title to null or to the empty string is allowed.
     * 
     * @param title
     *            the new title.
     */
    public void setTitle(String title) {
        // The reference check catches null == null and the same object. The equals check that
        // follows catches equal strings, so listeners only hear about real changes.
        if (title == this.title) {
            return;
        }
        if ((title != null) && title.equals(this.title)) {
            return;
        }
        String oldTitle = this.title;
        this.title = title;
        fireTitleChanged(oldTitle, this.title);
    }

    /**
     * Adds a listener to receive notifications on changes of data in this model.
     * 
     * @param listener
     *            the listener to receive notifications.
     */
    public void addListener(Listener listener) {
        // The contains check keeps each listener registered only once, so it is never notified
        // twice for the same change.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Removes the listener from this model. Does nothing, if the listener is not in the current
     * listener list.
     * 
     * @param listener
     *            the listener to remove
     */
    public void removeListener(Listener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Notifies the listeners of this model, that the title has changed.
     * 
     * @param oldTitle
     *            the old title.
     * @param newTitle
     *            the new title.
     */
    private void fireTitleChanged(String oldTitle, String newTitle) {
        for (Listener l : this.listeners) {
            l.titleChanged(this, oldTitle, newTitle);
        }
    }

    /**
     * Notifies the listeners of this model, that the interval has changed.
     * 
     * @param oldInterval
     *            the old interval.
     * @param newInterval
     *            the new interval.
     */
    private void fireIntervalChanged(Interval oldInterval, Interval newInterval) {
        // Listeners are notified in the order they were registered. A listener that adds or
        // removes listeners during this loop makes the Vector's iterator throw
        // ConcurrentModificationException.
        for (Listener l : this.listeners) {
            l.intervalChanged(this, oldInterval, newInterval);
        }
    }
}
