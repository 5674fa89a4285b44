/*
 * Shows and edits the specification, description and comment of a scenario, test case or test
 * step, and lists the requirements linked to its test case, in a scrolled form with one
 * collapsible section per field. Selections from the test item view and model events call
 * setInput, which loads the initial values, rebuilds text widgets whose editability changed, and
 * refreshes titles, icons and the requirement table. Each handled text edit becomes an undoable
 * operation and calls update, which recomputes the current values, the dirty state, the section
 * titles and the set of active command handlers. Saving writes only the changed fields back to the
 * shown step or test case and then reloads the view from the model.
 */
package com.obbebex.tessy.tde.view.testdefinition;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.proxy.api.ReferenceItemProxy;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.commons.service.TessySaveException;
import com.obbebex.tessy.ui.commons.service.TessySaveRequestListener;
import com.obbebex.tessy.ui.commons.service.TessySaveService;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.ui.undo.api.TessyOperationService;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.icons.common.Decorator;
import com.obbebex.ui.icons.common.Icon;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.ExtendedModifyListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.part.ViewPart;

/**
 * The initial and current value pairs below drive every modified check; the view registers itself
 * with the save service in createPartControl so that saveRequested is called back on save.
 */
public class TestDefinitionView extends ViewPart implements TessySaveRequestListener {

    /**
     * Appended to a section title when the shown text was taken from the test case and has not
     * been edited in this view.
     */
    private static final String INHERITED = " (inherited from Test Case)";

    /**
     * Holds this view's undo history under the tag from getUndoTag; setInput and dispose clear it.
     */
    private final TessyOperationService operationService;

    private final TessySaveService saveService;

    /**
     * One listener is shared by all three text widgets and is re-added to every replacement widget
     * in setInput; it is built with undo enabled, so every handled edit is recorded as an
     * operation.
     */
    private final TestDefinitionModifyListener modifyListener = new TestDefinitionModifyListener(true);

    /**
     * Owns one handler per command id and activates or deactivates them each time update
     * recomputes navigation, reload and delete availability.
     */
    private final HandlerActivationManager activationManager = new HandlerActivationManager();;

    private final EventService eventService;

    /**
     * Receives batches of property, deletion and lock events on tree items, as filtered in
     * createPartControl.
     */
    private final EventHandler eventHandler = new TessyEventListener();

    private final IPartListener contextListener = new ContextActivationListener();

    /**
     * Non-null exactly while this view's context is active; activateContext and deactivateContext
     * test it so the context is never activated twice or deactivated while inactive.
     */
    private IContextActivation contextActivation;

    /**
     * Listens to post selections of the test item view and turns them into setInput calls.
     */
    private final ISelectionListener selectionListener = new TestItemListener();

    private ScrolledForm form;

    private Section specificationSection;

    private Section descriptionSection;

    private Section commentSection;

    private Section requirementsSection;

    private StyledText specificationText;

    private StyledText descriptionText;

    private StyledText commentText;

    private TableViewer requirementsViewer;

    /**
     * The initial values are loaded by setInput and are never null after it has run, so the
     * modified checks can call equals on them.
     */
    private String initialSpecification;

    private String initialDescription;

    private String initialComment;

    /**
     * Read back from the text widgets by update; a field counts as modified while its current
     * value differs from its initial value.
     */
    private String currentSpecification;

    private String currentDescription;

    private String currentComment;

    /**
     * True when a test step is shown but its own specification was empty, so the test case's
     * non-empty specification is displayed instead; the description and comment flags follow the
     * same rule.
     */
    private boolean isSpecificationInherited;

    private boolean isDescriptionInherited;

    private boolean isCommentInherited;

    /**
     * The scenario or test case being shown, or null when nothing is shown or the selected item
     * belongs to a read-only test object.
     */
    private TestItem<?> testCase;

    /**
     * The step shown within testCase, or null when the test case itself is shown.
     */
    private TestStep testStep;

    /**
     * The item last chosen in the test item view; it is kept even when testCase is dropped for a
     * read-only test object, and isReadOnly decides editability from it alone.
     */
    private TestItem<?> selectedItem;

    /**
     * Looks up the operation, save and event services once; all three are still used in dispose.
     */
    public TestDefinitionView() {
        this.operationService = Services.require(TessyOperationService.class);
        this.saveService = Services.require(TessySaveService.class);
        this.eventService = Services.require(EventService.class);
    }

    /**
     * Builds the form, its toolbar and the four sections, then registers the selection, event,
     * save and part listeners, and finally loads an empty input so the fields start out read-only
     * with the information message.
     */
    @Override
    public void createPartControl(final Composite parent) {
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        this.form = toolkit.createScrolledForm(parent);
        toolkit.decorateFormHeading(this.form.getForm());
        GridData data = new GridData(GridData.FILL_BOTH);
        this.form.setLayoutData(data);

        IMenuService menuService = this.getSite().getService(IMenuService.class);

        // The form's toolbar is filled from a menu contribution location; update(true) forces the
        // contributed items to be shown.
        ToolBarManager toolbar = (ToolBarManager) this.form.getToolBarManager();
        menuService.populateContributionManager(toolbar, "toolbar:com.obbebex.tessy.testdefinition.header");
        toolbar.update(true);

        Composite body = this.form.getBody();
        body.setLayout(new GridLayout());
        data = new GridData(GridData.FILL_BOTH);
        body.setLayoutData(data);

        this.specificationSection = toolkit.createSection(body, Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
        this.specificationSection.setLayout(new FillLayout());
        data = new GridData(GridData.FILL_HORIZONTAL);
        this.specificationSection.setLayoutData(data);
        this.specificationSection.setText("Specification");
        // These first widgets are editable and white; since nothing is selected yet, the setInput
        // call at the end of this method replaces them with read-only widgets.
        this.specificationText = new StyledText(this.specificationSection, SWT.MULTI | SWT.BORDER);
        this.specificationText.setBackground(ColorDescriptor.WHITE.getColor());
        this.specificationSection.setClient(this.specificationText);

        // Each section header gets its own flat toolbar, filled from a separate contribution
        // location and placed next to the section title.
        ToolBarManager specificationToolbar = new ToolBarManager(SWT.FLAT);
        menuService.populateContributionManager(specificationToolbar, "toolbar:com.obbebex.tessy.testdefinition.specification");
        this.specificationSection.setTextClient(specificationToolbar.createControl(this.specificationSection));

        this.descriptionSection = toolkit.createSection(body, Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
        this.descriptionSection.setLayout(new FillLayout());
        data = new GridData(GridData.FILL_HORIZONTAL);
        this.descriptionSection.setLayoutData(data);
        this.descriptionSection.setText("Description");
        this.descriptionText = new StyledText(this.descriptionSection, SWT.MULTI | SWT.BORDER);
        this.descriptionText.setBackground(ColorDescriptor.WHITE.getColor());
        this.descriptionSection.setClient(this.descriptionText);

        ToolBarManager descriptionToolbar = new ToolBarManager(SWT.FLAT);
        menuService.populateContributionManager(descriptionToolbar, "toolbar:com.obbebex.tessy.testdefinition.description");
        this.descriptionSection.setTextClient(descriptionToolbar.createControl(this.descriptionSection));

        this.commentSection = toolkit.createSection(body, Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
        this.commentSection.setLayout(new FillLayout());
        data = new GridData(GridData.FILL_HORIZONTAL);
        this.commentSection.setLayoutData(data);
        this.commentSection.setText("Comment");
        this.commentText = new StyledText(this.commentSection, SWT.MULTI | SWT.BORDER);
        this.commentText.setBackground(ColorDescriptor.WHITE.getColor());
        this.commentSection.setClient(this.commentText);

        ToolBarManager commentToolbar = new ToolBarManager(SWT.FLAT);
        menuService.populateContributionManager(commentToolbar, "toolbar:com.obbebex.tessy.testdefinition.comment");
        this.commentSection.setTextClient(commentToolbar.createControl(this.commentSection));

        this.requirementsSection = toolkit.createSection(body, Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
        this.requirementsSection.setLayout(new FillLayout());
        data = new GridData(GridData.FILL_HORIZONTAL);
        this.requirementsSection.setLayoutData(data);
        this.requirementsSection.setText("Linked Requirements");
        // SWT.SINGLE allows one selected requirement at a time, which is the one the default
        // selection listener opens.
        Table requirementsTable = toolkit.createTable(this.requirementsSection, SWT.SINGLE | SWT.BORDER);
        requirementsTable.addSelectionListener(new RequirementsSelectionListener());
        this.requirementsSection.setClient(requirementsTable);
        this.requirementsViewer = new TableViewer(requirementsTable);
        // ArrayContentProvider lets setInput pass the linked requirements as a plain array.
        this.requirementsViewer.setContentProvider(ArrayContentProvider.getInstance());
        this.requirementsViewer.setLabelProvider(new RequirementsLabelProvider());
        // Enables the tooltips supplied by getToolTipText of the label provider.
        ColumnViewerToolTipSupport.enableFor(this.requirementsViewer);

        StyledText[] texts = new StyledText[] { this.specificationText, this.descriptionText, this.commentText };
        // The listener starts out ignoring changes and only begins handling them when the setInput
        // call below finishes.
        for (StyledText text : texts) {
            text.addExtendedModifyListener(this.modifyListener);
        }

        UI.addPostSelectionListener("com.obbebex.tessy.views.TestItemView", this.selectionListener);

        // Only events of these three types on TessyTreeItem objects reach TessyEventListener.
        EventFilter filter = new EventFilterBuilder()
                .types(CommonEvent.PROPERTY, CommonEvent.DELETED, TessyEvent.LOCK)
                .classes(TessyTreeItem.class)
                .build();
        this.eventService.addBatchListener(this.eventHandler, filter);

        this.saveService.registerSaveListener(this);

        UI.addPartListener(this.contextListener);

        // Force is needed here because testCase and testStep are already null, so a non-forced
        // call with null values would return before doing any setup.
        this.setInput(null, null, true);

        // synchronize the view with the selection
        UI.asyncExec(new Runnable() {
            @Override
            public void run() {
                IWorkbenchPart part = UI.findView("com.obbebex.tessy.views.TestItemView");
                ISelection selection = UI.getSelection("com.obbebex.tessy.views.TestItemView");
                TestDefinitionView.this.selectionListener.selectionChanged(part, selection);
            }
        });
    }

    @Override
    public void setFocus() {
    }

    /**
     * Removes every listener registered in createPartControl, clears this view's undo history so
     * no operation can act on disposed widgets, deactivates the context and disables all handlers
     * so commands no longer reach this instance.
     */
    @Override
    public void dispose() {
        UI.removePostSelectionListener("com.obbebex.tessy.views.TestItemView", this.selectionListener);
        this.eventService.removeBatchListener(this.eventHandler);
        this.saveService.unregisterSaveListener(this);

        this.operationService.clearHistory(this.getUndoTag());
        UI.removePartListener(this.contextListener);
        this.deactivateContext();
        this.activationManager.disableHandlers();

        super.dispose();
    }

    /**
     * Same text that update uses for the part name, without the dirty marker.
     */
    public String getName() {
        return "Test Definition";
    }

    public List<String> getTags() {
        return Arrays.asList("com.obbebex.tessy.views.DocumentTreeView", "com.obbebex.tessy.views.TestItemView",
                "com.obbebex.tessy.perspective.tde.TestDefinitionView");
    }

    /**
     * Writes to the step when one is shown and otherwise to the test case, and only writes
     * modified fields. For example, a step with an empty specification that shows its case's
     * "Init" leaves the step's specification empty unless the user changed the text; editing it to
     * "Init x" stores "Init x" on the step. The forced reload afterwards makes the saved values
     * the new initial values, so the view becomes clean.
     */
    @Override
    public void saveRequested() throws TessySaveException {
        // save data to data model
        TestItem<?> testItem = this.testStep == null ? this.testCase : (TestItem<?>) this.testStep;
        if (this.isSpecificationModified()) {
            testItem.setSpecification(this.currentSpecification);
        }
        if (this.isDescriptionModified()) {
            testItem.setDescription(this.currentDescription);
        }
        if (this.isCommentModified()) {
            testItem.setComment(this.currentComment);
        }
        this.setInput(this.testCase, this.testStep, true);
    }

    /**
     * Central refresh of the whole view. Selection changes and navigation pass force as false and
     * return early for the pair already shown, which keeps unsaved edits; saves, reloads and model
     * events pass true to read the model again.
     */
    private void setInput(TestItem<?> testCase, final TestStep testStep, final boolean force) {
        if (this.form.isDisposed()) {
            return;
        }

        if (!force && testCase == this.testCase && testStep == this.testStep) {
            return;
        }

        // A test case from a read-only test object is dropped, so it is neither shown nor saved
        // through this view; testStep is still assigned as given.
        if (testCase != null && testCase.getTestObject().isReadOnly()) {
            testCase = null;
        }

        // clear undo history and update to new values
        this.operationService.clearHistory(this.getUndoTag());
        this.testCase = testCase;
        this.testStep = testStep;

        // A field comes from the step itself, else from the test case, else is the empty string.
        // It counts as inherited only when a step is shown and the case value is non-empty: a step
        // spec of "" with a case spec of "Init" gives "Init" and inherited true, while showing the
        // case alone gives "Init" and inherited false.
        this.initialSpecification = null;
        this.isSpecificationInherited = false;
        if (testStep != null) {
            this.initialSpecification = testStep.getSpecification();
        }
        if (this.initialSpecification == null || this.initialSpecification.isEmpty()) {
            this.initialSpecification = testCase == null ? null : testCase.getSpecification();
            this.isSpecificationInherited = this.initialSpecification != null && !this.initialSpecification.isEmpty()
                    && testStep != null;
        }
        if (this.initialSpecification == null) {
            this.initialSpecification = "";
        }
        this.currentSpecification = this.initialSpecification;

        // Same resolution as for the specification, applied to the description.
        this.initialDescription = null;
        this.isDescriptionInherited = false;
        if (testStep != null) {
            this.initialDescription = testStep.getDescription();
        }
        if (this.initialDescription == null || this.initialDescription.isEmpty()) {
            this.initialDescription = testCase == null ? null : testCase.getDescription();
            this.isDescriptionInherited = this.initialDescription != null && !this.initialDescription.isEmpty()
                    && testStep != null;
        }
        if (this.initialDescription == null) {
            this.initialDescription = "";
        }
        this.currentDescription = this.initialDescription;

        // Same resolution again, applied to the comment.
        this.initialComment = null;
        this.isCommentInherited = false;
        if (testStep != null) {
            this.initialComment = testStep.getComment();
        }
        if (this.initialComment == null || this.initialComment.isEmpty()) {
            this.initialComment = testCase == null ? null : testCase.getComment();
            this.isCommentInherited = this.initialComment != null && !this.initialComment.isEmpty() && testStep != null;
        }
        if (this.initialComment == null) {
            this.initialComment = "";
        }
        this.currentComment = this.initialComment;

        // recreate the styled texts with the new settings
        this.ignoreModify();
        boolean canEdit = !this.isReadOnly();
        // A widget's style cannot change after creation, so its READ_ONLY bit is read back to tell
        // whether it already matches the required editability.
        boolean canEditSpecification = (this.specificationText.getStyle() & SWT.READ_ONLY) == 0;
        boolean canEditDescription = (this.descriptionText.getStyle() & SWT.READ_ONLY) == 0;
        boolean canEditComment = (this.commentText.getStyle() & SWT.READ_ONLY) == 0;
        // Read-only widgets get the widget background colour, editable ones white.
        int background = canEdit ? SWT.COLOR_WHITE : SWT.COLOR_WIDGET_BACKGROUND;
        int style = SWT.MULTI | SWT.BORDER;
        if (!canEdit) {
            style |= SWT.READ_ONLY;
        }
        // A widget is replaced only when its editability changes. For example, an editable widget
        // (READ_ONLY bit clear, so canEditSpecification is true) combined with a read-only
        // selection (canEdit false) is disposed and recreated with READ_ONLY; the new widget needs
        // the shared listener and must become the section client.
        if (canEdit != canEditSpecification) {
            this.specificationText.dispose();
            this.specificationText = new StyledText(this.specificationSection, style);
            this.specificationText.setBackground(ColorDescriptor.getColor(background));
            this.specificationText.addExtendedModifyListener(this.modifyListener);
            this.specificationSection.setClient(this.specificationText);
        }
        if (canEdit != canEditDescription) {
            this.descriptionText.dispose();
            this.descriptionText = new StyledText(this.descriptionSection, style);
            this.descriptionText.setBackground(ColorDescriptor.getColor(background));
            this.descriptionText.addExtendedModifyListener(this.modifyListener);
            this.descriptionSection.setClient(this.descriptionText);
        }
        if (canEdit != canEditComment) {
            this.commentText.dispose();
            this.commentText = new StyledText(this.commentSection, style);
            this.commentText.setBackground(ColorDescriptor.getColor(background));
            this.commentText.addExtendedModifyListener(this.modifyListener);
            this.commentSection.setClient(this.commentText);
        }

        // update texts
        this.specificationText.setText(this.initialSpecification);
        this.descriptionText.setText(this.initialDescription);
        this.commentText.setText(this.initialComment);

        // update linked requirements
        List<Requirement> linkedRequirements;
        if (testCase == null) {
            linkedRequirements = Collections.<Requirement> emptyList();
        } else {
            // Requires the shown test case to be a ReferenceItemProxy; the links are read from its
            // delegate's requirement linking.
            linkedRequirements = ((ReferenceItemProxy) testCase).getDelegate().getRequirementLinking().getLinkedRequirements();
        }
        // The list is converted to an array for the ArrayContentProvider set in createPartControl.
        this.requirementsViewer.setInput(linkedRequirements.toArray());

        // expand specification, description and comment section if they are not empty
        this.specificationSection.setExpanded(!this.initialSpecification.isEmpty());
        this.descriptionSection.setExpanded(!this.initialDescription.isEmpty());
        this.commentSection.setExpanded(!this.initialComment.isEmpty());

        // expand requirements section if it is not empty
        this.requirementsSection.setExpanded(!linkedRequirements.isEmpty());

        // update title
        String title = null;
        // For a step numbered 2 in test case 3 with the name "Reset", the title becomes "Test Step
        // 3.2 : Reset"; an unnamed test case 3 gives "Test Case 3". The ScenarioTestCase check
        // comes first, so an item that is both types takes the scenario title.
        if (testStep != null) {
            title = String.format("Test Step %d.%d", testStep.getTestCaseNumber(), testStep.getTestStepNumber());
        } else if (testCase != null) {
            if (testCase instanceof ScenarioTestCase) {
                title = String.format("Scenario %d", ((ScenarioTestCase) testCase).getTestCaseNumber());
            } else if (testCase instanceof TestCase) {
                title = String.format("Test Case %d", ((TestCase) testCase).getTestCaseNumber());
            }
        }
        if (title != null) {
            // The name comes from the step when one is shown and otherwise from the test case; an
            // empty name adds no suffix.
            String name = testStep != null ? testStep.getName() : testCase != null ? testCase.getName() : null;
            if (name != null && !name.isEmpty()) {
                title += " : " + name;
            }
        } else {
            title = "";
        }
        this.form.setText(title);

        // update messages
        if (testCase == null) {
            this.form.setMessage("Select a scenario, test case or test step to view its test definition", IMessageProvider.INFORMATION);
        } else {
            this.form.getForm().setMessage(null);
        }

        // Steps, scenarios and test cases each get their own header icon; with nothing shown the
        // image is cleared.
        Image image = null;
        if (testStep != null) {
            image = Icon.VARIABLE_GRAY.getImage();
        } else if (testCase != null) {
            if (testCase instanceof ScenarioTestCase) {
                image = Icon.VARIABLE_TIME.getImage();
            } else if (testCase instanceof TestCase) {
                image = Icon.CUBE_GRAY.getImage();
            }
        }
        this.form.setImage(image);

        // update requirements section title
        String requirementsTitle = String.format("Linked Requirements (%d)", linkedRequirements.size());
        this.requirementsSection.setText(requirementsTitle);

        // update reads the just-set texts back into the current values, so each field starts
        // unmodified, and refreshes titles, the dirty flag and the handlers; modify handling
        // resumes only after all of this is done.
        this.update();
        this.handleModify();
    }

    /**
     * Editability follows selectedItem, not the shown testCase: fields are read-only when nothing
     * is selected, when its test object is read-only, or when its types include CTE or GENERATED.
     */
    private boolean isReadOnly() {
        if (this.selectedItem == null) {
            return true;
        }

        if (this.selectedItem.getTestObject().isReadOnly()) {
            return true;
        }

        Set<TestItemType> type = this.selectedItem.getTestItemType();
        return type.contains(TestItemType.CTE) || type.contains(TestItemType.GENERATED);
    }

    /**
     * True when a later step exists in the shown TestCase or a later entry exists in the test
     * object's list. With no step shown, indexOf returns -1, so a case with three steps gives -1 <
     * 2 and its first step counts as next; a case with no steps gives -1 < -1, which falls through
     * to the list check.
     */
    private boolean hasNext() {
        if (this.testCase == null) {
            return false;
        }

        if (this.testCase instanceof TestCase) {
            List<TestStep> testSteps = ((TestCase) this.testCase).getTestStepList();
            if (testSteps.indexOf(this.testStep) < testSteps.size() - 1) {
                return true;
            }
        }

        TestObject testObject = this.testCase.getTestObject();
        List<TestItem<?>> testCases = testObject.getTestCaseList();
        if (testCases.indexOf(this.testCase) < testCases.size() - 1) {
            return true;
        }

        return false;
    }

    /**
     * Moves forward one position: from a test case to its first step, from a step to the following
     * step, and from its last step or from a scenario to the next entry in the test object's list
     * with no step shown. selectedItem is not changed, so editability still follows the item
     * chosen in the test item view.
     */
    private void next() {
        if (!this.hasNext()) {
            return;
        }

        // When edits are pending, the save service is asked to save them, and a false result stops
        // navigation so the edits stay in place.
        if (this.isModified()) {
            boolean performed = this.saveService.querySave("com.obbebex.tessy.perspective.tde.TestDefinitionView", true);
            if (!performed) {
                return;
            }
        }

        TestItem<?> testCase = this.testCase;
        TestStep testStep = this.testStep;
        if (testCase instanceof TestCase) {
            List<TestStep> testStepList = ((TestCase) testCase).getTestStepList();
            if (testStep == null) {
                testStep = testStepList.get(0);
            } else {
                int index = testStepList.indexOf(testStep);
                if (index < testStepList.size() - 1) {
                    testStep = testStepList.get(index + 1);
                } else {
                    testStep = null;
                }
            }
        }
        if (testStep == null) {
            TestObject testObject = testCase.getTestObject();
            List<TestItem<?>> testCases = testObject.getTestCaseList();
            int index = testCases.indexOf(testCase);
            if (index < testCases.size() - 1) {
                testCase = testCases.get(index + 1);
            }
        }

        this.setInput(testCase, testStep, false);
    }

    /**
     * A shown step always has something before it, either the previous step or its test case; with
     * no step shown, an earlier entry must exist in the test object's list.
     */
    private boolean hasPrevious() {
        if (this.testCase == null) {
            return false;
        }

        // both test case and test step are not null
        if (this.testStep != null) {
            return true;
        }

        // testStep is null, check for test cases
        TestObject testObject = this.testCase.getTestObject();
        List<TestItem<?>> testCases = testObject.getTestCaseList();
        if (testCases.indexOf(this.testCase) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Moves back one position: a scenario goes to the previous list entry, a step goes to the
     * previous step or, from the first step, to its test case, and a test case goes to the
     * previous entry's last step. The last case requires that previous entry to be a TestCase with
     * at least one step, because of the cast and the last-step lookup.
     */
    private void previous() {
        if (!this.hasPrevious()) {
            return;
        }

        if (this.isModified()) {
            boolean performed = this.saveService.querySave("com.obbebex.tessy.perspective.tde.TestDefinitionView", true);
            if (!performed) {
                return;
            }
        }

        TestItem<?> testCase = this.testCase;
        TestStep testStep = this.testStep;
        TestObject testObject = testCase.getTestObject();
        List<TestItem<?>> testCases = testObject.getTestCaseList();
        if (testCase instanceof ScenarioTestCase) {
            int index = testCases.indexOf(testCase);
            if (index > 0) {
                testCase = testCases.get(index - 1);
            } else {
                testCase = null;
            }
        } else if (testCase instanceof TestCase) {
            if (testStep != null) {
                List<TestStep> testSteps = ((TestCase) testCase).getTestStepList();
                int index = testSteps.indexOf(testStep);
                if (index > 0) {
                    testStep = testSteps.get(index - 1);
                } else {
                    testStep = null;
                }
            } else {
                int index = testCases.indexOf(testCase);
                if (index > 0) {
                    testCase = testCases.get(index - 1);
                    List<TestStep> testSteps = ((TestCase) testCase).getTestStepList();
                    testStep = testSteps.get(testSteps.size() - 1); // go to last step!
                }
            }
        }

        this.setInput(testCase, testStep, false);
    }

    /**
     * Both helpers only toggle the gate on the shared modify listener.
     */
    private void handleModify() {
        this.modifyListener.handleModify();
    }

    private void ignoreModify() {
        this.modifyListener.ignoreModify();
    }

    /**
     * True when any one of the three fields differs from its loaded value.
     */
    private boolean isModified() {
        return this.isSpecificationModified() || this.isDescriptionModified() || this.isCommentModified();
    }

    private boolean isSpecificationModified() {
        return !this.initialSpecification.equals(this.currentSpecification);
    }

    private boolean isDescriptionModified() {
        return !this.initialDescription.equals(this.currentDescription);
    }

    private boolean isCommentModified() {
        return !this.initialComment.equals(this.currentComment);
    }

    /**
     * Reads the widgets into the current values and marks each section title; a modification
     * marker takes precedence over the inherited suffix. An untouched inherited specification
     * shows "Specification (inherited from Test Case)", and after a keystroke it shows
     * "*Specification".
     */
    private void update() {
        this.currentSpecification = this.specificationText.getText();
        this.currentDescription = this.descriptionText.getText();
        this.currentComment = this.commentText.getText();

        String specificationTitle = "Specification";
        String descriptionTitle = "Description";
        String commentTitle = "Comment";

        // add modification identifier
        if (this.isSpecificationModified()) {
            specificationTitle = "*" + specificationTitle;
        } else if (this.isSpecificationInherited) {
            specificationTitle += INHERITED;
        }
        if (this.isDescriptionModified()) {
            descriptionTitle = "*" + descriptionTitle;
        } else if (this.isDescriptionInherited) {
            descriptionTitle += INHERITED;
        }
        if (this.isCommentModified()) {
            commentTitle = "*" + commentTitle;
        } else if (this.isCommentInherited) {
            commentTitle += INHERITED;
        }

        // update section titles
        this.specificationSection.setText(specificationTitle);
        this.descriptionSection.setText(descriptionTitle);
        this.commentSection.setText(commentTitle);

        // update layout
        this.form.getBody().layout();
        this.form.layout();
        this.form.reflow(true);

        // update save service dirty flag
        boolean isModified = this.isModified();
        this.saveService.setDirty(this, isModified);

        // update part title
        String partName = "Test Definition";
        if (isModified) {
            partName = "*" + partName;
        }
        this.setPartName(partName);

        // update handlers
        this.activationManager.updateHandlers();
    }

    /**
     * Groups this view's operations in the operation service, both when adding operations and when
     * clearing the history.
     */
    private static String getUndoTag() {
        return "testdefinition";
    }

    /**
     * Does nothing when the context is already active, so repeated activations of this part
     * register it only once.
     */
    private void activateContext() {
        if (this.contextActivation != null) {
            return;
        }

        IContextService contextService = UI.getService(IContextService.class);
        this.contextActivation = contextService.activateContext("com.obbebex.tessy.views.testdefinition-context");
    }

    /**
     * Does nothing when the context is not active; the field is reset so a later activation can
     * register it again.
     */
    private void deactivateContext() {
        if (this.contextActivation == null) {
            return;
        }

        IContextService contextService = UI.getService(IContextService.class);
        contextService.deactivateContext(this.contextActivation);
        this.contextActivation = null;
    }

    /**
     * A lock event on the selected item's test object reloads the input from selectedItem, mapping
     * a step to its test case, so setInput re-evaluates editability. Otherwise, deleting the shown
     * step, test case or the test object's module clears the view, and a property change on the
     * shown step or case forces a reload, which replaces any unsaved edits with the model values.
     */
    private class TessyEventListener extends EventHandler {
        @Override
        protected void handleInUIThread(final EventBatch batch) {
            if (TestDefinitionView.this.selectedItem != null && batch.hasEvents(TestDefinitionView.this.selectedItem.getTestObject(), TessyEvent.LOCK)) {
                Object o = null;
                TestStep testStep = null;
                if (TestDefinitionView.this.selectedItem instanceof ScenarioTestCase) {
                    o = TestDefinitionView.this.selectedItem;
                } else if (TestDefinitionView.this.selectedItem instanceof TestCase) {
                    o = TestDefinitionView.this.selectedItem;
                } else if (TestDefinitionView.this.selectedItem instanceof TestStep) {
                    testStep = (TestStep) TestDefinitionView.this.selectedItem;
                    o = testStep.getTestCase();
                }

                TestDefinitionView.this.setInput((TestItem<?>) o, testStep, true);

                return;
            }

            // With nothing shown, only the lock branch above can apply.
            if (TestDefinitionView.this.testCase == null) {
                return;
            }

            List<TessyTreeItem> deletedObjects = batch.getObjects(TessyTreeItem.class, CommonEvent.DELETED);
            if (deletedObjects.contains(TestDefinitionView.this.testStep) || deletedObjects.contains(TestDefinitionView.this.testCase)
                    || deletedObjects.contains(TestDefinitionView.this.testCase.getTestObject().getModule())) {
                // test case, test step or module was deleted, set the input to null
                TestDefinitionView.this.setInput(null, null, true);
            } else {
                List<TessyTreeItem> attributesChanged = batch.getObjects(TessyTreeItem.class, CommonEvent.PROPERTY);
                // attributes changed, update data
                if (attributesChanged.contains(TestDefinitionView.this.testStep) || attributesChanged.contains(TestDefinitionView.this.testCase)) {
                    TestDefinitionView.this.setInput(TestDefinitionView.this.testCase, TestDefinitionView.this.testStep, true);
                }
            }
        }
    }

    /**
     * Keeps the view's context active only while this view is the active part; activating any
     * other part, or closing this one, deactivates it.
     */
    private class ContextActivationListener implements IPartListener {
        @Override
        public void partActivated(IWorkbenchPart part) {
            if (part != TestDefinitionView.this) {
                TestDefinitionView.this.deactivateContext();
            } else {
                TestDefinitionView.this.activateContext();
            }
        }

        @Override
        public void partBroughtToTop(IWorkbenchPart part) {
        }

        @Override
        public void partClosed(IWorkbenchPart part) {
            if (part == TestDefinitionView.this) {
                TestDefinitionView.this.deactivateContext();
            }
        }

        @Override
        public void partDeactivated(IWorkbenchPart part) {
        }

        @Override
        public void partOpened(IWorkbenchPart part) {
        }
    };

    /**
     * Resets the text to the inherited value when the field is inherited and to empty otherwise,
     * then selects it all. The setText goes through the modify listener, so the reset is undoable
     * and triggers update. For example, an inherited "Init" edited to "Init x" is reset to "Init",
     * which again matches the initial value, so the field is no longer modified.
     */
    private class DeleteSpecificationHandler extends AbstractHandler {
        @Override
        public Object execute(ExecutionEvent event) throws ExecutionException {
            if (!TestDefinitionView.this.specificationText.isDisposed()) {
                TestDefinitionView.this.specificationText
                        .setText(TestDefinitionView.this.isSpecificationInherited ? TestDefinitionView.this.initialSpecification : "");
                TestDefinitionView.this.specificationText.selectAll();
            }

            return null;
        }
    }

    /**
     * Same rule as the specification handler, applied to the description text.
     */
    private class DeleteDescriptionHandler extends AbstractHandler {
        @Override
        public Object execute(ExecutionEvent event) throws ExecutionException {
            if (!TestDefinitionView.this.descriptionText.isDisposed()) {
                TestDefinitionView.this.descriptionText
                        .setText(TestDefinitionView.this.isDescriptionInherited ? TestDefinitionView.this.initialDescription : "");
                TestDefinitionView.this.descriptionText.selectAll();
            }

            return null;
        }
    }

    /**
     * Same rule as the specification handler, applied to the comment text.
     */
    private class DeleteCommentHandler extends AbstractHandler {
        @Override
        public Object execute(ExecutionEvent event) throws ExecutionException {
            if (!TestDefinitionView.this.commentText.isDisposed()) {
                TestDefinitionView.this.commentText
                        .setText(TestDefinitionView.this.isCommentInherited ? TestDefinitionView.this.initialComment : "");
                TestDefinitionView.this.commentText.selectAll();
            }

            return null;
        }
    }

    /**
     * Active only while hasNext is true; next still checks it again and may ask to save first.
     */
    private class NextHandler extends AbstractHandler {
        @Override
        public Object execute(ExecutionEvent event) throws ExecutionException {
            TestDefinitionView.this.next();
            return null;
        }
    }

    /**
     * Active only while hasPrevious is true; previous repeats the check and may ask to save first.
     */
    private class PreviousHandler extends AbstractHandler {
        @Override
        public Object execute(ExecutionEvent event) throws ExecutionException {
            TestDefinitionView.this.previous();
            return null;
        }
    }

    /**
     * Active only while something is modified; after confirmation, the forced setInput reloads the
     * model values and discards the edits.
     */
    private class ReloadHandler extends AbstractHandler {
        @Override
        public Object execute(ExecutionEvent event) throws ExecutionException {
            if (MessageDialog.openConfirm(TestDefinitionView.this.form.getShell(), "Reload", "All changes made to the current element will be lost. Continue?")) {
                TestDefinitionView.this.setInput(TestDefinitionView.this.testCase, TestDefinitionView.this.testStep, true);
            }

            return null;
        }
    }

    /**
     * selectedItem follows the selection. An unrelated selection clears both the shown input and
     * selectedItem, so the fields become read-only.
     */
    private class TestItemListener implements ISelectionListener {
        /**
         * Maps the selection to the pair shown: a scenario or test case is shown by itself, and a
         * step is shown inside its own test case. Anything that is not a TestItem yields null for
         * both and clears selectedItem. Because force is false, selecting the pair already shown
         * keeps unsaved edits.
         */
        @Override
        public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {
            Object o = null;
            TestStep testStep = null;
            TestItem<?> testItem = UI.getSelectedElement(selection, TestItem.class);
            if (testItem instanceof ScenarioTestCase) {
                o = testItem;
            } else if (testItem instanceof TestCase) {
                o = testItem;
            } else if (testItem instanceof TestStep) {
                testStep = (TestStep) testItem;
                o = testStep.getTestCase();
            }

            if (testStep != null) {
                TestDefinitionView.this.selectedItem = (TestItem<?>) testStep;
            } else {
                TestDefinitionView.this.selectedItem = (TestItem<?>) o;
            }

            TestDefinitionView.this.setInput((TestItem<?>) o, testStep, false);
        }
    }

    /**
     * Supplies the label, icon and tooltip for each requirement row; any element that is not a
     * Requirement gets null.
     */
    private static class RequirementsLabelProvider extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            if (element instanceof Requirement) {
                return getRequirementText((Requirement) element);
            }
            return null;
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof Requirement) {
                // Requirements that are not the latest version get a warning decorator on their
                // icon.
                Decorator decorator = ((Requirement) element).isLatestVersion() ? null : Decorator.WARNING_LEFT;
                return Icon.REQUIREMENT.getImage(decorator);
            }
            return null;
        }

        /**
         * Uses the short description when it is non-empty, otherwise the first line of the
         * requirement text, with " [...]" added when more lines follow. For example, an empty
         * short description and the text "Start\nStop" give the identifier followed by "Start
         * [...]".
         */
        private static String getRequirementText(Requirement requirement) {
            String shortDescription = requirement.getShortDescription();
            String requirementText = requirement.getRequirementText();

            String[] lines = requirementText.split("\n");
            requirementText = lines[0];
            if (lines.length > 1) {
                requirementText += " [...]";
            }

            String labelText = shortDescription.isEmpty() ? requirementText : shortDescription;
            return String.format("%s %s", requirement.getStringIdentifier(), labelText);
        }

        /**
         * Shows the full requirement text; returning null for an empty text means no tooltip is
         * shown.
         */
        @Override
        public String getToolTipText(Object element) {
            if (element instanceof Requirement) {
                String text = ((Requirement) element).getRequirementText();
                if (!text.isEmpty()) {
                    return text;
                }
            }
            return null;
        }
    }

    private class RequirementsSelectionListener implements SelectionListener {
        @Override
        public void widgetSelected(SelectionEvent event) {
        }

        /**
         * A default selection, such as a double click, switches to the requirement perspective and
         * selects the latest version of the chosen requirement in the explorer view; it returns
         * quietly when the view, its selection provider or a selected requirement is missing.
         */
        @Override
        public void widgetDefaultSelected(SelectionEvent event) {
            try {
                UI.getWorkbench().showPerspective("com.obbebex.ite.perspective.requirement.views.Perspective", UI.getActiveWorkbenchWindow());

                IViewPart view = UI.findView("com.obbebex.ite.perspective.requirement.RQMTExplorerView");
                if (view == null) {
                    return;
                }

                ISelectionProvider provider = view.getSite().getSelectionProvider();
                if (provider == null) {
                    return;
                }

                Requirement requirement = UI.getSelectedElement(TestDefinitionView.this.requirementsViewer.getSelection(), Requirement.class);
                if (requirement == null) {
                    return;
                }

                provider.setSelection(new StructuredSelection(requirement.getLatestVersion()));
            } catch (WorkbenchException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gates all text modify events through one flag, which starts out false until setInput first
     * enables it. While enabled, each edit is recorded for undo and triggers update.
     */
    private class TestDefinitionModifyListener implements ExtendedModifyListener {
        private final boolean enableUndo;

        private boolean handleModify;

        public TestDefinitionModifyListener(final boolean enableUndo) {
            this.enableUndo = enableUndo;
        }

        @Override
        public void modifyText(final ExtendedModifyEvent e) {
            if (!this.handleModify) {
                return;
            }

            if (this.enableUndo) {
                TextModifyOperation operation = this.createTextModifyOperation(e);
                TestDefinitionView.this.operationService.add(operation, TestDefinitionView.this.getUndoTag());
            }

            TestDefinitionView.this.update();
        }

        public void handleModify() {
            this.handleModify = true;
        }

        public void ignoreModify() {
            this.handleModify = false;
        }

        private TextModifyOperation createTextModifyOperation(final ExtendedModifyEvent e) {
            return new TextModifyOperation(e);
        }

        /**
         * Captures one edit as its start offset, the text it replaced and the text it inserted, so
         * execute and undo just swap the two strings. For example, typing "ab" over "x" at offset
         * 5 stores "x" and "ab"; undo replaces the two characters at 5 with "x".
         */
        private class TextModifyOperation implements TessyOperation {
            private final StyledText text;

            private final int start;

            private final String replacedText;

            private final String insertedText;

            public TextModifyOperation(final ExtendedModifyEvent e) {
                this.text = (StyledText) e.widget;
                this.start = e.start;
                this.replacedText = e.replacedText;
                // The event supplies only the length of the new text, so the inserted text is read
                // from the widget, which already holds it.
                this.insertedText = this.text.getTextRange(this.start, e.length);
            }

            @Override
            public IStatus execute() {
                this.replaceText(this.replacedText, this.insertedText);
                return Status.OK_STATUS;
            }

            @Override
            public IStatus undo() {
                this.replaceText(this.insertedText, this.replacedText);
                return Status.OK_STATUS;
            }

            @Override
            public String getLabel() {
                return "Edit text";
            }

            /**
             * Modify handling is switched off so the replacement does not record a new operation,
             * and update is called explicitly because the listener skipped it. The caret is placed
             * right after the new text.
             */
            private void replaceText(final String oldText, final String newText) {
                TestDefinitionModifyListener.this.ignoreModify();
                this.text.replaceTextRange(this.start, oldText.length(), newText);
                this.text.setSelection(this.start + newText.length());
                TestDefinitionModifyListener.this.handleModify();
                TestDefinitionView.this.update();
            }
        }
    }

    /**
     * Creates every handler once and keeps the activation of each command id, so repeated activate
     * or deactivate calls leave at most one activation per command.
     */
    @SuppressWarnings("restriction")
    private class HandlerActivationManager {
        private static final String NEXT = "com.obbebex.tessy.testdefinition.Next";

        private static final String PREVIOUS = "com.obbebex.tessy.testdefinition.Previous";

        private static final String RELOAD = "com.obbebex.tessy.testdefinition.Reload";

        private static final String DELETE_SPECIFICATION = "com.obbebex.tessy.testdefinition.DeleteSpecification";

        private static final String DELETE_DESCRIPTION = "com.obbebex.tessy.testdefinition.DeleteDescription";

        private static final String DELETE_COMMENT = "com.obbebex.tessy.testdefinition.DeleteComment";

        private final Map<String, IHandler> handlers = new HashMap<String, IHandler>();

        private final Map<String, IHandlerActivation> handlerActivations = new HashMap<String, IHandlerActivation>();

        private final IHandlerService handlerService;

        public HandlerActivationManager() {
            this.handlerService = UI.getService(IHandlerService.class);

            // prepare handlers
            for (String command : this.getCommandIds()) {
                this.handlers.put(command, this.createHandler(command));
            }
        }

        private String[] getCommandIds() {
            return new String[] {
                    NEXT,
                    PREVIOUS,
                    RELOAD,
                    DELETE_SPECIFICATION,
                    DELETE_DESCRIPTION,
                    DELETE_COMMENT };
        }

        /**
         * Returns null for any id not handled here; the constructor passes only ids from
         * getCommandIds.
         */
        private IHandler createHandler(final String commandId) {
            if (commandId.equals(NEXT)) {
                return new NextHandler();
            } else if (commandId.equals(PREVIOUS)) {
                return new PreviousHandler();
            } else if (commandId.equals(RELOAD)) {
                return new ReloadHandler();
            } else if (commandId.equals(DELETE_SPECIFICATION)) {
                return new DeleteSpecificationHandler();
            } else if (commandId.equals(DELETE_DESCRIPTION)) {
                return new DeleteDescriptionHandler();
            } else if (commandId.equals(DELETE_COMMENT)) {
                return new DeleteCommentHandler();
            } else {
                return null;
            }
        }

        /**
         * Next and Previous follow the navigation checks and Reload is active only while something
         * is modified. A delete command needs an editable, non-empty field that is either not
         * inherited or already edited: an untouched inherited "Init" leaves it inactive, since
         * deleting would only restore "Init".
         */
        public void updateHandlers() {
            this.updateHandler(NEXT, TestDefinitionView.this.hasNext());
            this.updateHandler(PREVIOUS, TestDefinitionView.this.hasPrevious());
            this.updateHandler(RELOAD, TestDefinitionView.this.isModified());

            boolean canEdit = !TestDefinitionView.this.isReadOnly();

            this.updateHandler(DELETE_SPECIFICATION,
                    canEdit && !TestDefinitionView.this.currentSpecification.isEmpty()
                            && (!TestDefinitionView.this.isSpecificationInherited || TestDefinitionView.this.isSpecificationModified()));
            this.updateHandler(DELETE_DESCRIPTION, canEdit && !TestDefinitionView.this.currentDescription.isEmpty()
                    && (!TestDefinitionView.this.isDescriptionInherited || TestDefinitionView.this.isDescriptionModified()));
            this.updateHandler(DELETE_COMMENT,
                    canEdit && !TestDefinitionView.this.currentComment.isEmpty()
                            && (!TestDefinitionView.this.isCommentInherited || TestDefinitionView.this.isCommentModified()));
        }

        /**
         * Called from dispose so no command stays bound to handlers of a disposed view.
         */
        public void disableHandlers() {
            for (String command : this.getCommandIds()) {
                this.updateHandler(command, false);
            }
        }

        private void updateHandler(final String commandId, final boolean activate) {
            if (activate) {
                this.activateHandler(commandId);
            } else {
                this.deactivateHandler(commandId);
            }
        }

        /**
         * Skips activation when one is already recorded, so repeated update calls do not stack
         * activations.
         */
        private void activateHandler(final String commandId) {
            if (this.handlerActivations.get(commandId) != null) {
                return;
            }

            IHandler handler = this.handlers.get(commandId);
            IHandlerActivation activation = this.handlerService.activateHandler(commandId, handler);
            this.handlerActivations.put(commandId, activation);
        }

        /**
         * remove returns null when the command was not active, in which case there is nothing to
         * deactivate.
         */
        private void deactivateHandler(final String commandId) {
            IHandlerActivation activation = this.handlerActivations.remove(commandId);
            if (activation == null) {
                return;
            }

            this.handlerService.deactivateHandler(activation);
        }
    }
}
