/*
 * Lets the user edit the declarations and definitions code of a selected module or test object, in
 * two styled text editors stacked in a vertical sash. Each selection is wrapped in a
 * DeclarationsDefinitionsEntry. The entry takes a snapshot of the provider's text and override
 * flags, copies the editor text back on update, and compares the two to report changes. On apply
 * it writes only the parts that differ. A test object can inherit code from its module: the view
 * keeps the inherited text of the current input so that the delete commands, command enablement,
 * section titles and visibility checks can compare the editor text against it. A handler
 * activation manager maps five command ids to handlers and enables each one from the current
 * selection and editor contents.
 */
package com.obbebex.tessy.views.usercode.views;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.ui.commons.highlight.C_StyledText;
import com.obbebex.tessy.views.usercode.UsercodeDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.menus.IMenuService;

public class DeclarationsDefinitionsView extends AbstractUsercodeView<TDBDeclarationsDefinitionsProvider,DeclarationsDefinitionsView.DeclarationsDefinitionsEntry>
{
	/**
	 * Holds one provider's declarations and definitions in three forms: the text loaded at
	 * initialize, the text last copied from the editors, and the text inherited from the module.
	 * It also holds the override flags as loaded and as now set.
	 */
	protected class DeclarationsDefinitionsEntry extends AbstractUsercodeView.UsercodeEntry<TDBDeclarationsDefinitionsProvider>
	{
		/**
		 * These hold the snapshot taken by initialize, and doGetModified and doApply compare
		 * against them.
		 */
		private String initialDeclarations;
		private String initialDefinitions;
		private String currentDeclarations;
		private String currentDefinitions;
		/**
		 * The text the provider reports as inherited, with null turned into an empty string.
		 * doApply uses it to decide whether a part can be reset.
		 */
		private String inheritedDeclarations;
		private String inheritedDefinitions;

		/**
		 * These hold the override flags as loaded. Only a change from true to false makes doApply
		 * take its reset branch.
		 */
		private boolean initialDeclarationsOverwritten;
		private boolean initialDefinitionsOverwritten;
		/**
		 * These are the live flags. Only the setters change them after initialize, and the delete
		 * handlers call those setters.
		 */
		private boolean declarationsOverwritten;
		private boolean definitionsOverwritten;
		
		protected DeclarationsDefinitionsEntry(TDBUsercodeProvider usercodeProvider, TDBDeclarationsDefinitionsProvider provider)
		{
			super(usercodeProvider, provider);			
		}
		
		@Override
		protected void initialize()
		{			
			// Each null from the provider becomes an empty string, so the equals calls in
			// doGetModified and doApply are made on non-null initial and inherited values.
			initialDeclarations=provider.getDeclarations();
			if (initialDeclarations==null)
			{
				initialDeclarations="";
			}

			initialDefinitions=provider.getDefinitions();
			if (initialDefinitions==null)
			{
				initialDefinitions="";
			}			
			
			// The current text starts equal to the initial text, so a freshly loaded entry reports
			// no modification.
			currentDeclarations=initialDeclarations;
			currentDefinitions=initialDefinitions;
			
			inheritedDeclarations = provider.getInheritedDeclarations();
			if (inheritedDeclarations==null)
			{
				inheritedDeclarations="";
			}
			
			inheritedDefinitions = provider.getInheritedDefinitions();
			if (inheritedDefinitions==null)
			{
				inheritedDefinitions="";
			}
			
			declarationsOverwritten = provider.isDeclarationsOverwritten();
			definitionsOverwritten = provider.isDefinitionsOverwritten();
			
			// The flags are copied after reading the provider, so the initial and live flags match
			// until a delete handler clears a live one.
			initialDeclarationsOverwritten = declarationsOverwritten;
			initialDefinitionsOverwritten = definitionsOverwritten;
		}

		@Override
		protected void doUpdate()
		{
			// Reads straight from the view's editors, so the entry must be the one those editors
			// are showing when this runs.
			currentDeclarations = declarationsText.getText();
			currentDefinitions = definitionsText.getText();
		}

		@Override
		protected boolean doGetModified()
		{
			// Reports a change on the first difference found. For example, if the declarations
			// flag went from true to false, it returns true even when the text is unchanged.
			if (initialDeclarationsOverwritten!=declarationsOverwritten)
			{
				return true;
			}
			
			if (!currentDeclarations.equals(initialDeclarations))
			{
				return true;
			}
			
			if (initialDefinitionsOverwritten!=definitionsOverwritten)
			{
				return true;
			}
			
			if (!currentDefinitions.equals(initialDefinitions))
			{
				return true;
			}
			
			return false;
		}

		@Override
		protected void doApply()
		{
			// if declarations are no longer overwritten
			if (initialDeclarationsOverwritten && !declarationsOverwritten)
			{
				// if declarations are equal with inherited, reset declarations
				if (currentDeclarations.equals(inheritedDeclarations))				
				{
					// Example: the flag went from true to false and the editor still holds the
					// module's text, because the delete handler put it there. Null is passed to
					// the provider instead of a copy of that text.
					provider.setDeclarations(null);
				}
				// otherwise update them
				else if (!currentDeclarations.equals(initialDeclarations))				
				{
					// The flag was cleared but the user has edited the text since, so the edited
					// text is stored. If the text still equals the initial text but not the
					// inherited text, nothing is written.
					provider.setDeclarations(currentDeclarations);
				}
			}
			// otherwise just check if declarations changes
			else if (!currentDeclarations.equals(initialDeclarations))		
			{
				// Covers every flag combination except true to false: the text is written only
				// when it differs from the loaded snapshot.
				provider.setDeclarations(currentDeclarations);
			}
			
			// if definitions are no longer overwritten
			if (initialDefinitionsOverwritten && !definitionsOverwritten)
			{
				// if definitions are equal with inherited, reset definitions
				if (currentDefinitions.equals(inheritedDefinitions))				
				{
					// The same rule as for declarations: if the override was dropped and the text
					// equals the inherited text, the provider receives null.
					provider.setDefinitions(null);
				}
				// otherwise update them
				else if (!currentDefinitions.equals(initialDefinitions))	
				{
					provider.setDefinitions(currentDefinitions);
				}				
			}
			// otherwise just check if definitions changed
			else if (!currentDefinitions.equals(initialDefinitions))		
			{
				// If the flag did not go from true to false, the definitions are written only when
				// they differ from the initial text.
				provider.setDefinitions(currentDefinitions);
			}				
		}
		
		public String getCurrentDeclarations()
		{
			return currentDeclarations;
		}

		public String getCurrentDefinitions()
		{
			return currentDefinitions;
		}
		
		public String getInitialDeclarations()
		{
			return initialDeclarations;
		}

		public String getInitialDefinitions()
		{
			return initialDefinitions;
		}

		public boolean isDeclarationsOverwritten()
		{
			return declarationsOverwritten;
		}

		public boolean isDefinitionsOverwritten()
		{
			return definitionsOverwritten;
		}
		
		/**
		 * Changes only the flag, not the text. The caller must set the editor text separately, as
		 * the delete handlers do.
		 */
		public void setDeclarationsOverwritten(boolean flag)
		{
			declarationsOverwritten=flag;
		}
		
		public void setDefinitionsOverwritten(boolean flag)
		{
			definitionsOverwritten=flag;
		}
	}
	
	/**
	 * Passed to both editors. It turns off eval macros, adds no extra test-step proposals, and
	 * offers one test-type proposal that depends on the test type.
	 */
	protected class DeclarationsTestStepProposalProvider implements TestStepProposalProvider
	{

		@Override
		public boolean enableEvalMacros()
		{			
			return false;
		}

		@Override
		public List<String> getAdditionalTestStepProposals()
		{
			return Collections.emptyList();
		}

		@Override
		public String getAdditionalTestTypeProposal()
		{			
			// Component tests get the timestep name and every other test type gets the teststep
			// name.
			if (getTestType() == TestType.COMPONENT)
			{
				return "TS_CURRENT_TIMESTEP"; 
			} 
			return "TS_CURRENT_TESTSTEP";
		}
		
	}
	/**
	 * For a test object, deleting means dropping the object's own override and showing the
	 * module's inherited text again. For any other selection, the editor is simply emptied.
	 */
	private class DeleteDeclarationsHandler extends AbstractHandler
	{		
		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException
		{
			Object object = getObject();
			if (object instanceof TestObject)
			{
				// Clearing the flag here lets doApply later pass null to the provider if the text
				// still equals the inherited text when applied.
				getCurrentUsercodeEntry().setDeclarationsOverwritten(false);
				declarationsText.setText(inheritedDeclarations);
			} 
			else 
			{
				// A module has no inherited text, so deleting leaves an empty editor.
				declarationsText.setText("");
			}
			return null;
		}
	}

	private class DeleteDefinitionsHandler extends AbstractHandler
	{
		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException
		{
			Object object = getObject();
			if (object instanceof TestObject)
			{
				getCurrentUsercodeEntry().setDefinitionsOverwritten(false);
				// Uses the view's inherited definitions, which doSetInput set for the current
				// entry.
				definitionsText.setText(inheritedDefinitions);
			} 
			else 
			{
				definitionsText.setText("");
			}
			return null;
		}
	}

	/**
	 * Registers handlers for the navigation, reload and two delete commands, and recomputes which
	 * of them are enabled from the current entry, the selection and the editor text.
	 */
	private class DeclarationsDefinitionsHandlerActivationManager extends AbstractUsercodeView.HandlerActivationManager
	{			
		private static final String NEXT = "com.obbebex.tessy.uce.parts.declarationsdefinitions.NextProvider";
		private static final String PREVIOUS = "com.obbebex.tessy.uce.parts.declarationsdefinitions.PreviousProvider";
		private static final String RELOAD = "com.obbebex.tessy.uce.parts.declarationsdefinitions.Reload";
		private static final String DELETE_DECLARATIONS = "com.obbebex.tessy.uce.parts.declarationsdefinitions.DeleteDeclarations";
		private static final String DELETE_DEFINITIONS = "com.obbebex.tessy.uce.parts.declarationsdefinitions.DeleteDefinitions";
		
		@Override
		protected String[] getCommandIds()
		{
			// The order here does not matter to createHandler, which matches each id by equality.
			return new String[] { NEXT, PREVIOUS, RELOAD, DELETE_DEFINITIONS, DELETE_DECLARATIONS };
		}

		@Override
		protected IHandler createHandler(String commandId)
		{
			if (commandId.equals(NEXT))
			{
				return new NextHandler();
			}
			else if (commandId.equals(PREVIOUS))
			{
				return new PreviousHandler();
			}
			else if (commandId.equals(RELOAD))
			{
				return new ReloadHandler();
			}
			else if (commandId.equals(DELETE_DECLARATIONS))
			{
				return new DeleteDeclarationsHandler();
			}
			else if (commandId.equals(DELETE_DEFINITIONS))
			{
				return new DeleteDefinitionsHandler();
			}
			// An id not listed in getCommandIds gets no handler.
			return null;
		}

		@Override
		public void updateHandlers()
		{
			DeclarationsDefinitionsEntry entry = getCurrentUsercodeEntry();
			
			boolean enableNext =  hasNext();
			boolean enablePrevious = hasPrevious();
			// Reload is enabled only for an entry whose isModified reports a change. With no entry
			// it stays disabled.
			boolean enableReload = (entry!=null) && entry.isModified();
			boolean enableDeleteDeclarations = false;
			boolean enableDeleteDefinitions = false;
			
			// Any selection that is neither a module nor a test object leaves both delete commands
			// disabled.
			Object object = getObject();
			if (object instanceof Module)
			{
				// a module is selected
				enableDeleteDeclarations = !declarationsText.getText().isEmpty();
				enableDeleteDefinitions =!definitionsText.getText().isEmpty();				
			}
			else if (object instanceof TestObject)
			{
				// TestObject is selected
				enableDeleteDeclarations = (entry.isDeclarationsOverwritten() || !declarationsText.getText().equals(inheritedDeclarations));
				// A delete for a test object is enabled when the object has its own override or
				// when the editor text differs from the inherited text. Example: no override, and
				// the text equals the inherited text, so the command is disabled.
				enableDeleteDefinitions = (entry.isDefinitionsOverwritten() || !definitionsText.getText().equals(inheritedDefinitions));							
			}

			updateHandler(NEXT, enableNext);
			updateHandler(PREVIOUS, enablePrevious);
			updateHandler(RELOAD, enableReload);
			updateHandler(DELETE_DECLARATIONS, enableDeleteDeclarations);			
			updateHandler(DELETE_DEFINITIONS, enableDeleteDefinitions);

		}		
	}

	/**
	 * These are the section widgets whose titles updateControls rewrites.
	 */
	private Section declarationsSection;
	private Section definitionsSection;
	private C_StyledText declarationsText;
	private C_StyledText definitionsText;
	/**
	 * The inherited text of the current input, set in doSetInput and normalized to an empty
	 * string. The handlers and doGetVisible read it instead of the entry's own copy.
	 */
	private String inheritedDeclarations;
	private String inheritedDefinitions;
	
	
	@Override
	protected Class<TDBDeclarationsDefinitionsProvider> getProviderClass()
	{
		return TDBDeclarationsDefinitionsProvider.class;	
	}

	@Override
	protected void createControls(IMenuService menuService, FormToolkit toolkit, Composite parent)
	{
		// The sash splits the space vertically between the declarations section and the
		// definitions section.
		Composite top = new SashForm(parent, SWT.VERTICAL);
		
		top.setLayout(new GridLayout());
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		declarationsSection = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		declarationsSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		declarationsSection.setText("Declarations");
		declarationsText = new C_StyledText(declarationsSection, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);		
		declarationsSection.setClient(declarationsText.getStyledText());
		
		ToolBarManager declarationsToolbar = new ToolBarManager(SWT.FLAT);
		// The toolbar in the section header is filled from this menu location, which ties the
		// section's buttons to the command contributions registered there.
		menuService.populateContributionManager(declarationsToolbar,"toolbar:com.obbebex.tessy.uce.parts.declarationsdefinitions.declarations");
		declarationsSection.setTextClient(declarationsToolbar.createControl(declarationsSection));
		
		// create the definitions part
		definitionsSection = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		definitionsSection.setLayoutData(new GridData(GridData.FILL_BOTH));
		definitionsSection.setText("Definitions");
		definitionsText = new C_StyledText(definitionsSection, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);		
		definitionsSection.setClient(definitionsText.getStyledText());

		ToolBarManager definitionsToolbar = new ToolBarManager(SWT.FLAT);
		menuService.populateContributionManager(definitionsToolbar,"toolbar:com.obbebex.tessy.uce.parts.declarationsdefinitions.definitions");
		definitionsSection.setTextClient(definitionsToolbar.createControl(definitionsSection));
		
		// Both editors are configured only after their sections and toolbars exist. They share the
		// same kind of proposal provider.
		setupTextControl(declarationsText, UsercodeDescriptor.Type.DECLARATIONS,true,new DeclarationsTestStepProposalProvider());
		setupTextControl(definitionsText, UsercodeDescriptor.Type.DEFINITIONS,true,new DeclarationsTestStepProposalProvider());
	}

	@Override
	protected String getToolbarId()
	{		
		return "toolbar:com.obbebex.tessy.uce.parts.declarationsdefinitions.header";
	}

	@Override
	protected void updateControls()
	{
		// The trailing space leaves room for a suffix in brackets. With no suffix, the title keeps
		// that space.
		String declarationsTitle = "Declarations ";
		String definitionsTitle = "Definitions ";
		
		Object object = getObject();
		// For a module, the suffix appears only when the editor holds text.
		if (object instanceof Module)
		{		
			// a module is selected
			if (!declarationsText.getText().isEmpty())
			{
				declarationsTitle+="(Module specific)";			
			}
			
			if (!definitionsText.getText().isEmpty())
			{
				definitionsTitle+="(Module specific)";			
			}
			
		}
		else if (object instanceof TestObject)
		{
			// TestObject is selected
			DeclarationsDefinitionsEntry entry = getCurrentUsercodeEntry();
			TDBDeclarationsDefinitionsProvider provider = entry.getProvider();
			
			// When the provider reports inherited declarations, the title shows whether the test
			// object overrides them or takes them from the module. Otherwise the suffix depends
			// only on whether the editor holds text.
			if (provider.isDeclarationsInherited())
			{
				if (entry.isDeclarationsOverwritten())
				{
					declarationsTitle+="(Test Object specific)";
				}
				else
				{
					declarationsTitle+="(inherited from Module)";
				}
			}
			else
			{
				if (!declarationsText.getText().isEmpty())
				{
					declarationsTitle+="(Test Object specific)";			
				}				
			}
			
			// Follows the same rules as the declarations title.
			if (provider.isDefinitionsInherited())
			{
				if (entry.isDefinitionsOverwritten())
				{
					definitionsTitle+="(Test Object specific)";
				}
				else
				{
					definitionsTitle+="(inherited from Module)";
				}
			}
			else
			{
				if (!definitionsText.getText().isEmpty())
				{
					definitionsTitle+="(Test Object specific)";			
				}				
			}			
		}	
		declarationsSection.setText(declarationsTitle);
		definitionsSection.setText(definitionsTitle);
	}

	
	@Override
	protected String getViewTitle()
	{
		return "Declarations/Definitions";
	}

	@Override
	protected HandlerActivationManager createHandlerActivationManager()
	{
		return new DeclarationsDefinitionsHandlerActivationManager();
	}

	@Override
	protected void doSetInput(DeclarationsDefinitionsEntry entry)
	{
		// With a null entry, the flags stay false and the strings become empty, so both editors
		// are disabled and cleared.
		boolean enableDeclarations = false;
		boolean enableDefinitions = false;
		String declarations = null;
		String definitions = null;
		
		// These are reset before the entry check, so text inherited by a previous input cannot
		// survive into a null input.
		inheritedDeclarations = null;
		inheritedDefinitions = null;
		
		if (entry!=null)
		{
			// enable the text fields
			enableDeclarations = true;
			enableDefinitions = true;
						
			declarations = entry.getCurrentDeclarations();					
			definitions = entry.getCurrentDefinitions();
			// Read again from the provider instead of from the entry, then turned into an empty
			// string if null.
			inheritedDeclarations = entry.getProvider().getInheritedDeclarations();
			inheritedDefinitions = entry.getProvider().getInheritedDefinitions(); 
		}
		
		if (declarations==null)
		{
			declarations = "";
		}

		if (definitions==null)
		{
			definitions = "";
		}
		
		if (inheritedDeclarations==null)
		{
			inheritedDeclarations = "";
		}

		if (inheritedDefinitions==null)
		{
			inheritedDefinitions = "";
		}				
		
		// Editors are enabled before their text is set. Both depend on the same null check.
		setTextEnabled(declarationsText, enableDeclarations);
		setTextEnabled(definitionsText, enableDefinitions);
		
		declarationsText.setText(declarations);
		definitionsText.setText(definitions);				
	}

	@Override
	protected DeclarationsDefinitionsEntry createUsercodeEntry(TDBUsercodeProvider usercodeProvider, TDBDeclarationsDefinitionsProvider provider)
	{
		return new DeclarationsDefinitionsEntry(usercodeProvider, provider);
	}

	@Override
	protected Set<UsercodeDescriptor.Type> getSupportedTypes()
	{
		// Only these two types are handled by the per-type modified and visible checks below.
		return EnumSet.of(UsercodeDescriptor.Type.DECLARATIONS,UsercodeDescriptor.Type.DEFINITIONS);
	}

	@Override
	protected boolean doGetModified(DeclarationsDefinitionsEntry entry, UsercodeDescriptor.Type type)
	{
		// Unlike the entry's own doGetModified, this check looks only at the text and ignores the
		// override flags.
		if (type == UsercodeDescriptor.Type.DECLARATIONS)
		{
			return !entry.getCurrentDeclarations().equals(entry.getInitialDeclarations());
		}
		
		if (type == UsercodeDescriptor.Type.DEFINITIONS)
		{
			return !entry.getCurrentDefinitions().equals(entry.getInitialDefinitions());
		}
		
		
		// Reached for any type outside getSupportedTypes.
		throw new IllegalArgumentException("Unsupported type: "+type);
	}

	@Override
	protected boolean doGetVisible(DeclarationsDefinitionsEntry entry, UsercodeDescriptor.Type type)
	{
		// The current text is compared with the view's inherited text, which belongs to the input
		// last passed to doSetInput.
		Object object = entry.getObject();
		
		String declarations = entry.getCurrentDeclarations();
		String definitions = entry.getCurrentDefinitions();
		
		// A test object's part is hidden only when its current text equals the inherited text.
		// Example: inherited "" and current "" gives false, while inherited "" and current "x"
		// gives true.
		if (type == UsercodeDescriptor.Type.DECLARATIONS)
		{
			if (object instanceof Module)
			{		
				// a module is selected
				return !declarations.isEmpty();
			}
			else if (object instanceof TestObject)
			{
				// TestObject is selected
				if (!(inheritedDeclarations.isEmpty() && !declarations.isEmpty()) && inheritedDeclarations.equals(declarations))
				{
					return false;
				}
				return true;
			}
			// Selections that are neither a module nor a test object are never visible.
			return false;
		}
		else if (type == UsercodeDescriptor.Type.DEFINITIONS)
		{
			
			if (object instanceof Module)
			{		
				// a module is selected
				return !definitions.isEmpty();
			}
			else if (object instanceof TestObject)
			{
				// TestObject is selected
				if (!(inheritedDefinitions.isEmpty() && !definitions.isEmpty()) && inheritedDefinitions.equals(definitions))
				{
					// inherited definitions equal the current definitions
					return false;
				}
				return true;
							
			}
			// Definitions follow the same rules as declarations for modules, test objects and
			// other selections.
			return false;
		}
		
		
		throw new IllegalArgumentException("Unsupported type: "+type);
		
	}
	
	@Override
	protected List<TestItem<?>> doCreateTestItemList(TestObject testObject)
	{
		// The list holds just the test object, so declarations and definitions are handled per
		// test object and not per test case.
		List<TestItem<?>> result = new ArrayList<>(1);
		result.add(testObject);
		return result;
	}
	
		
	@Override
	protected String getUndoTag()
	{
		// Tag that this view passes for undo handling, kept separate from the tags of other
		// usercode views.
		return "declarations-definitions";
	}

	@Override
	protected String getContextId()
	{
		return "com.obbebex.tessy.views.usercode.declarationsdefinitions-context";
	}

	@Override
	protected String getInfoMessage()
	{
		return "Select a module (unit test) or test object to edit its declarations/definitions";
	}

}
