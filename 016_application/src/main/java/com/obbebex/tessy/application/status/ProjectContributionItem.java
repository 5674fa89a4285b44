/*
 * Shows one line of project information in the workbench status line as a bold read-only text
 * after a label, both supplied by subclasses through getLabel and getText. createControl takes the
 * current project from the service registry, builds the widgets, then registers two listeners with
 * the event dispatcher: the item itself for environment events and an inner listener for project
 * load or environment events. Project events replace the stored project and refresh the text;
 * environment events only refresh the text with the same project. dispose unregisters both
 * listeners.
 */
package com.obbebex.tessy.application.status;

import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.common.api.EnvironmentProvider;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.event.api.ModelChangedEvent;
import com.obbebex.tessy.ui.event.api.ModelChangedListener;
import com.obbebex.tessy.ui.event.api.TessyEventDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Base class to contribute project information to workbench status line
 */
abstract class ProjectContributionItem extends WorkbenchWindowControlContribution implements
		ModelChangedListener<EnvironmentProvider> {

	/**
	 * Writes the outer project field, which both the displayed text and the double-click handler
	 * read.
	 */
	private class ProjectEventListener implements ModelChangedListener<Project> {

		@Override
		public Class<Project> getFilterType() {
			return Project.class;
		}

		@Override
		public Set<com.obbebex.tessy.model.common.api.event.TessyEvent.Type> getEventTypes() {
			return EnumSet.of(TessyEvent.Type.LOADED, TessyEvent.Type.ENVIRONMENT);
		}

		@Override
		public void modelChanged(ModelChangedEvent<Project> evt) {
			// Copies the event objects so the last one can be picked by index; an empty event
			// leaves the project and text unchanged.
			List<Project> projects = new ArrayList<Project>(evt.getObjects());
			if (projects.isEmpty()) {
				return;
			}
			// With several projects the last one wins: an event carrying A then B shows B.
			project = projects.get(projects.size() - 1);
			updateText();
			// Forces the parent contribution manager to update after the text changes.
			getParent().update(true);
		}
	}

	private Project project;
	private Text text;
	private final ModelChangedListener<Project> projectListener = new ProjectEventListener();

	protected Control createControl(Composite parent) {
		project = Services.require(TessyService.class).getProject();

		Composite top = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 2;
		top.setLayout(layout);
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
		new Label(top, SWT.NONE).setText(getLabel());
		text = new Text(top, SWT.READ_ONLY);
		text.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		text.setToolTipText("ALT + double-click to open directory");
		text.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Only ALT double-clicks with a project set do anything; the displayed text goes
				// through project.expand to get a file name, and a path that does not exist is
				// ignored.
				if ((e.stateMask & SWT.ALT) != 0 && project != null) {
					String fileName = project.expand(text.getText());
					File file = new File(fileName);
					if (!file.exists()) {
						return;
					}
					// A file opens its parent directory; a directory is opened as it is.
					if (file.isFile()) {
						file = file.getParentFile();
					}
					Program.launch(file.getAbsolutePath());
				}
			}
		});

		// Listeners are added only after text exists, because every handler calls updateText,
		// which writes to text.
		Services.require(TessyEventDispatcher.class).addListener(this);
		Services.require(TessyEventDispatcher.class).addListener(projectListener);

		updateText();

		return top;
	}

	@Override
	public void dispose() {
		// Removes the same two listeners that createControl added.
		Services.require(TessyEventDispatcher.class).removeListener(this);
		Services.require(TessyEventDispatcher.class).removeListener(projectListener);
		super.dispose();
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	public Class<EnvironmentProvider> getFilterType() {
		return EnvironmentProvider.class;
	}

	@Override
	public Set<TessyEvent.Type> getEventTypes() {
		return EnumSet.of(TessyEvent.Type.ENVIRONMENT);
	}

	@Override
	public void modelChanged(ModelChangedEvent<EnvironmentProvider> evt) {
		updateText();
	}

	private void updateText() {
		text.setText(getText(project));
	}

	protected abstract String getLabel();

	protected abstract String getText(Project project);
}
