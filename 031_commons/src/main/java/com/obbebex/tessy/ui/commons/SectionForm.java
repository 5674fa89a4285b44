/*
 * Composite holding a header pinned across the top and an optional body that fills the space below
 * it, both placed with FormLayout attachments.
 */
package com.obbebex.tessy.ui.commons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Creates a simple eclipse form
 * 
 */
public class SectionForm extends Composite {
    
    private SectionHeader fHeader;
    private Composite fBody;

    public SectionForm(Composite parent) {
        super(parent, SWT.NULL);
        setLayout(new FormLayout());
        
        // The header is attached at top, left and right but not at the bottom, so it keeps its
        // preferred height.
        fHeader = new SectionHeader(this);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0,0);
        formData.left = new FormAttachment(0,0);
        formData.right = new FormAttachment(100,0);
        fHeader.setLayoutData(formData);
    }
    
    public SectionHeader getHeader(){
        return fHeader;
    }
    
    /**
     * Reparents the given composite into this form and attaches its top to the header's bottom and
     * its other sides to the form's edges; layout(true) applies the new placement at once.
     */
    public void setBody(Composite body){
        fBody = body;
        fBody.setParent(this);
        FormData formData = new FormData();
        formData.top = new FormAttachment(fHeader);
        formData.bottom = new FormAttachment(100,0);
        formData.left = new FormAttachment(0,0);
        formData.right = new FormAttachment(100,0);
        fBody.setLayoutData(formData);
        layout(true);
    }
    
    public Composite getBody(){
        return fBody;
    }


}
