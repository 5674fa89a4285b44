/*
 * A single part listener keeps a placeholder view standing in for the navigation view within one
 * perspective. Closing the last visible navigation view shows the placeholder, and opening a
 * navigation view hides it again. Both checks run only while that perspective is on the active
 * page.
 */
package com.obbebex.tessy.scenarioeditor.base;

import com.obbebex.tessy.scenarioeditor.views.NavigationView;
import com.obbebex.ui.commons.UI;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

public class Observer implements IPartListener {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Observer instance;

    /**
     * Listening begins here, so no part events are handled until getInstance has been called.
     */
    private Observer() {
        UI.addPartListener(this);
    }

    public static Observer getInstance() {

        if (instance == null) {
            instance = new Observer();
        }
        return instance;
    }

    /**
     * Returns the first visible navigation view on the active page, or null; getView(false) does
     * not restore a view that has not been created yet.
     */
    public static NavigationView findActiveNavigationView() {

        IViewReference[] viewReferences = UI.getActivePage().getViewReferences();

        for (IViewReference ref : viewReferences) {
            if (ref.getId().equals("com.obbebex.tessy.scenarioeditor.navigationView")
                    && UI.getActivePage().isPartVisible(ref.getView(false)))

            {
                return (NavigationView) ref.getView(false);

            }
        }

        return null;
    }

    @Override
    public void partActivated(IWorkbenchPart part) {

    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part) {

    }

    @Override
    public void partClosed(IWorkbenchPart part) {

        IWorkbenchPage page = UI.getActivePage();

        // Ignore the event when no page is active or the page shows another perspective.
        if (page == null || !page.getPerspective().getId().equals("com.obbebex.tessy.perspective.sce")) {
            return;
        }

        // The placeholder appears only if no other navigation view is still visible.
        if ((part.getSite().getId()).equals("com.obbebex.tessy.scenarioeditor.navigationView")
                && findActiveNavigationView() == null) {

            try {
                page.showView("com.obbebex.tessy.scenarioeditor.placeholderView", null,
                        IWorkbenchPage.VIEW_VISIBLE);
            } catch (PartInitException e) {
                // Rethrown unchecked because the listener method cannot declare PartInitException.
                throw new RuntimeException(e);
            }

        }

    }

    @Override
    public void partDeactivated(IWorkbenchPart part) {

    }

    @Override
    public void partOpened(IWorkbenchPart part) {

        IWorkbenchPage page = UI.getActivePage();

        if (page == null || !page.getPerspective().getId().equals("com.obbebex.tessy.perspective.sce")) {
            return;
        }

        if ((part.getSite().getId()).equals("com.obbebex.tessy.scenarioeditor.navigationView")) {

            // findView returns null when the placeholder is not open, so there is nothing to hide.
            IViewPart placeholder = page.findView("com.obbebex.tessy.scenarioeditor.placeholderView");
            if (placeholder != null) {
                page.hideView(placeholder);
            }

        }

    }

}
