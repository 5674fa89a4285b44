/*
 * Combo cell editor whose list drops down on every kind of activation and which, when editable,
 * accepts typed text as well as list items. doGetValue returns the superclass's index value for a
 * read-only combo and the combo's text for an editable one. doSetValue takes a String as text or
 * an Integer as an index and ignores other types. A selection listener added on activation ends
 * the edit once an item is picked and the list has closed.
 */
package com.obbebex.tessy.ui.commons;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

public class AutoDropComboBoxCellEditor extends ComboBoxCellEditor
{
    public AutoDropComboBoxCellEditor (Composite parent, String[] items, int style, boolean editable)
    {
        // READ_ONLY is added when the combo is not editable; the caller supplies the other style
        // bits, such as SWT.DROP_DOWN.
        super( parent, items, style | ((editable) ? SWT.NONE : SWT.READ_ONLY) );
        init ();
    }

    public AutoDropComboBoxCellEditor (Composite parent, String[] items, boolean editable)
    {
        // Same as the other constructor, with the drop-down style fixed.
        super( parent, items, SWT.DROP_DOWN | ((editable) ? SWT.NONE : SWT.READ_ONLY) );
        init ();
    }
    
    private void init ()
    {
        // Opening the list on mouse, key, programmatic and traversal activation means the user
        // sees the choices as soon as editing starts.
        setActivationStyle( DROP_DOWN_ON_MOUSE_ACTIVATION | DROP_DOWN_ON_KEY_ACTIVATION | DROP_DOWN_ON_PROGRAMMATIC_ACTIVATION | DROP_DOWN_ON_TRAVERSE_ACTIVATION );
    }

    /*
     * (non-Javadoc) Method declared on CellEditor.
     */
    protected Object doGetValue()
    {
        if( 0 != ((getStyle() & SWT.READ_ONLY)) )
        {
            return super.doGetValue();
        }
        else
        {
            String result = "";
            CCombo combo = (CCombo)getControl();
            int index = combo.getSelectionIndex();
            // -1 means the text was typed rather than picked, e.g. typing "abc", which is not in
            // the items, returns "abc".
            if( -1 == index )
            {
                result = combo.getText();
            }
            else
            {
                result = combo.getItem(index);
            }
            return result;
        }
    }

    /*
     * (non-Javadoc) Method declared on CellEditor.
     */
    protected void doSetValue( Object value )
    {
        // Values of any other type leave the combo unchanged.
        if( value instanceof String )
        {
            CCombo combo = (CCombo)getControl();
            combo.setText( (String)value );
        }
        else if( value instanceof Integer )
        {
            super.doSetValue( value );
        }
    }

    /*
     * (non-Javadoc) Method declared on CellEditor.
     */
    public void activate()
    {
        super.activate();
        // apply the value once an item has been picked and the list is closed
        ((CCombo)getControl()).addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent e )
            {
                // While the list is still open, selection changes such as stepping through items
                // with the arrow keys do not end the edit.
                if( false == ((CCombo)getControl()).getListVisible() )
                {
                    focusLost();
                }
            }
        } );

    }
}
