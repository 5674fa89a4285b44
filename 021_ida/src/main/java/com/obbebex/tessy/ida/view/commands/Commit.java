/*
 * Command handler that calls commit on the visible compare view; it does nothing when no compare
 * view is visible.
 */
package com.obbebex.tessy.ida.view.commands;

import com.obbebex.tessy.ida.view.CompareView;
import com.obbebex.tessy.ida.view.Observer;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class Commit extends AbstractIDAViewCommandHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        CompareView view = Observer.findActiveCompareView();
        if (view != null) {
            view.commit();
        }
        return null;
    }

}
