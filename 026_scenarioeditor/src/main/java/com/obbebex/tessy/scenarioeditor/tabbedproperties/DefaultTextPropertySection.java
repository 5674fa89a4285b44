/*
 * Base for tabbed property sections that edit scenario data through text fields. A section
 * registers with the scenario controller only while shown and refreshes on each scenario change.
 * Modify events mark it dirty, and focus loss, Enter in a text field or a save request make the
 * subclass's updateData write values back.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.views.ScenarioControllerListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

public abstract  class DefaultTextPropertySection extends AbstractPropertySection implements ScenarioControllerListener, ModifyListener, FocusListener, KeyListener {
	
	private Font font;
	/**
	 * Set by modify events through setDirty and cleared by subclasses once updateData has stored
	 * the values.
	 */
	protected boolean isDirty = false;
	
	public void setDirty(boolean dirty) {
		// Only the change from clean to dirty marks the controller dirty; the section leaves the
		// listener list during that call so it is not among the listeners while the controller is
		// updated.
		if(dirty && !this.isDirty) {
			ScenarioEditorController.getInstance().removeScenarioChangeListener(this);
			ScenarioEditorController.getInstance().setDirty(true);
			ScenarioEditorController.getInstance().addScenarioChangeListener(this);
		}
		this.isDirty = dirty;
	}

	@Override
	public void aboutToBeShown() {
		ScenarioEditorController.getInstance().addScenarioChangeListener(this);
	}
	
	@Override
	public void aboutToBeHidden() {
		ScenarioEditorController.getInstance().removeScenarioChangeListener(this);
	}
	
	@Override
	public void saveRequested() {
		updateData();
	}
	
	protected abstract void updateData();

	private Composite parent;
	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		this.parent = parent;
	}
	
	@Override
	public void scenarioChanged() {
		refresh();
}

	@Override
	public void modifyText(ModifyEvent event) {
		setDirty(true);
}

	@Override
	public void focusGained(FocusEvent event) {
	
}

	@Override
	public void focusLost(FocusEvent event) {
		updateData();
	}

	@Override
	public void keyPressed(KeyEvent e) {
	
}

	@Override
	public void keyReleased(KeyEvent e) {
		// Enter in a Text field stores the values and then reloads them, so the fields show what
		// the model now holds.
		if(e.keyCode == SWT.CR && e.getSource() instanceof Text) {
			updateData();
			refresh();
		}
}

	protected void setTitleFontSize(Section section) {
		Font oldFont = section.getFont();	
		// Builds an 11-point bold font from the current font's first face and keeps it in a field
		// so dispose can free it.
		font = new Font(oldFont.getDevice(), oldFont.getFontData()[0].getName(), 11, SWT.BOLD);
		section.setFont(font);
	}

	
	@Override
	public void dispose() {
		super.dispose();
		if(font!=null) font.dispose();
	}
}
