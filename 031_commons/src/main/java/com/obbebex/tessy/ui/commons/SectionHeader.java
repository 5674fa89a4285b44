/*
 * Header row with a label on the left and a flat toolbar pinned to the top-right corner. The
 * label's right edge is attached to the toolbar, so long text stops before the tool items. Callers
 * set the text and add tool items whose images are loaded from file paths and freed when the items
 * go away.
 */
package com.obbebex.tessy.ui.commons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Creates a simple eclipse form header
 * 
 */
public class SectionHeader extends Composite {
    protected Label fLabel;
    protected ToolBar fToolBar;

    public SectionHeader(Composite parent) {
        super(parent, SWT.NULL);
        setLayout(new FormLayout());
        // The toolbar must exist before setupLabel runs, because the label's right attachment
        // refers to fToolBar.
        setupToolBar();
        setupLabel();
        layout(true);
    }
    
    public void setText(String text){
        fLabel.setText(text);
    }
    
    public void showToolBar() {
    }
    
    /**
     * Each image loaded here is disposed by a listener on the item, so the item owns its images. A
     * null imagePath gives an item with no image, and the disabled image is loaded only when an
     * enabled image path is also given.
     */
    public ToolItem addToolItem(String imagePath, String imagePathDisabled){
        ToolItem item = new ToolItem(fToolBar, SWT.FLAT);
        
        if(imagePath != null){
            final Image img = new Image(getShell().getDisplay(), imagePath);
            item.setImage(img);
            item.addListener(SWT.Dispose, new Listener() {
                public void handleEvent(Event e) {
                    img.dispose();
                }
            });
            if(imagePathDisabled != null){
                final Image imgD = new Image(getShell().getDisplay(), imagePathDisabled);
                item.setDisabledImage(imgD);
                item.addListener(SWT.Dispose, new Listener() {
                    public void handleEvent(Event e) {
                        imgD.dispose();
                    }
                });
            }
        }
        
        return item;
    }
    
    private void setupLabel(){
        fLabel = new Label(this, SWT.NONE);
        FormData formData = new FormData();
        // The label is inset 5 pixels from the top and left edges.
        formData.top = new FormAttachment(0,5);
        formData.left = new FormAttachment(0,5);
        formData.right = new FormAttachment(fToolBar);
        fLabel.setLayoutData(formData);
    }
    
    private void setupToolBar(){
        fToolBar = new ToolBar(this, SWT.FLAT);
        FormData formData = new FormData();
        formData.top = new FormAttachment(0,0);
        formData.right = new FormAttachment(100,0);
        fToolBar.setLayoutData(formData);
        // pack sizes the toolbar to its items, which do not exist yet at this point.
        fToolBar.pack();      
    }
    
    private void fillToolBar() {
        Display display = getDisplay();
        Image image = new Image(display, 16, 16);
        Color color = display.getSystemColor(SWT.COLOR_DARK_RED);
        GC gc = new GC(image);
        gc.setBackground(color);
        gc.fillRectangle(image.getBounds());
        gc.dispose();
        for (int i = 0; i < 9; i++) {
            int style = ((i % 3) == 2) ? SWT.DROP_DOWN : SWT.PUSH;
            ToolItem item = new ToolItem(fToolBar, style | SWT.FLAT);
            item.setImage(image);
        }
    }

}
