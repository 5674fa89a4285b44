package com.obbebex.tessy.views.properties.sections;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.views.properties.tabbed.AbstractPropertySection;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Base of the property sections that show one selected object of a view: setInput keeps the
 * first selected element as selectedObject and calls inputChanged; a section that changed the
 * object calls updateViewer so the view shows it. Subclasses build their controls into a form
 * they keep as self, made of titled sections (createSection).
 */
public abstract class AbstractObjectSection<T> extends AbstractPropertySection
{
    /** Background of the read-only texts. */
    protected static final Color BG_NOT_EDITABLE = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);

    protected T selectedObject;
    protected Control self;
    protected IPageSite pageSite;

    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage)
    {
        super.createControls(parent, tabbedPropertySheetPage);
        // Kept for subclasses that need the property page's site.
        pageSite = tabbedPropertySheetPage.getSite();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setInput(IWorkbenchPart part, ISelection selection)
    {
        super.setInput(part, selection);
        // An empty or non-structured selection keeps the previous selectedObject and does not call
        // inputChanged.
        if (selection instanceof IStructuredSelection && !selection.isEmpty())
        {
            // Only the first element is taken. The cast is unchecked, so a wrong type fails only
            // where a subclass uses it as T.
            selectedObject = (T) ((IStructuredSelection) selection).getFirstElement();
            inputChanged();
        }
    }

    @Override
    public boolean shouldUseExtraSpace()
    {
        // Extra space and scrolling go together: a section that scrolls takes the page's whole
        // height.
        return showScrollbars();
    }

    /** Called when the selected object changed; selectedObject holds it. */
    protected abstract void inputChanged();

    /** Makes the view show the changes made to selectedObject. */
    protected abstract void updateViewer();

    /** true lets the section take the page's whole height, so its form scrolls. */
    protected boolean showScrollbars()
    {
        return false;
    }

    /** Creates a section with a title bar and returns its client composite. */
    protected Composite createSection(Composite parent, String title, int style)
    {
        // TITLE_BAR is always added to the given style.
        Section section = getWidgetFactory().createSection(parent, ExpandableComposite.TITLE_BAR | style);
        section.setText(title);
        section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Composite client = getWidgetFactory().createComposite(section);
        // As the section's client, the composite is shown and hidden with the section.
        section.setClient(client);
        return client;
    }

    /** A one-column layout with the given spacing between and around its children. */
    protected GridLayout getGridLayout(int spacing)
    {
        // GridLayout has one column by default. Only the horizontal spacing and side margins take
        // the value; the vertical spacing and top and bottom margins keep their defaults.
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = spacing;
        layout.marginWidth = spacing;
        return layout;
    }
}
