/*
 * Lets the user pick one registered workbench view from a tree in which the views are grouped into
 * categories. createDialogArea builds a TreeViewer whose input is a ViewInput built from the view
 * registry. ViewInput filters the descriptors and sorts them into categories, which the content
 * provider exposes as root rows with their views as children. Each selection change and each
 * double-click runs updateUI, which stores the selected view's id in viewId and enables OK only
 * when that id is non-null. Callers read the choice with getViewId once the dialog has closed.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.icons.common.Icon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.views.IViewDescriptor;

public class ShowViewDialog extends PersistableDialog {

	private TreeViewer	viewer;
	private String		viewId;

	public ShowViewDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	public void create() {
		// updateUI reads the OK button, which exists only after super.create has built the button
		// bar, so it must run after this call.
		super.create();
		updateUI();
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Show View");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setSorter(new ViewSorter());
		viewer.addSelectionChangedListener(new ViewSelectionListener());
		viewer.getTree().addSelectionListener(new ViewDefaultSelectionListener());
		// Every category is expanded at once, so its views are visible without the user opening
		// it.
		viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
		viewer.setInput(new ViewInput(UI.getWorkbench().getViewRegistry().getViews()));
		return parent;
	}

	/**
	 * viewId becomes null when no ViewDescriptor is selected or when the placeholder row is
	 * selected, because the placeholder's id is null. In both cases OK is disabled.
	 */
	private void updateUI() {
		ViewDescriptor view = UI.getSelectedElement(viewer.getSelection(), ViewDescriptor.class);
		viewId = view == null ? null : view.getId();
		getButton(IDialogConstants.OK_ID).setEnabled(viewId != null);
	}

	/**
	 * Returns the id last stored by updateUI, or null if no real view was selected.
	 */
	public String getViewId() {
		return viewId;
	}

	/**
	 * Handles double-click or Enter on a row. It refreshes the state first so that the enabled
	 * check reflects the activated row, then confirms as if OK had been pressed. A category or
	 * placeholder row does nothing.
	 */
	private class ViewDefaultSelectionListener extends SelectionAdapter {

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			updateUI();
			if (getButton(IDialogConstants.OK_ID).isEnabled())
				okPressed();
		}
	}

	private class ViewSelectionListener implements ISelectionChangedListener {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			updateUI();
		}
	}

	/**
	 * Splits the registry descriptors into three categories. The debug category is only offered
	 * while the debug perspective is active.
	 */
	private static class ViewInput {

		/**
		 * Ids starting with any of these prefixes are dropped unless the id is in one of the two
		 * keep lists below.
		 */
		private static final List<String> excludedPrefixes = Arrays.asList("org.eclipse", "com.obbebex.ite", "com.obbebex.ui.commons",
				"com.obbebex.tessy.perspective.sce", "com.obbebex.tessy.scenarioeditor", "com.obbebex.tessy.perspective.support");

		private static final List<String> excludedViewIds = Arrays.asList(
				"com.obbebex.additional.editor.views.view.CCDLFunctionAndMacroView",
				"com.obbebex.tessy.perspective.ida.CompareView",
				"com.obbebex.tessy.perspective.ida.CompareViewPlaceholder",
				"com.obbebex.tessy.views.PlotPrintView",
				"com.obbebex.tessy.perspective.cte.ClassificationTreeView",
				"com.obbebex.tessy.perspective.tde.TestdataView",
				"com.obbebex.tessy.perspective.tie.TIEView", "com.obbebex.tessy.perspective.cv.dcview");

		/**
		 * These ids are kept even when they match an excluded prefix, and they go into the first
		 * category.
		 */
		private static final List<String> additionalTessyViewIds = Arrays.asList(
				"com.obbebex.ite.perspective.testcase.views.LinkMatrixView", "com.obbebex.ui.views.SuspiciousView",
				"com.obbebex.ite.note.view.NoteView", "org.eclipse.ui.views.ProgressView");

		/**
		 * These ids are kept despite the excluded prefixes and go into the debug category.
		 */
		private static final List<String> debugViewIds = Arrays.asList("org.eclipse.debug.ui.BreakpointView",
				"org.eclipse.cdt.dsf.debug.ui.disassembly.view", "org.eclipse.debug.ui.DebugView", "org.eclipse.debug.ui.ExpressionView",
				"org.eclipse.ui.views.ContentOutline", "org.eclipse.ui.views.ProblemView", "org.eclipse.debug.ui.RegisterView",
				"org.eclipse.ui.views.TaskList", "org.eclipse.debug.ui.VariableView");

		private static final String TESSY_PREFIX = "com.obbebex.tessy";

		private final ViewCategory	tessyViews;
		private final ViewCategory	debugViews;
		private final ViewCategory	otherViews;
		/**
		 * Evaluated once, when the input is built. It needs an active page that has a perspective.
		 */
		private final boolean		showDebugViews = UI.getActivePage().getPerspective().getId().equals("org.eclipse.debug.ui.DebugPerspective");

		public ViewInput(IViewDescriptor[] views) {
			tessyViews = new ViewCategory("Tessy", Icon.TESSY);
			debugViews = new ViewCategory("Debug", Icon.DEBUG);
			otherViews = new ViewCategory("User Plugins", Icon.USER);
			// The first-category test runs before the debug test. For example,
			// org.eclipse.ui.views.ProgressView starts with an excluded prefix, but it is in
			// additionalTessyViewIds, so include keeps it and it lands in the first category.
			for (IViewDescriptor view : views) {
				if (!include(view))
					continue;
				if (view.getId().startsWith(TESSY_PREFIX) || additionalTessyViewIds.contains(view.getId()))
					tessyViews.addView(view);
				else if (debugViewIds.contains(view.getId()))
					debugViews.addView(view);
				else
					otherViews.addView(view);
			}
		}

		/**
		 * The keep lists are checked before the exclusions, so a listed id always survives. Any id
		 * that matches neither an excluded prefix nor an excluded id is kept.
		 */
		private static boolean include(IViewDescriptor view) {
			String id = view.getId();
			if (additionalTessyViewIds.contains(id))
				return true;
			if (debugViewIds.contains(id))
				return true;
			for (String prefix : excludedPrefixes)
				if (id.startsWith(prefix))
					return false;
			if (excludedViewIds.contains(id))
				return false;
			return true;
		}

		/**
		 * Roots come out in a fixed order: first, debug (only when shown), then user plugins.
		 * Debug views are still collected while the debug category is hidden.
		 */
		public ViewCategory[] getCategories() {
			List<ViewCategory> categories = new ArrayList<ViewCategory>();
			categories.add(tessyViews);
			if (showDebugViews)
				categories.add(debugViews);
			categories.add(otherViews);
			return categories.toArray(new ViewCategory[categories.size()]);
		}

	}

	/**
	 * A root row of the tree. It holds wrapped descriptors in registry order; ViewSorter orders
	 * them for display.
	 */
	private static class ViewCategory {
		private final String		label;
		private final Icon			icon;
		private final List<ViewDescriptor>	views;

		public ViewCategory(String label, Icon icon) {
			this.views = new ArrayList<ViewDescriptor>();
			this.label = label;
			this.icon = icon;
		}

		public String getLabel() {
			return label;
		}

		public Image getImage() {
			return icon.getImage();
		}

		/**
		 * An empty category yields a single placeholder, so the row still has a child that reads
		 * "No views available".
		 */
		public ViewDescriptor[] getViews() {
			if (views.isEmpty())
				return new ViewDescriptor[] { new NullViewDescriptor(this) };
			return views.toArray(new ViewDescriptor[views.size()]);
		}

		/**
		 * Wraps the registry descriptor and records this category as its parent for getParent.
		 */
		ViewDescriptor addView(IViewDescriptor view) {
			ViewDescriptor result = new ViewDescriptor(view.getId(), view.getLabel(), view.getImageDescriptor(), this);
			views.add(result);
			return result;
		}

	}

	/**
	 * Dialog-side copy of a registry view's id, label and image, plus the category that owns it.
	 */
	private static class ViewDescriptor {
		private final String			id;
		private final String			label;
		private final ImageDescriptor	imageDescriptor;
		private final ViewCategory		category;

		public ViewDescriptor(String id, String label, ImageDescriptor imageDescriptor, ViewCategory category) {
			this.id = id;
			this.label = label;
			this.imageDescriptor = imageDescriptor;
			this.category = category;
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		public ImageDescriptor getImageDescriptor() {
			return imageDescriptor;
		}

		public ViewCategory getCategory() {
			return category;
		}
	}

	/**
	 * The placeholder row. Its null id makes the label provider use italics and keeps OK disabled.
	 */
	private static class NullViewDescriptor extends ViewDescriptor {
		public NullViewDescriptor(ViewCategory category) {
			super(null, "No views available", null, category);
		}
	}

	private static class ViewContentProvider implements ITreeContentProvider {

		@Override
		public void dispose() {}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

		@Override
		public Object[] getElements(Object inputElement) {
			return inputElement instanceof ViewInput ? ((ViewInput) inputElement).getCategories() : null;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			return parentElement instanceof ViewCategory ? ((ViewCategory) parentElement).getViews() : null;
		}

		@Override
		public Object getParent(Object element) {
			return element instanceof ViewDescriptor ? ((ViewDescriptor) element).getCategory() : null;
		}

		/**
		 * This is always true for a category, because getViews never returns an empty array.
		 */
		@Override
		public boolean hasChildren(Object element) {
			return element instanceof ViewCategory ? ((ViewCategory) element).getViews().length > 0 : false;
		}

	}

	/**
	 * Supplies the text, icon, font and colour for each row. It owns the view images it creates.
	 */
	private static class ViewLabelProvider extends ColumnLabelProvider {

		private final Map<ImageDescriptor, Image>	images;

		public ViewLabelProvider() {
			super();
			this.images = new HashMap<ImageDescriptor, Image>();
		}

		@Override
		public String getText(Object element) {
			if (element instanceof ViewCategory)
				return ((ViewCategory) element).getLabel();
			if (element instanceof ViewDescriptor)
				return ((ViewDescriptor) element).getLabel();
			return null;
		}

		@Override
		public Image getImage(Object element) {
			if (element instanceof ViewCategory)
				return ((ViewCategory) element).getImage();
			if (element instanceof ViewDescriptor) {
				ImageDescriptor descriptor = ((ViewDescriptor) element).getImageDescriptor();
				if (descriptor == null)
					return null;
				// Cached per descriptor, so each image is created only once and is disposed
				// together with the provider.
				Image image = images.get(descriptor);
				if (image == null) {
					image = descriptor.createImage();
					images.put(descriptor, image);
				}
				return image;
			}
			return null;
		}

		@Override
		public Font getFont(Object element) {
			if (element instanceof ViewCategory)
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
			if (element instanceof ViewDescriptor) {
				ViewDescriptor view = (ViewDescriptor) element;
				// A null id marks the placeholder row.
				if (view.getId() == null)
					return JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
			}
			return null;
		}

		/**
		 * Views that are already open on the active page are drawn dark gray. Every call scans the
		 * page's view references.
		 */
		@Override
		public Color getForeground(Object element) {
			if (element instanceof ViewDescriptor) {
				for (IViewReference view : UI.getActivePage().getViewReferences())
					if (view.getId().equals(((ViewDescriptor) element).getId()))
						return ColorDescriptor.getColor(SWT.COLOR_DARK_GRAY);
			}
			return null;
		}

		/**
		 * Disposes only the images this provider created; category icons come from Icon and are
		 * left alone.
		 */
		@Override
		public void dispose() {
			for (Image image : images.values())
				image.dispose();
			images.clear();
			super.dispose();
		}

	}

	/**
	 * Orders views within a category by label. Pairs involving categories compare as equal, so
	 * this sorter does not reorder categories.
	 */
	private static class ViewSorter extends ViewerSorter {
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof ViewDescriptor && e2 instanceof ViewDescriptor)
				return ((ViewDescriptor) e1).getLabel().compareTo(((ViewDescriptor) e2).getLabel());
			return 0;
		}
	}
}
