/*
 * Limits the inherited perspective dialog to a fixed list of ten perspective ids, which
 * getAllowedPerspectiveIds returns.
 */
package com.obbebex.tessy.application.dialog;

import org.eclipse.swt.widgets.Shell;

public class ShowPerspectiveDialog extends com.obbebex.ite.ui.views.dialog.ShowPerspectiveDialog {

	public ShowPerspectiveDialog( Shell parentShell ) {
		super( parentShell );
	}

	/**
	 * A new array is built on each call, so a caller that changes the result does not affect later
	 * calls.
	 */
	@Override
	protected String[] getAllowedPerspectiveIds() {
		return new String[] {
				"com.obbebex.ite.perspective.requirement.views.Perspective", //$NON-NLS-1$
				"com.obbebex.tessy.perspective.overview", //$NON-NLS-1$
				"com.obbebex.tessy.perspective.tie", //$NON-NLS-1$
				"com.obbebex.tessy.perspective.cte", //$NON-NLS-1$
				"com.obbebex.tessy.perspective.tde", //$NON-NLS-1$
				"com.obbebex.tessy.perspective.sce", //$NON-NLS-1$
				"com.obbebex.tessy.perspective.cv", //$NON-NLS-1$
				"com.obbebex.tessy.perspective.ida", //$NON-NLS-1$
				"com.obbebex.tessy.perspective.support", //$NON-NLS-1$
				"com.obbebex.ite.importer.perspective.Perspective", //$NON-NLS-1$
		};
	}
}
