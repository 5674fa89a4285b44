/*
 * Carries a click's source object, click count and x/y position; only the source is read through a
 * getter, and the other fields are public.
 */
package com.obbebex.tessy.coverageviewer.listeners;

public class ClickEvent {
    private Object source;
    public int iClickCount;
    public int x;
    public int y;
   
    public ClickEvent(Object source, int iClickCount, int x, int y) {
        this.iClickCount = iClickCount;
        this.x = x;
        this.y = y;
        this.source = source;
    }

    public Object getSource() {
        return source;
    }



}
