/*
 * Provides an editor view for the prolog code, epilog code and repeat count of a selected test
 * object, test case or test step, built on the generic usercode view base class. createControls
 * places two styled text editors in a vertical sash and a spinner beside them. doSetInput fills
 * these widgets from a PrologEpilogEntry. The entry's doUpdate copies the widget contents back
 * into its current fields, and its doApply writes them to the provider. Repeat count edits and
 * apply-to-test-steps actions are recorded as undoable operations, which first make their owning
 * object the input again if it is no longer selected. The nested activation manager creates the
 * command handlers for navigation, reload, delete and apply, and enables each one.
 */
package com.obbebex.tessy.views.usercode.views;

import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.ui.commons.highlight.C_StyledText;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.tessy.views.usercode.UsercodeDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.IMenuService;

/**
 * The two type arguments bind the base view to the prolog/epilog provider and to the entry type
 * that caches that provider's values.
 */
public class PrologEpilogView extends AbstractUsercodeView<TDBPrologEpilogProvider, PrologEpilogView.PrologEpilogEntry> {

    /**
     * These widgets are created in createControls. doSetInput, the handlers and
     * PrologEpilogEntry.doUpdate all read or write them, so they must exist before any input is
     * set.
     */
    private C_StyledText prologText;
    private C_StyledText epilogText;
    private Spinner repeatCount;

    @Override
    protected void createControls(IMenuService menuService, FormToolkit toolkit, Composite parent) {
        // Two columns: the sash holding both editors on the left, and the repeat count composite
        // on the right.
        final GridLayout layout = new GridLayout(2, false);
        parent.setLayout(layout);

        // A vertical SashForm lets the user resize the prolog and epilog sections against each
        // other; both sections are children of it.
        final Composite top = new SashForm(parent, SWT.VERTICAL);
        top.setLayout(new GridLayout());
        top.setLayoutData(new GridData(GridData.FILL_BOTH));

        //
        // prolog
        //
        final Section prologSection = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
        prologSection.setLayoutData(new GridData(GridData.FILL_BOTH));
        prologSection.setText("Prolog");
        prologText = new C_StyledText(prologSection, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        prologSection.setClient(prologText.getStyledText());
        final ToolBarManager prologToolbar = new ToolBarManager(SWT.FLAT);
        // Fills the section's title-bar toolbar from menu contributions registered under this id.
        // The epilog section uses a separate id, so each section gets its own commands.
        menuService.populateContributionManager(prologToolbar, "toolbar:com.obbebex.tessy.uce.parts.prologepilog.prolog");
        prologSection.setTextClient(prologToolbar.createControl(prologSection));

        //
        // epilog
        //
        final Section epilogSection = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
        epilogSection.setLayoutData(new GridData(GridData.FILL_BOTH));
        epilogSection.setText("Epilog");
        epilogText = new C_StyledText(epilogSection, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        epilogSection.setClient(epilogText.getStyledText());
        final ToolBarManager epilogToolbar = new ToolBarManager(SWT.FLAT);
        menuService.populateContributionManager(epilogToolbar, "toolbar:com.obbebex.tessy.uce.parts.prologepilog.epilog");
        epilogSection.setTextClient(epilogToolbar.createControl(epilogSection));


        //
        // RepeatCount
        //
        final Composite right = toolkit.createComposite(parent);
        final GridLayout rightLayout = new GridLayout();
        rightLayout.marginWidth = 0;
        rightLayout.marginHeight = 0;
        right.setLayout(rightLayout);
        // VERTICAL_ALIGN_BEGINNING without any fill keeps the repeat count column at the top and
        // only as wide as its content.
        right.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        final Section repeatCountSection = toolkit.createSection(right, Section.TITLE_BAR | Section.EXPANDED);
        repeatCountSection.setLayout(new GridLayout());
        repeatCountSection.setText("Repeat Count");
        repeatCount = new Spinner(repeatCountSection, SWT.BORDER);
        repeatCount.setLayoutData(new GridData());
        // The spinner range runs from 1 to Integer.MAX_VALUE, so a repeat count below one cannot
        // be entered through the spinner.
        repeatCount.setMinimum(1);
        repeatCount.setMaximum(Integer.MAX_VALUE);
        // RepeatCountOperation turns this listener off around its own setSelection calls, so that
        // undo and redo do not record yet another operation.
        repeatCount.addModifyListener(new RepeatCountModifyListener());
        repeatCountSection.setClient(repeatCount);

        // Both editors are registered with their usercode type. The two proposal providers differ
        // in which test step macros they offer and in whether eval macros are enabled.
        setupTextControl(prologText, UsercodeDescriptor.Type.PROLOG, true, new PrologTestStepProposalProvider());
        setupTextControl(epilogText, UsercodeDescriptor.Type.EPILOG, true, new EpilogTestStepProposalProvider());
    }

    @Override
    protected String getToolbarId() {
        return "toolbar:com.obbebex.tessy.uce.parts.prologepilog.header";
    }

    @Override
    protected void updateControls() {
        // do nothing
    }

    @Override
    protected Class<TDBPrologEpilogProvider> getProviderClass() {
        return TDBPrologEpilogProvider.class;
    }

    @Override
    protected void doSetInput(final PrologEpilogEntry entry) {
        // These defaults apply when entry is null: both editors are disabled and emptied, and the
        // spinner is disabled at 1. With an entry, prolog and epilog are always editable. The
        // repeat count is enabled only when the entry's object is a TestStep; for a test object or
        // test case it still shows the stored value but cannot be changed.
        boolean enableProlog = false;
        boolean enableEpilog = false;
        boolean enableRepeatCount = false;
        String prolog = "";
        String epilog = "";
        int repeatCount = 1;
        if (entry != null) {
            enableProlog = true;
            enableEpilog = true;

            prolog = entry.getCurrentProlog();
            epilog = entry.getCurrentEpilog();
            repeatCount = entry.getCurrentRepeatCount();
            if (entry.getObject() instanceof TestStep) {
                enableRepeatCount = true;
            }
        }
        setTextEnabled(prologText, enableProlog);
        setTextEnabled(epilogText, enableEpilog);
        prologText.setText(prolog);
        epilogText.setText(epilog);
        this.repeatCount.setEnabled(enableRepeatCount);
        // this.repeatCount is needed because the local variable of the same name shadows the
        // spinner field.
        this.repeatCount.setSelection(repeatCount);
    }

    @Override
    protected String getViewTitle() {
        return "Prolog/Epilog";
    }

    @Override
    protected HandlerActivationManager createHandlerActivationManager() {
        return new PrologEpilogHandlerActivationManager();
    }

    @Override
    protected PrologEpilogEntry createUsercodeEntry(final TDBUsercodeProvider usercodeProvider, final TDBPrologEpilogProvider provider) {
        return new PrologEpilogEntry(usercodeProvider,provider);
    }

    @Override
    protected Set<UsercodeDescriptor.Type> getSupportedTypes() {
        return EnumSet.of(UsercodeDescriptor.Type.PROLOG, UsercodeDescriptor.Type.EPILOG,
                          UsercodeDescriptor.Type.REPEAT_COUNT);
    }

    @Override
    protected boolean doGetModified(final PrologEpilogEntry entry,
                                    final UsercodeDescriptor.Type type) {
        // Each type compares the cached current value with the value read at initialization.
        // initialize replaces a null prolog or epilog from the provider with an empty string, so
        // the equals calls do not meet null from there. Any type outside the three in
        // getSupportedTypes throws.
        if (type == UsercodeDescriptor.Type.PROLOG) {
            return !entry.getCurrentProlog().equals(entry.getInitialProlog());
        } else if (type == UsercodeDescriptor.Type.EPILOG) {
            return !entry.getCurrentEpilog().equals(entry.getInitialEpilog());
        } else if (type == UsercodeDescriptor.Type.REPEAT_COUNT) {
            if (entry.getCurrentRepeatCount() != entry.getInitialRepeatCount()) {
                return true;
            }
            return false;
        } else {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    @Override
    protected List<TestItem<?>> doCreateTestItemList(final TestObject testObject) {
        // Flattens the hierarchy in depth-first order: the test object, then each test case
        // directly followed by its test steps. For cases A (steps a1, a2) and B (no steps), the
        // list is object, A, a1, a2, B.
        final List<TestItem<?>> result = new ArrayList<>();
        result.add(testObject);
        for (final TestItem<?> testItem : testObject.getTestCaseList()) {
            // An item in getTestCaseList that is not a TestCase is skipped entirely, and so are
            // any children it has.
            if (!(testItem instanceof TestCase)) continue;
            final TestCase testCase = (TestCase)testItem;
            result.add(testCase);
            result.addAll(testCase.getTestStepList());
        }
        return result;
    }

    @Override
    protected boolean doGetVisible(final PrologEpilogEntry entry,
                                   final UsercodeDescriptor.Type type) {
        // Prolog and epilog count as visible only when their current text is non-empty. The repeat
        // count is always visible, even when it holds the default of one.
        if (type == UsercodeDescriptor.Type.PROLOG) {
            return !entry.getCurrentProlog().isEmpty();
        } else if (type == UsercodeDescriptor.Type.EPILOG) {
            return !entry.getCurrentEpilog().isEmpty();
        } else if (type == UsercodeDescriptor.Type.REPEAT_COUNT) {
            return true;
        } else {
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    @Override
    protected String getUndoTag() {
        return "prolog-epilog";
    }

    @Override
    protected String getContextId() {
        return "com.obbebex.tessy.views.usercode.prologepilog-context";
    }

    @Override
    protected String getInfoMessage() {
        return "Select a test object, test case, or test step to edit its prolog/epilog";
    }

    /**
     * Maps the seven command ids of this view to handler instances, and enables each handler
     * according to the current entry and the editor contents.
     */
    private class PrologEpilogHandlerActivationManager extends HandlerActivationManager {

        private static final String NEXT = "com.obbebex.tessy.uce.parts.prologepilog.NextProvider";
        private static final String PREVIOUS = "com.obbebex.tessy.uce.parts.prologepilog.PreviousProvider";
        private static final String RELOAD = "com.obbebex.tessy.uce.parts.prologepilog.Reload";
        private static final String DELETE_PROLOG = "com.obbebex.tessy.uce.parts.prologepilog.DeleteProlog";
        private static final String DELETE_EPILOG = "com.obbebex.tessy.uce.parts.prologepilog.DeleteEpilog";
        private static final String APPLY_PROLOG_TO_TESTSTEPS = "com.obbebex.tessy.uce.parts.prolog.ApplyToAllTestSteps";
        private static final String APPLY_EPILOG_TO_TESTSTEPS = "com.obbebex.tessy.uce.parts.epilog.ApplyToAllTestSteps";

        @Override
        protected String[] getCommandIds() {
            return new String[] {NEXT, PREVIOUS, RELOAD, DELETE_EPILOG, DELETE_PROLOG, APPLY_PROLOG_TO_TESTSTEPS, APPLY_EPILOG_TO_TESTSTEPS};
        }

        @Override
        protected IHandler createHandler(final String commandId) {
            // Returns null for an id missing from getCommandIds, so every id listed there needs a
            // matching branch here.
            if (commandId.equals(NEXT)) return new NextHandler();
            if (commandId.equals(PREVIOUS)) return new PreviousHandler();
            if (commandId.equals(RELOAD)) return new ReloadHandler();
            if (commandId.equals(DELETE_PROLOG)) return new DeletePrologHandler();
            if (commandId.equals(DELETE_EPILOG)) return new DeleteEpilogHandler();
            if (commandId.equals(APPLY_PROLOG_TO_TESTSTEPS)) return new ApplyPrologHandler();
            if (commandId.equals(APPLY_EPILOG_TO_TESTSTEPS)) return new ApplyEpilogHandler();
            return null;
        }

        @Override
        public void updateHandlers() {
            // Reload is enabled only when a loaded entry has changes. Delete depends on the editor
            // text rather than on the entry, so it reflects text not yet copied into the entry.
            // The apply commands need nothing more than an entry.
            final PrologEpilogEntry entry = getCurrentUsercodeEntry();
            updateHandler(NEXT, hasNext());
            updateHandler(PREVIOUS, hasPrevious());
            updateHandler(RELOAD, entry != null && entry.isModified());
            updateHandler(DELETE_PROLOG, !prologText.getText().isEmpty());
            updateHandler(DELETE_EPILOG, !epilogText.getText().isEmpty());
            updateHandler(APPLY_PROLOG_TO_TESTSTEPS, entry != null);
            updateHandler(APPLY_EPILOG_TO_TESTSTEPS, entry != null);
        }
    }

    /**
     * Turns spinner edits into undoable operations. The handleModify flag lets undo and redo
     * change the spinner without recording another operation.
     */
    private class RepeatCountModifyListener implements ModifyListener {

        private boolean handleModify = true;

        @Override
        public void modifyText(final ModifyEvent e) {
            if (!handleModify) return;
            final PrologEpilogEntry entry = getCurrentUsercodeEntry();
            if (entry == null) return;
            // The entry's repeat count is read before and after update(), and only a real change
            // is recorded. Example: the spinner goes from 3 to 4, so old is 3, new is 4, and an
            // operation from 3 to 4 is added. If both reads give the same value, nothing is added.
            final int oldRepeatCount = entry.getCurrentRepeatCount();
            update();
            final int newRepeatCount = entry.getCurrentRepeatCount();
            if (oldRepeatCount == newRepeatCount) return;
            final TessyOperation operation =
                    new RepeatCountOperation(this, oldRepeatCount,
                            newRepeatCount);
            // The operation is added after the change has already taken effect. It is filed under
            // two tags: the view's tag and the tag of the current object.
            getOperationService()
                    .add(operation, getUndoTag(), getUndoTag(getObject()));
        }

        public void ignoreModify() {
            this.handleModify = false;
        }

        public void handleModify() {
            this.handleModify = true;
        }
    }

    /**
     * Captures the object that was the input when the change was made, so that redo and undo can
     * switch back to it before touching the spinner.
     */
    private class RepeatCountOperation implements TessyOperation {

        private final Object object;
        private final RepeatCountModifyListener listener;
        private final int oldValue;
        private final int newValue;

        public RepeatCountOperation(final RepeatCountModifyListener listener,
                                    final int oldValue, final int newValue) {
            this.object = getObject();
            this.listener = listener;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        @Override
        public IStatus execute() {
            // If the user has since selected another item, the original object becomes the input
            // again, with the REPEAT_COUNT type, before the value is restored.
            if (this.object != getObject()) {
                setInput(this.object, UsercodeDescriptor.Type.REPEAT_COUNT,
                         false, true);
            }

            // The listener is switched off only around setSelection. update() then runs with the
            // listener active again, so the entry picks up the restored value; the listener
            // compares the value before and after its own update() and finds it unchanged, so no
            // new operation is recorded.
            listener.ignoreModify();
            repeatCount.setSelection(newValue);
            listener.handleModify();
            update();
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo() {
            if (this.object != getObject()) {
                setInput(this.object, UsercodeDescriptor.Type.REPEAT_COUNT,
                        false, true);
            }
            listener.ignoreModify();
            repeatCount.setSelection(oldValue);
            listener.handleModify();
            update();
            return Status.OK_STATUS;
        }

        public String getLabel() {
            return "Set Repeat Count";
        }
    }

    /**
     * Clears the editor text only. No operation is created here, unlike in the repeat count and
     * apply paths.
     */
    private class DeletePrologHandler extends AbstractHandler {
        @Override
        public Object execute(final ExecutionEvent event)
                throws ExecutionException {
            prologText.setText("");
            return null;
        }
    }

    private class DeleteEpilogHandler extends AbstractHandler {
        @Override
        public Object execute(final ExecutionEvent event)
                throws ExecutionException {
            epilogText.setText("");
            return null;
        }
    }

    /**
     * Binds the generic apply flow to the prolog: the TestDataState passed to the step selection
     * dialog, the current text that is copied, and the editor the resulting operations write to.
     */
    private class ApplyPrologHandler extends ApplyPrologEpilogHandler {
        @Override
        protected String getTaskName() {
            return "Apply prolog";
        }

        @Override
        protected TestDataState getTestDataState() {
            return TestDataState.PROLOG;
        }

        @Override
        protected String getContent(final PrologEpilogEntry entry) {
            return entry.getCurrentProlog();
        }

        @Override
        protected PrologEpilogOperation createOperation(final Object object,
                                                        final String oldContent,
                                                        final String newContent) {
            return new PrologEpilogOperation(getTaskName(),
                                             UsercodeDescriptor.Type.PROLOG,
                                             prologText,
                                             object,
                                             oldContent,
                                             newContent);
        }
    }

    /**
     * The epilog counterpart of ApplyPrologHandler. It uses the EPILOG state, the entry's current
     * epilog, and the epilog editor.
     */
    private class ApplyEpilogHandler extends ApplyPrologEpilogHandler {
        @Override
        protected String getTaskName() {
            return "Apply epilog";
        }

        @Override
        protected TestDataState getTestDataState() {
            return TestDataState.EPILOG;
        }

        @Override
        protected String getContent(final PrologEpilogEntry entry) {
            return entry.getCurrentEpilog();
        }

        @Override
        protected PrologEpilogOperation createOperation(final Object object,
                                                        final String oldContent,
                                                        final String newContent) {
            return new PrologEpilogOperation(getTaskName(),
                                             UsercodeDescriptor.Type.EPILOG,
                                             epilogText,
                                             object,
                                             oldContent,
                                             newContent);
        }
    }

    /**
     * Stores both contents, so execute and undo run the same step with different text: newContent
     * on execute and oldContent on undo, each written into the given editor.
     */
    private final class PrologEpilogOperation implements TessyOperation {

        private final String label;
        private final UsercodeDescriptor.Type type;
        private final Object object;
        private final C_StyledText text;
        private final String oldContent;
        private final String newContent;

        protected PrologEpilogOperation(final String label,
                                        final UsercodeDescriptor.Type type,
                                        final C_StyledText text,
                                        final Object object,
                                        final String oldContent,
                                        final String newContent) {
            this.label = label;
            this.type = type;
            this.text = text;
            this.object = object;
            this.oldContent = oldContent;
            this.newContent = newContent;
        }

        @Override
        public final IStatus execute() {
            doExecute(newContent);
            return Status.OK_STATUS;
        }

        @Override
        public final IStatus undo() {
            doExecute(oldContent);
            return Status.OK_STATUS;
        }

        /**
         * Switches the view back to the stored object when needed, writes the text with
         * modification handling switched off, then refreshes the entry and dispatches an event for
         * the type. The try/finally makes sure a failing setText does not leave modification
         * handling switched off.
         */
        private void doExecute(final String content) {
            if (object != getObject()) {
                setInput(object, type, false, false);
            }
            ignoreModify();
            try {
                text.setText(content);
            } finally {
                handleModify();
            }
            updateUsercodeEntry();
            dispatchEvent(type);
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Copies the current prolog or epilog of the selected item to test steps chosen in a dialog,
     * and records every resulting change as a single undoable operation.
     */
    private abstract class ApplyPrologEpilogHandler
            extends AbstractHandler {

        protected abstract String getTaskName();

        protected abstract TestDataState getTestDataState();

        protected abstract String getContent(PrologEpilogEntry entry);

        protected abstract PrologEpilogOperation createOperation(Object object, String oldContent, String newContent);

        @Override
        public final Object execute(final ExecutionEvent event)
                throws ExecutionException {
            final SelectTestStepsDialog dialog =
                    new SelectTestStepsDialog(HandlerUtil.getActiveShell(event),
                                              getObject(),
                                              getTestDataState());

            // Cancelling the dialog ends the command without any change.
            if (dialog.open() != Window.OK) return null;

            // Captured on the UI thread before the runnable starts. busyCursorWhile runs the
            // runnable on a background thread, so every widget access inside it goes back through
            // display.syncExec.
            final Display display = Display.getCurrent();
            final List<TestStep> testSteps = dialog.getTestSteps();

            final IRunnableWithProgress runnable =
                    new IRunnableWithProgress() {

                        @Override
                        public void run(final IProgressMonitor monitor)
                                throws InvocationTargetException,
                                InterruptedException {
                            try {
                                // The content and the object are taken once from the current
                                // selection, before any test step is loaded, because setInput
                                // below replaces the current entry for each step.
                                final String content = getContent(getCurrentUsercodeEntry());
                                final Object object = getObject();
                                final List<PrologEpilogOperation> operations = new ArrayList<>();
                                final List<String> tags = new ArrayList<>();
                                tags.add(getUndoTag());
                                // The total work is one unit per step plus one for the final
                                // restore. For example, three steps give four units.
                                monitor.beginTask(getTaskName(), testSteps.size()+1);
                                testStepLoop: for (final TestStep testStep : testSteps) {
                                    // Cancellation is checked between steps. Steps already changed
                                    // stay changed, and they are still gathered into the composite
                                    // operation below.
                                    if (monitor.isCanceled()) break testStepLoop;
                                    display.syncExec(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Each step becomes the view's input, so that its
                                            // entry can be read and the operation can write
                                            // through the editor. A step whose content already
                                            // equals the source is skipped and adds no tag.
                                            setInput(testStep, null, false, false);
                                            final PrologEpilogEntry entry = getCurrentUsercodeEntry();
                                            final String currentContent = getContent(entry);
                                            if (content.equals(currentContent)) return;
                                            final PrologEpilogOperation operation = createOperation(testStep, currentContent, content);
                                            operations.add(operation);
                                            tags.add(getUndoTag(testStep));
                                            // Each operation is executed at once, so every step
                                            // changes as the loop runs. The operations are
                                            // registered only later, all together, as one
                                            // composite.
                                            operation.execute();
                                        }
                                    });
                                    monitor.worked(1);
                                }
                                display.syncExec(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The original object becomes the input again after the
                                        // loop, whether the loop finished or was cancelled.
                                        setInput(object, null, false, true);
                                        // Nothing is added to the undo history when every step
                                        // already had the content. The tags are the view tag plus
                                        // one per changed step; for example, two changed steps out
                                        // of three give three tags.
                                        if (!operations.isEmpty()) {
                                            final CompositeOperation operation = new CompositeOperation(getTaskName(), object, operations);
                                            getOperationService().add(operation, tags.toArray(new String[tags.size()]));
                                        }
                                    }
                                });
                                monitor.worked(1);
                            } finally {
                                monitor.done();
                            }
                        }
                    };

            // Any checked exception from the runnable is rethrown as an unchecked
            // RuntimeException.
            try {
                PlatformUI.getWorkbench().getProgressService().busyCursorWhile(runnable);
            } catch (final InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }

            return null;
        }
    }

    /**
     * Caches the provider values twice. The initial values are read by initialize, and the current
     * values are refreshed from the widgets by doUpdate. Comparing the two gives the modification
     * status, and doApply writes the current values back to the provider.
     */
    protected class PrologEpilogEntry
            extends UsercodeEntry<TDBPrologEpilogProvider> {

        private String initialProlog;
        private String initialEpilog;
        private int initialRepeatCount;

        private String currentProlog;
        private String currentEpilog;
        private int currentRepeatCount;

        protected PrologEpilogEntry(final TDBUsercodeProvider usercodeProvider,
                                    final TDBPrologEpilogProvider provider) {
            super(usercodeProvider, provider);
        }

        @Override
        protected void initialize() {
            // A null prolog or epilog from the provider becomes an empty string, so the equals and
            // isEmpty calls in this view do not meet null from the provider.
            initialProlog = provider.getProlog();
            if (initialProlog == null) {
                initialProlog = "";
            }
            initialEpilog = provider.getEpilog();
            if (initialEpilog == null) {
                initialEpilog = "";
            }
            initialRepeatCount = provider.getRepeatCount();

            currentProlog = initialProlog;
            currentEpilog = initialEpilog;
            currentRepeatCount = initialRepeatCount;
        }

        @Override
        protected void doUpdate() {
            // Reads straight from the widgets, so it must run only after the editors and spinner
            // hold the values meant for this entry.
            currentProlog = prologText.getText();
            currentEpilog = epilogText.getText();
            currentRepeatCount = repeatCount.getSelection();
        }

        @Override
        protected boolean doGetModified() {
            // True if any of the three values differs from its initial value, matching the
            // per-type checks in the view's doGetModified.
            return !currentProlog.equals(initialProlog) || !currentEpilog.equals(initialEpilog) || currentRepeatCount != initialRepeatCount;
        }

        @Override
        protected void doApply() {
            provider.setProlog(currentProlog);
            provider.setEpilog(currentEpilog);
            provider.setRepeatCount(currentRepeatCount);
        }

        public String getCurrentProlog() {
            return currentProlog;
        }

        public String getCurrentEpilog() {
            return currentEpilog;
        }

        public int getCurrentRepeatCount() {
            return currentRepeatCount;
        }

        public String getInitialProlog() {
            return initialProlog;
        }

        public String getInitialEpilog() {
            return initialEpilog;
        }

        public int getInitialRepeatCount() {
            return initialRepeatCount;
        }
    }

    /**
     * Offers TS_REPEAT_COUNT only when a test step is selected, and keeps eval macros off for the
     * prolog in every case.
     */
    protected class PrologTestStepProposalProvider implements TestStepProposalProvider {

        @Override
        public boolean enableEvalMacros() {
            return false;
        }

        @Override
        public List<String> getAdditionalTestStepProposals() {
            final Object object = getObject();
            if (object instanceof TestStep) {
                return Arrays.asList("TS_REPEAT_COUNT");
            } else {
                return Collections.<String>emptyList();
            }
        }

        @Override
        public String getAdditionalTestTypeProposal() {
            // This proposal depends only on the test type: component tests get
            // TS_CURRENT_TIMESTEP, and every other type gets TS_CURRENT_TESTSTEP.
            if (getTestType() == TestType.COMPONENT) {
                return "TS_CURRENT_TIMESTEP";
            } else {
                return "TS_CURRENT_TESTSTEP";
            }
        }
    }

    /**
     * Differs from the prolog provider in two ways, both only when a test step is selected: it
     * enables eval macros and it offers TS_TESTOBJECT_RETURN.
     */
    protected class EpilogTestStepProposalProvider implements TestStepProposalProvider {

        @Override
        public boolean enableEvalMacros() {
            return getObject() instanceof TestStep;
        }

        @Override
        public List<String> getAdditionalTestStepProposals() {
            final Object object = getObject();
            if (object instanceof TestStep) {
                return Arrays.asList("TS_TESTOBJECT_RETURN");
            } else {
                return Collections.<String>emptyList();
            }
        }

        @Override
        public String getAdditionalTestTypeProposal() {
            if (getTestType() == TestType.COMPONENT) {
                return "TS_CURRENT_TIMESTEP";
            } else {
                return "TS_CURRENT_TESTSTEP";
            }
        }
    }
}
