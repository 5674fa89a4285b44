/*
 * Receives PrologEpilogNodeChangeEvent through separate prolog, epilog and ctrace methods, and an
 * implementer must define all three.
 */
package com.obbebex.uce.event;

import java.util.EventListener;

public interface PrologEpilogNodeChangeListener extends EventListener {

    public void prologNodeChanged (PrologEpilogNodeChangeEvent event);
    public void epilogNodeChanged (PrologEpilogNodeChangeEvent event);
    public void ctraceNodeChanged (PrologEpilogNodeChangeEvent event);

}
