package com.zalnezo.tpt.testdata;

/** a listener to react on chunk or signal changes. 
 * @see #reactToChange(SignalEvent) */
public interface SignalListener {
    /** method will be called on signal events. 
     * @see SignalEvent.Type */ 
    public void reactToChange(SignalEvent evt);
}
