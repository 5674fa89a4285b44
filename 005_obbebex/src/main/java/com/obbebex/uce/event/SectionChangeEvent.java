/*
 * Event that carries an integer section value with its source; getSection returns it unchanged.
 */
package com.obbebex.uce.event;

import java.util.EventObject;

public class SectionChangeEvent extends EventObject {

    private int fSection;


    public SectionChangeEvent(Object source, int section)
    {
        super(source);
        fSection = section;
    }

    public int getSection () {
        return fSection;
    }
}
