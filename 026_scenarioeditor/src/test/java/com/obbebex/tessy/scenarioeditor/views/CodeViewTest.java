/*
 * Builds CodeView on a bare Shell under the thread's current Display, or a new one, with the
 * controller obtained through getInstance(false). It checks the background colour and how typed
 * text is saved. The view's widgets are reached by position: the shell's first child is a Form,
 * and the first child of that Form's body is the StyledText. The controller's user code is state
 * shared between tests, so the saving test sets it back to null at the end.
 */
package com.obbebex.tessy.scenarioeditor.views;

import static org.junit.Assert.assertEquals;

import com.obbebex.tessy.sce.api.UserCode;
import com.obbebex.tessy.sce.impl.UserCodeImpl;
import com.obbebex.tessy.scenarioeditor.actions.ActionStorage;
import com.obbebex.tessy.scenarioeditor.actions.GlobalSaveAction;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.Test;

/**
 * The Code view opened, closed and opened again while another view's form toolkit (as the IDA
 * perspective's) holds white from the display's shared colours; a code fragment edited in it.
 */
public class CodeViewTest {

	@Test
	public void codeViewOpensAgainAfterAnotherViewTookWhite() {
		// Reuses a display that an earlier test made on this thread, and otherwise creates one.
		Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		// the controller without a workbench; a code fragment is not selected
		ScenarioEditorController.getInstance(false);
		FormToolkit other = new FormToolkit(display);
		// White is created in the other toolkit's colour registry first, so every opening of the
		// view happens while that colour is already held.
		other.getColors().createColor("white", 255, 255, 255);
		// Two rounds: the second view opens after the first has been disposed, and both must give
		// a white background.
		for (int i = 0; i < 2; i++) {
			Shell shell = new Shell(display);
			CodeView view = new CodeView();
			view.createPartControl(shell);
			assertEquals(new RGB(255, 255, 255), shell.getBackground().getRGB());
			view.dispose();
			shell.dispose();
		}
		// The other toolkit is disposed only after both views have gone.
		other.dispose();
	}

	@Test
	public void textTypedIntoAFreshlyOpenedCodeViewIsSaved() {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		ActionStorage.addAction(new GlobalSaveAction());
		// A fresh fragment is handed to the controller before the view is built, so the view edits
		// this object.
		UserCode code = new UserCodeImpl(null);
		ScenarioEditorController.getInstance(false).setUserCode(code);
		Shell shell = new Shell(display);
		CodeView view = new CodeView();
		view.createPartControl(shell);
		// the user types; losing the focus saves the view
		((StyledText) ((Form) shell.getChildren()[0]).getBody().getChildren()[0]).setText("x = 1;");
		// doSave is called directly, taking the place of the focus loss.
		view.doSave();
		assertEquals("x = 1;", code.getCode());
		view.dispose();
		shell.dispose();
		// Reset so that later tests find no fragment selected.
		ScenarioEditorController.getInstance(false).setUserCode(null);
	}

	@Test
	public void textTypedWithoutACodeFragmentIsSavedNowhere() {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		ActionStorage.addAction(new GlobalSaveAction());
		ScenarioEditorController.getInstance(false).setUserCode(null);
		Shell shell = new Shell(display);
		CodeView view = new CodeView();
		view.createPartControl(shell);
		((StyledText) ((Form) shell.getChildren()[0]).getBody().getChildren()[0]).setText("x = 1;");
		// The test passes as long as doSave returns without an exception when there is no
		// fragment.
		view.doSave();
		view.dispose();
		shell.dispose();
	}
}
