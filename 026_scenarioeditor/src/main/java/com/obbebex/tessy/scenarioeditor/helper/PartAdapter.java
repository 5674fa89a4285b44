package com.obbebex.tessy.scenarioeditor.helper;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A part listener that does nothing; subclasses override the events they follow.
 */
public class PartAdapter implements IPartListener {

	/**
	 * Every event is ignored here; a subclass overrides only the events it follows and inherits
	 * empty bodies for the rest.
	 */
	@Override
	public void partActivated(IWorkbenchPart part) {
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {
	}

	@Override
	public void partClosed(IWorkbenchPart part) {
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {
	}

	@Override
	public void partOpened(IWorkbenchPart part) {
	}
}
