/*
 * Event that carries an integer language value with its source; getLanguage returns the
 * constructor argument unchecked.
 */
package com.obbebex.uce.event;

import java.util.EventObject;

public class LanguageChangeEvent extends EventObject {

    private int fNewLanguage;


    public LanguageChangeEvent(Object source, int language)
    {
        super(source);
        fNewLanguage = language;
    }

    public int getLanguage () {
        return fNewLanguage;
    }
}
