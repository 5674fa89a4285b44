/*
 * Edits the user code snippet currently selected in the scenario editor controller, in a
 * multi-line text on a white form. CodeViewController loads the snippet text and writes it back.
 * Edits set a dirty flag that also marks the scenario dirty. doSave writes back only while dirty
 * and then notifies the scenario listeners. Saves happen on focus loss, on text or view disposal
 * and on save requests; focus gain and scenario changes reload the text.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.UsercodeText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.ViewPart;

public class CodeView extends ViewPart {

	private Form sform;

	private FormToolkit formToolkit;
	private UsercodeText text;

	private CodeViewController controller;

	private Color bgColor;

	private String code;
	private ModifyListener modifyListener=null;

	private boolean isDirty = false;

	private ScenarioControllerAdapter scChangeListener;

	private boolean bModifyText = true;
	
	public CodeView() {
		super();

	}

	public void createPartControl(Composite parent) {

		System.out.println(new StringBuilder().append("init ").append(
				CodeView.class).toString());

		// The controller must exist before getInitialInput fills the text below.
		initController();

		formToolkit = new FormToolkit(parent.getDisplay());
		bgColor = formToolkit.getColors().createColor("bgColor", 255, 255, 255);
		parent.setBackground(bgColor);

		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginBottom = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.verticalIndent = 0;
		gridData.horizontalIndent = 0;

		GridData gridData1 = new GridData();
		gridData1.grabExcessHorizontalSpace = true;
		gridData1.grabExcessVerticalSpace = true;
		gridData1.horizontalAlignment = GridData.FILL;
		gridData1.verticalAlignment = GridData.FILL;
		gridData1.verticalIndent = 0;
		gridData1.horizontalIndent = 0;

		sform = formToolkit.createForm(parent);

		sform.getBody().setLayout(layout);
		sform.setLayoutData(gridData);

		text = new UsercodeText(sform.getBody(), SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL);

		// The text is filled before the modify listener is attached, so loading it does not mark
		// the view dirty.
		text.setText(getInitialInput());

		text.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				doSave();
				
			}
		});

		text.setLayoutData(gridData1);

		

		text.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				// The reload runs with the listener detached, so it does not count as an edit;
				// focus loss has already saved any pending change.
				text.removeModifyListener(modifyListener);
				text.setText(getInitialInput());
				text.addModifyListener(modifyListener);
				
			}

			@Override
			public void focusLost(FocusEvent e) {
				doSave();
			}
		});

		modifyListener = new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				// bModifyText is cleared while refresh reloads the text, so only user edits
				// mark the view dirty.
				if (bModifyText) {
					setDirty(true);

				}

			}
		};
		text.addModifyListener(modifyListener);
	

		scChangeListener = new ScenarioControllerAdapter() {

			@Override
			public void scenarioChanged() {
				refresh();
			}

			// Only saves when there are unsaved edits.
			public void saveRequested() {
				if (isDirty) {
					CodeView.this.doSave();
				}
			}

		};

		ScenarioEditorController.getInstance().addScenarioChangeListener(
				scChangeListener);
	}

	public void setEditable(boolean isEditible) {

		text.setEditable(isEditible);
		if (!isEditible) {
			// A read-only text blends with its parent; an editable one sits on the white form
			// colour.
			text.getParent().setBackground(text.getBackground());
		} else {
			text.getParent().setBackground(bgColor);
		}

	}

	protected void initController() {
		controller = new CodeViewController();

	}

	private String getInitialInput() {
		String code = controller.getInitialInput();

		return (code != null) ? code : "";
	}

	public void setDirty(boolean dirty) {
	
		if (dirty && !isDirty) {
			// This runs only on the change from clean to dirty. The view's own listener is
			// detached for the controller's setDirty call and reattached afterwards.
			ScenarioEditorController.getInstance().removeScenarioChangeListener(
					scChangeListener);
			ScenarioEditorController.getInstance().setDirty(true);

			ScenarioEditorController.getInstance().addScenarioChangeListener(
					scChangeListener);

		}

		this.isDirty = dirty;
	}

	/**
	 * Dient dazu den Focus auf das Textfeld zu setzen
	 */
	public void setFocus() {

		if (text != null && !text.isDisposed()) {
			text.setFocus();
		}
	}

	public void dispose() {
		// Saves before the text is disposed, while its content can still be read.
		doSave();

		super.dispose();
		text.dispose();
		formToolkit.dispose();
		sform.dispose();
		ScenarioEditorController.getInstance().removeScenarioChangeListener(
				scChangeListener);

	}

	public void doSave() {

		if (isDirty) {
			code = text.getText();
			// Writes the text into the snippet loaded last, then takes the currently selected
			// snippet. The notification below triggers this view's refresh, which reloads the text
			// with bModifyText cleared, and only afterwards is the dirty flag reset.
			controller.safeState(code);

			ScenarioEditorController.getInstance().notifyScenarioChanged();

			setDirty(false);
		}

	}

	public CodeViewController getController() {
		return controller;
	}

	public void setController(CodeViewController controller) {
		this.controller = controller;
	}

	public void refresh() {
		if (text != null && !text.isDisposed()) {
			// Cleared around setText so the reload is not treated as a user edit.
			bModifyText = false;
			text.setText(getInitialInput());
			bModifyText = true;

		}
	}

}
