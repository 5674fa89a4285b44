/*
 * Lets the user choose a data format for one value from a combo box. The constructor trims the
 * full IFDataFormat list to the formats that fit the value's type. The combo then shows those
 * formats by their wording and preselects the value's current format, or NONE for a null value. On
 * OK the combo selection replaces the stored format, which callers read with getDataFormat
 * afterwards.
 */
package com.obbebex.tessy.ui.commons.dialog;

import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

@SuppressWarnings("javadoc")
public class SetDataFormatDialog extends PersistableDialog {

    private static final String DIALOG_TITLE = "Convert to Data Format";
    private static final String FORM_TITLE = "Select Data Format";

    /**
     * Built once in the constructor, in the declaration order of IFDataFormat.values(), minus CHAR
     * or STRING where these do not apply.
     */
    private final List<IFDataFormat> allowedDataFormats;

    /**
     * Starts as the value's current format and is replaced only on OK, so a cancelled dialog
     * reports the initial format.
     */
    private IFDataFormat dataFormat;

    private ComboViewer viewer;

    public SetDataFormatDialog(Shell parentShell, IFObject value) {
        super(parentShell);

        List<IFDataFormat> allowedDataFormats = new ArrayList<IFDataFormat>(Arrays.asList(IFDataFormat.values()));

        // A null value fails both checks, so both CHAR and STRING are removed.
        if (!isCharFormatAllowed(value)) {
            allowedDataFormats.remove(IFDataFormat.CHAR);
        }

        if (!isStringFormatAllowed(value)) {
            allowedDataFormats.remove(IFDataFormat.STRING);
        }

        this.allowedDataFormats = allowedDataFormats;
        this.dataFormat = value == null ? IFDataFormat.NONE : value.getDataFormat();
    }

    @Override
    public void create() {
        super.create();
        // Runs after super.create(), once the shell and its contents exist.
        setPreferredSize();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(DIALOG_TITLE);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final FormToolkit toolkit = new FormToolkit(parent.getDisplay());

        final Form form = toolkit.createForm(parent);
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        form.setText(FORM_TITLE);
        form.setForeground(ColorDescriptor.BLACK.getColor());

        final Composite body = form.getBody();
        body.setLayout(new GridLayout());
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final Section section = toolkit.createSection(body, Section.TITLE_BAR | Section.EXPANDED);
        section.setText("Data Format");
        section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final Composite client = toolkit.createComposite(section);
        client.setLayout(new GridLayout());
        client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        section.setClient(client);

        viewer = new ComboViewer(client);
        viewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new DataFormatLabelProvider());
        viewer.setInput(allowedDataFormats.toArray());
        // Preselects the format the value already has.
        viewer.setSelection(new StructuredSelection(dataFormat));

        return parent;
    }

    @Override
    protected Control createButtonBar(Composite parent) {
        Control buttonBar = super.createButtonBar(parent);
        buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
        parent.setBackground(ColorDescriptor.WHITE.getColor());
        return buttonBar;
    }

    @Override
    protected void okPressed() {
        // Reads the combo's selection as an IFDataFormat before the dialog closes, while the
        // widget still exists.
        dataFormat = UI.getSelectedElement(viewer.getSelection(), IFDataFormat.class);
        super.okPressed();
    }

    public IFDataFormat getDataFormat() {
        return dataFormat;
    }

    private static boolean isCharFormatAllowed(IFObject value) {
        if (value == null) {
            return false;
        }

        // A substring test, so any type string containing "char", for example "unsigned char",
        // allows CHAR.
        return value.getTypeString().contains("char");
    }

    /**
     * All three checks must pass. A one-dimensional char array allows STRING, while a
     * two-dimensional char array or a plain char does not.
     */
    private static boolean isStringFormatAllowed(IFObject value) {
        if (value == null) {
            return false;
        }

        if (!value.getTypeString().contains("char")) {
            return false;
        }

        if (!(value instanceof IFArray)) {
            return false;
        }

        IFArray arrayValue = (IFArray) value;
        if (arrayValue.getDimensions().size() != 1) {
            return false;
        }

        return true;
    }

    /**
     * Shows each format's wording and falls back to LabelProvider's default text for anything
     * else.
     */
    private static class DataFormatLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof IFDataFormat) {
                return ((IFDataFormat) element).getWording();
            }
            return super.getText(element);
        }

    }

}
