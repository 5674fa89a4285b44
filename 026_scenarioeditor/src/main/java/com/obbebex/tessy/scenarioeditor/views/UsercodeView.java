/*
 * Provides an Eclipse view with three tabs for editing a test object's declarations, its
 * definitions, and the stub code of one selected function. createPartControl builds the widgets
 * and loads the texts from a declarations/definitions provider reached through the
 * ScenarioEditorController singleton. It then registers a listener, so that scenario changes
 * reload the texts and save requests write them back. User edits set a dirty flag through one
 * shared modify listener, which is gated by bModifyText so that programmatic setText calls do not
 * count as edits. doSave writes the stub text into the current Function, then writes both texts
 * into a freshly created provider and saves it. While the view is dirty, reloads are skipped, so
 * unsaved edits survive scenario changes.
 */
package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.controller.ScenarioDocumentController;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.UsercodeText;
import com.obbebex.tessy.scenarioeditor.helper.highlight.C_StyledText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.part.ViewPart;

public class UsercodeView extends ViewPart
{
    public static final String ID = "com.obbebex.tessy.scenarioeditor.decdefview";

    /**
     * Read-only until showFunction selects a function that uses a stub. Its text is written back
     * into that function's stub code on save, or when another function is shown.
     */
    private UsercodeText stubFunctionText;
    private C_StyledText declarationText;
    private C_StyledText definitionText;
    
    private TabItem tabitemDeclaration;
    private TabItem tabitemDefinition;
    private TabItem tabitemStub;
    
    private Composite compFunction;
    
    private Sash sash;
    public enum TabID { STUB, DECLARATIONS, DEFINITIONS }
    TabID tabType;
    
    /**
     * True once any of the three texts was edited by the user since the last save. It makes
     * refreshTextComponents return early and is the only condition under which doSave writes
     * anything.
     */
    private boolean isDirty = false;
    private ModifyListener modifyListener;
    /**
     * Gate read by the shared modify listener. addModifyListeners and removeModifyListeners only
     * toggle this flag, so no listener is ever attached or detached by them.
     */
    private boolean bModifyText = false;
    /**
     * Registered with the controller at the end of createPartControl and removed in dispose.
     * setDirty also removes and re-adds it around the controller's own setDirty call.
     */
    private ScenarioControllerListener scChangeListener;
    int iPrevSelected = 0;
    
    /**
     * Function whose stub code the stub tab shows, or null when none is shown. Only showFunction
     * assigns it.
     */
    private Function actualFunction = null;

	/**
	 * Read-only, syntax-styled display of the selected function's signature, placed above the sash
	 * in the stub tab.
	 */
	private C_StyledText funcSignature;

    // ==============================================================================
    //                          P U B L I C
    // ==============================================================================

    @Override
    public void createPartControl(Composite parent)
    {
        // A vertical FillLayout with a single child gives the tab folder the whole area except a
        // 2-pixel top and bottom margin.
        Composite parentComp = new Composite(parent, SWT.NONE);
        FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
        fillLayout.marginHeight = 2;
        parentComp.setLayout(fillLayout);

        Composite compFolder = new Composite(parentComp, SWT.NONE);
        compFolder.setLayout(new FillLayout());

        // The creation order of the items below fixes the tab order: Declarations, Definitions,
        // Stub Code.
        final TabFolder tabFolder = new TabFolder(compFolder, SWT.BOTTOM);
        
        tabitemDeclaration = new TabItem(tabFolder, SWT.NONE);
        tabitemDeclaration.setText("Declarations");
        declarationText = new C_StyledText(tabFolder, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        
        tabitemDeclaration.setControl(declarationText);
        
        tabitemDefinition = new TabItem(tabFolder, SWT.NONE);
        tabitemDefinition.setText("Definitions");
        definitionText = new C_StyledText(tabFolder, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
                
        tabitemDefinition.setControl(definitionText);
        
        tabitemStub = new TabItem(tabFolder, SWT.NONE);
        tabitemStub.setText("Stub Code");
        // The stub tab holds a composite split by a horizontal sash, with the signature above it
        // and the editable stub code below it.
        compFunction = new Composite(tabFolder, SWT.NONE);
                
        FormLayout formLayout = new FormLayout();
        compFunction.setLayout(formLayout);
        
        funcSignature = new C_StyledText(compFunction, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        
        funcSignature.addFocusListener(new FocusAdapter()
		{		
			@Override
			public void focusLost(FocusEvent e)
			{
				// Clears the selection when focus leaves, so no highlighted range remains in the
				// read-only signature.
				funcSignature.setSelectionRange(0, 0);
			}
		});
        
        funcSignature.setEditable(false);
        
        sash = new Sash(compFunction, SWT.HORIZONTAL);
        
        FormData formData = new FormData();
        formData.left = new FormAttachment(0,0); //left side of function signature will be attached to left side of the compsite
        formData.right = new FormAttachment(100,0); //right side of function signature will be attached to right side of the composite
        formData.top = new FormAttachment(0,0); //top of function signature will be attached to top of the composite
        formData.bottom = new FormAttachment(sash,0); //bottom of function signature will be attached to top of the sash
        
        funcSignature.setLayoutData(formData);
        
        final FormData sashData = new FormData();
        sashData.left = new FormAttachment(0,0); //left side of sash will be attached to left side of the composite
        sashData.top = new FormAttachment(20,0);  //top of sash will be placed at 20 percent of the composite height
        sashData.right = new FormAttachment(100,0); //right side of sash will be attached to right side of the composite
        sash.setLayoutData(sashData);        
                
        //listener to respond to changes in the position of the sash
        sash.addListener(SWT.Selection, new Listener() {
          public void handleEvent(Event e) {
            Rectangle sashRect = sash.getBounds();
            Rectangle shellRect = compFunction.getClientArea();

            // The drag position is clamped to at least 20 pixels from the top and from the bottom.
            // For example, a client height of 300 and a sash height of 5 give top = 275, so a drag
            // to y=290 becomes 275 and a drag to y=10 becomes 20.
            int top = shellRect.height - sashRect.height - 20;            

            e.y = Math.max(Math.min(e.y, top), 20);
                        
            if (e.y != sashRect.y)
            {
              // Replaces the initial 20-percent attachment with an absolute pixel offset.
              // Re-laying out the composite makes both text areas follow the sash. showFunction
              // rewrites this same attachment.
              sashData.top = new FormAttachment(0,e.y);

              compFunction.layout();
            }
          }
        });               
        
        stubFunctionText = new UsercodeText(compFunction, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
                
        stubFunctionText.addFocusListener(new FocusAdapter()
		{		
			@Override
			public void focusLost(FocusEvent e)
			{
				// Leaving the stub editor saves at once; doSave is a no-op when nothing is dirty.
				doSave();
			}
		});
        
        formData = new FormData();
        formData.left = new FormAttachment(0,0); //left side of stub code will be attached to left side of the compsite
        formData.right = new FormAttachment(100,0); //right side of stub code will be attached to right side of the composite
        formData.top = new FormAttachment(sash,0); //top of stub code will be attached to bottom of the sash
        formData.bottom = new FormAttachment(100,0); //bottom of stub code will be attached to bottom of the composite
        
        stubFunctionText.setLayoutData(formData);

        tabitemStub.setControl(compFunction);
        
        // One listener instance serves all three texts. This call only sets the gate flag to true.
        modifyListener = createModifyListener();
        addModifyListeners();

        definitionText.addModifyListener(modifyListener);
        declarationText.addModifyListener(modifyListener);
        stubFunctionText.addModifyListener(modifyListener);

        KeyListener kl = createKeyListener();

        definitionText.addKeyListener(kl);
        declarationText.addKeyListener(kl);
        stubFunctionText.addKeyListener(kl);
        
        // Stays read-only until showFunction is given a function whose useStub is true.
        stubFunctionText.setEditable(false);
        
        // Disposing a text widget triggers doSave. Because doSave clears isDirty before writing,
        // only the first disposed widget causes a save; the other two find the flag already false.
        DisposeListener dListener = createDisposeListener();
        definitionText.addDisposeListener(dListener);
        declarationText.addDisposeListener(dListener);
        stubFunctionText.addDisposeListener(dListener);
        
        // Set initial values
        refreshTextComponents();
        
        // saveRequested calls doSave and then setDirty(false). The view is therefore clean
        // afterwards even when doSave found nothing dirty.
        scChangeListener = new ScenarioControllerAdapter()
        {
            @Override
            public void scenarioChanged()
            {
                refreshTextComponents();
            }
            
            @Override
            public void saveRequested()
            {
                doSave();
                setDirty(false);
            }
        };
        ScenarioEditorController.getInstance().addScenarioChangeListener(scChangeListener);
    }

    // ==============================================================================

    private void refreshTextComponents()
    {
        // Skipped while dirty so that a reload does not discard unsaved edits, and skipped when no
        // project is open, because getDeclarationsDefinitions dereferences the project.
        if (isDirty || ScenarioEditorController.getInstance().getScenarioProject() == null)
            return; // or no module opened yet

        // The gate is turned off so that the setText calls below do not mark the view dirty.
        removeModifyListeners();
        TDBDeclarationsDefinitionsProvider usercode = getDeclarationsDefinitions();
        // A null declarations or definitions value is shown as empty text.
        if (usercode.getDeclarations() != null)
            declarationText.setText(usercode.getDeclarations());
        else
        	declarationText.setText("");
        if (usercode.getDefinitions() != null)
            definitionText.setText(usercode.getDefinitions());
        else
        	definitionText.setText("");
        // Forgets the current function and empties the signature and stub texts after every
        // reload.
        showFunction(null);
        addModifyListeners();
    }

    private void addModifyListeners()
    {
        bModifyText = true;
    }

    private void removeModifyListeners()
    {
        bModifyText = false;
    }

    /**
     * The null check covers calls made before createPartControl. The setText here is not gated, so
     * after creation it marks the view dirty through the modify listener.
     */
    public void setDeclarationText(String text)
    {
        if (declarationText != null)
            declarationText.setText(text);
    }

    public String getDeclarationText()
    {
        if (declarationText != null)
            return declarationText.getText();

        return null;
    }

    /**
     * Like setDeclarationText: the change is not gated and marks the view dirty.
     */
    public void setDefinitionText(String text)
    {
        if (definitionText != null)
            definitionText.setText(text);
    }

    public String getDefinitionText()
    {
        if (definitionText != null)
            return definitionText.getText();

        return null;
    }

    @Override
    public void setFocus()
    {
        // Focus always goes to the definitions text, whichever tab is showing. It is skipped
        // before creation or after disposal.
        if (definitionText != null)
        {
            if (!definitionText.isDisposed())
                definitionText.setFocus();
        }
    }

    private ModifyListener createModifyListener()
    {
        return new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                // Only edits made while the gate is set count. Loads done through
                // refreshTextComponents or setStubFunctionText turn the gate off first.
                if (bModifyText)
                    setDirty(true);
            }
        };
    }

    private DisposeListener createDisposeListener()
    {
        return new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                doSave();
            }
        };
    }

    private KeyListener createKeyListener()
    {
        return new KeyAdapter()
        {
            @Override
            public void keyReleased(KeyEvent e)
            {
                // Ctrl+S
                if ((e.stateMask == SWT.CTRL) && (e.keyCode == 115))
                    doSave();
            }
        };
    }

    public boolean isDirty()
    {
        return isDirty;
    }

    public void doSave()
    {
        // Clears the flag first, then stores the stub text into the current function, if there is
        // one. Both texts go into a new provider before save() is called.
        if (isDirty)
        {
            isDirty = false;
            ScenarioDocumentController sdc = ScenarioEditorController.getInstance().getScenarioDocumentController();
            if (actualFunction != null)
            	setStubCode(actualFunction, stubFunctionText.getText());
            TDBDeclarationsDefinitionsProvider usercode = getDeclarationsDefinitions();
            usercode.setDeclarations(declarationText.getText());
            usercode.setDefinitions(definitionText.getText());
            usercode.save();
        }
    }

    @Override
    public void dispose()
    {
        // Unregistered before the part is disposed, so the controller stops calling into this
        // view.
        ScenarioEditorController.getInstance().removeScenarioChangeListener(scChangeListener);
        super.dispose();
    }

    /** The declarations and definitions of the scenarios' test object. */
    private TDBDeclarationsDefinitionsProvider getDeclarationsDefinitions()
    {
        // Each call creates a new provider from the current project's test object, so a reload and
        // a later save may use different provider instances.
        return TDBFactory.createDeclarationDefinitionsProvider(
                ScenarioEditorController.getInstance().getScenarioProject().getTestObject(), TDBProvider.Representation.DISPLAY);
    }

    /** The stub code of a function that has one. */
    private void setStubCode(Function function, String code)
    {
        // Functions with no stub code object are left unchanged, and the given text is dropped.
        if (function.getStubCode() != null)
            function.getStubCode().setCode(code);
    }

    public void setDirty(boolean dirty)
    {
        // Own listener is detached while the editor is marked dirty
        if ((dirty) && (!isDirty))
        {
            ScenarioEditorController.getInstance().removeScenarioChangeListener(scChangeListener);
            ScenarioEditorController.getInstance().setDirty(true);
            ScenarioEditorController.getInstance().addScenarioChangeListener(scChangeListener);
        }

        isDirty = dirty;
    }

    /**
     * Switches the stub tab to the given function. It stores the previous function's stub text,
     * shows the new signature, enables editing only when the function uses a stub, and resizes the
     * signature pane. A null argument clears both texts and forgets the current function.
     */
    public void showFunction(Function actualFunction)
    {
    	Color backColorDisabled = Display.getDefault().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND);
    	Color backColorEnabled = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
    	
    	if (actualFunction != null)
        {
    		if ( (this.actualFunction != null) && (this.actualFunction != actualFunction) )
    		{
    			// The previous function's text is stored only when a different function is being
    			// shown and that new function uses a stub.
    			if (actualFunction.useStub())
    			{
    				ScenarioDocumentController sdc = ScenarioEditorController.getInstance().getScenarioDocumentController();
    				setStubCode(this.actualFunction, stubFunctionText.getText());
    			}
    		}    			
    		funcSignature.setText(formatSignatureString(actualFunction.getDeclaration()));
    		this.actualFunction = actualFunction;
    		// A function without a stub gets a grey, read-only stub area with empty text. Both
    		// boxes are coloured to match.
    		if (!this.actualFunction.useStub())
    		{
    			stubFunctionText.setEditable(false);
    			stubFunctionText.setBackground(backColorDisabled);
    			funcSignature.setBackground(backColorDisabled);
    			setStubFunctionText("");
    		}
    		else
    		{
    			stubFunctionText.setEditable(true);
    			stubFunctionText.setBackground(backColorEnabled);
    			funcSignature.setBackground(backColorEnabled);
    			if (this.actualFunction.getStubCode() != null) 
            		setStubFunctionText(this.actualFunction.getStubCode().getCode());
    			else 
    				setStubFunctionText("");
    		}   		
            
            // Calculate new height of function signature box and set new sash position
            GC gc = new GC(funcSignature);
    		FontMetrics fm = gc.getFontMetrics();
    		int scrollBarHeight = funcSignature.getHorizontalBar().getSize().y;
    		// The height is the font line height times the line count, plus the horizontal
    		// scrollbar height, plus 4 pixels. For example, 15-pixel lines, 3 lines and a 17-pixel
    		// bar give 45 + 17 + 4 = 66.
    		int newHeight = (fm.getHeight() * funcSignature.getLineCount()) + scrollBarHeight + 4;
    		// The height is capped at half of the composite's client height; a 200-pixel area
    		// allows at most 100.
    		int maxHeight = compFunction.getClientArea().height/2;
    		
    		if (newHeight > maxHeight)
    			newHeight = maxHeight;
    		
    		Object layoutData = sash.getLayoutData();
    		if (layoutData instanceof FormData)
    		{
    			FormData fd = (FormData)layoutData;
    			
    			// An absolute pixel offset from the top, the same form that sash dragging uses.
    			FormAttachment fa = new FormAttachment(0,newHeight);
                fd.top = fa;
    		}
    		
    		// The GC was needed only for the font metrics and is released before the layout pass.
    		gc.dispose();
    		compFunction.layout();
        }
        else
        {
        	// The signature box has no modify listener, so only the stub text needs the gated
        	// setter.
        	setStubFunctionText("");
        	funcSignature.setText("");
        	this.actualFunction = null;
        }
    }

    // Puts each parameter on its own line, indented to the opening parenthesis
    private String formatSignatureString(String sig) 
    {
    	String result = null;
    	
    	if (sig != null)
    	{
	    	// Returns null when sig is null or contains no '('.
	    	int pos = sig.indexOf("(");
	    	if (pos > -1)
	    	{			
	    		StringBuilder sb = new StringBuilder();
	    		sb.append("%s%");
	    		sb.append(pos+1);
	    		sb.append("s");
	    		// The format string becomes "%s%<n>s" with n = pos+1, so every comma plus any
	    		// following whitespace becomes a comma, a newline and n spaces. For example, "int
	    		// f(int a, char b)" has '(' at index 5, so "char b" is preceded by 6 spaces and
	    		// lines up under "int a".
	    		result = sig.replaceAll(",\\s*", String.format(sb.toString(),",\n"," "));
	    	}
    	}
    	return result;
	}

	private void setStubFunctionText(String txt)
    {
        // The gate is turned off around setText, so showing a function's stub code does not mark
        // the view dirty.
        removeModifyListeners();
        stubFunctionText.setText(txt);
        addModifyListeners();
    }
    public void showTab(TabID tid)
    {
        // Selects the tab item that matches the id. A null id throws a NullPointerException from
        // the enum switch.
        switch(tid)
        {
            case DEFINITIONS:
            	tabitemDefinition.getParent().setSelection(tabitemDefinition);
                break;
                
            case STUB:
            	tabitemStub.getParent().setSelection(tabitemStub);
                break;
                
            case DECLARATIONS:
            	tabitemDeclaration.getParent().setSelection(tabitemDeclaration);
                break;
              
        }
        
    }

}
