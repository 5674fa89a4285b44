package com.obbebex.ui.commons.form;

import com.obbebex.ui.icons.common.Icon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Simple client to present multiple messages in a form.
 */
public class MessageClient
{
    private final Form form;
    private final Composite client;
    private final Label imageLabel;
    private final Label textLabel;
    
    private String infoMessage;
    private String warningMessage;
    private String errorMessage;
    
    /**
     * Creates a new client in the head of the given form. The given toolkit will be used to create
     * sub-controls.
     * 
     * @param toolkit The FormToolkit used to create the sub-controls.
     * @param form The form in which the client is created.
     * @throws NullPointerException If one of the arguments is <code>null</code>.
     */
    public MessageClient(final FormToolkit toolkit, final Form form)
    {
        // The composite goes into the form head and becomes its head client below. A null
        // background makes the controls use their parent's default background, so they blend into
        // the head.
        Composite client = toolkit.createComposite(form.getHead(), SWT.WRAP);
        client.setBackground(null);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        client.setLayout(layout);
        client.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        this.form = form;
        this.client = client;
        this.imageLabel = toolkit.createLabel(client, "");
        this.imageLabel.setBackground(null);
        this.textLabel = toolkit.createLabel(client, "", SWT.WRAP);
        this.textLabel.setBackground(null);
        this.textLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        form.setHeadClient(this.client);
    }
    
    /**
     * Sets the info message to show.
     */
    public void setInfoMessage(final String message)
    {
        this.infoMessage = message;
        this.update();
    }
    
    /**
     * Sets the warning message to show.
     */
    public void setWarningMessage(final String message)
    {
        this.warningMessage = message;
        this.update();
    }
    
    /**
     * Sets the error message to show.
     */
    public void setErrorMessage(final String message)
    {
        this.errorMessage = message;
        this.update();
    }
    
    /**
     * Updates the form with the set messages.
     */
    private void update()
    {
        try
        {
            // Redraw is suspended while the image and text both change. The finally block turns it
            // back on even if an icon lookup throws.
            this.client.setRedraw(false);
            Image image = null;
            String text = "";
            // Priority is error, then warning, then info. A null or empty message counts as unset,
            // so clearing the error reveals a stored warning or info.
            if ((this.errorMessage != null)
                && (!this.errorMessage.isEmpty()))
            {
                image = Icon.ERROR.getImage();
                text = this.errorMessage;
            }
            else if ((this.warningMessage != null)
                     && (!this.warningMessage.isEmpty()))
            {
                image = Icon.WARNING.getImage();
                text = this.warningMessage;
            }
            else if ((this.infoMessage != null)
                     && (!this.infoMessage.isEmpty()))
            {
                image = Icon.INFORMATION.getImage();
                text = this.infoMessage;
            }
            // With no message set, the image is null and the text is "", which clears both labels.
            this.imageLabel.setImage(image);
            this.textLabel.setText(text);
        }
        finally
        {
            this.client.setRedraw(true);
        }
        // The form is laid out again because a wrapped text can change the height of the head.
        this.form.layout();
    }
}
