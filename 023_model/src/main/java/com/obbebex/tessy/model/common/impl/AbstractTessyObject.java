package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.model.common.api.service.IdProvider;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeProvider;
import com.obbebex.tessy.model.attributes.AttributeSet;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.CompilerDefine;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCaseStatistics;
import com.obbebex.tessy.model.common.api.TestResult;
import com.obbebex.tessy.model.common.api.TestResultProvider;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.IContainerDAO;
import com.obbebex.tessy.model.persistence.api.ITestResultDAO;
import com.obbebex.tessy.model.proxy.api.IteProxyObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Basic Object for all Tree Items in the Project Model
 * 
 * 
 */
public abstract class AbstractTessyObject<P extends IteProxyObject<T>, D extends IBaseDAO, T extends IdProvider>
        extends AttributedAttributeProvider<D>
        implements TessyObject<D>, TestResultProvider {

    /**
     * Maintains the position in the tree
     */
    private TessyObject<?> fParent;

    /**
     * Intenal Operation Mode 
     */
    private OperationMode fOperationMode;

    /**
     * Direct Reference to the ITE<AbstractProxy>
     */
    protected final P fProxy;

    /**
     * The database folder for the item
     */
    protected File fDatabaseFolder;

    /**
     * The working folder for the item
     */
    protected File fWorkFolder;

    /**
     * The list of children (if needed)
     */
    protected List<TessyObject<?>> fChildren;

    /**
     * Internal State Store to have a simple accces on that
     */
    protected Set<ITEState> fITEState;

    /**
     * Test Result of that object (only if supported)
     */
    protected TestResultAdapter fTestResult;

    /**
     * Whether this object itself is locked
     */
    protected Boolean fLocked;

    /**
     * Whether any child of this object is locked
     */
    protected Boolean fChildLocked;

    /**
     * The event servixe to fire the events
     */
    protected final EventService fEventService;

    /**
     * Constructor tree item
     * @param parent the parent item in the tree
     * @param proxy the proxy delegate
     * @param eventService the evetn service to fire events
     */
    protected AbstractTessyObject(final TessyObject<?> parent, final P proxy,
            final EventService eventService) {
        super();
        if (proxy == null) {
            throw new RuntimeException("can't create an object without a proxy");
        }

        fEventService = eventService;

        fParent = parent;
        fProxy = proxy;

        fOperationMode = OperationMode.NONE;

        fITEState = new HashSet<ITEState>();
        fLocked = Boolean.FALSE;
        fChildLocked = Boolean.FALSE;
    }

    protected void setPersistenceObject(final D persistence, final AttributeSet attribute_set) {
        doSetPersistence(persistence, attribute_set);
    }

    /**
     * Do the final set of persistence object
     * 
     * @param persistence
     * @param attribute_set 
     */
    private void doSetPersistence(final D persistence, final AttributeSet attribute_set) {
        // The persistence object can be assigned only once and must not be null. A DAO
        // implementing ITestResultDAO also gets a test result adapter; without one, evaluation and
        // getTestResult are no-ops that return nothing.
        if (fPersistenceObject != null) {
            throw new RuntimeException("persistence object already set");
        }

        if (persistence == null) {
            throw new IllegalArgumentException("null persitence object passed in");
        }

        fPersistenceObject = persistence;
        if (fPersistenceObject instanceof ITestResultDAO) {
            fTestResult = new TestResultAdapter(((ITestResultDAO) fPersistenceObject));
        }
        // Attribute registration happens last, after the DAO and test result adapter are in place.
        setTessyObject(this, attribute_set);
    }

    public IteProxyObject<?> getIteProxy() {
        return fProxy;
    }

    public T getDelegate() {
        return fProxy.getDelegate();
    }

    public long getITEId() {
        return getDelegate().getElementId();
    }

    @SuppressWarnings("unchecked")
    public D getPersistanceObject() {
        return fPersistenceObject;
    }

    public Set<ITEState> getITEState() {
        return Collections.unmodifiableSet(fITEState);
    }

    public void setITEState(final Set<ITEState> state) {
        // The given states are added to the existing set; states already present are kept and
        // nothing is removed.
        fITEState.addAll(state);
    }

    public OperationMode getOperationMode() {
        return fOperationMode;
    }

    public void setOperationMode(final OperationMode mode) {
        fOperationMode = mode;
    }

    /**
     * =========================================================================
     * 
     * Attribute Related
     * 
     * =========================================================================
     */
    public AttributeProvider getParentProvider() {
        return fParent;
    }

    public List<AttributeProvider> getProviderChildren() {
        List<AttributeProvider> result = new ArrayList<AttributeProvider>();
        List<TessyTreeItem> children = getChilds(); // get all childs

        // only return providers
        if (children != null) {
            for (TessyTreeItem i : children) {
                if (i instanceof AttributeProvider) {
                    result.add(((AttributeProvider) i));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * 
     * Get the parent in the chain
     */
    public Project getProject() {
        // The project is found by delegating up the parent chain. A missing parent before reaching
        // a project means the tree is broken.
        if (fParent != null) {
            return fParent.getProject();
        }
        else {
            throw new RuntimeException("corrupted structure; no project found in hierarchy");
        }
    }

    /**
     * Get the document
     * 
     * @return the document
     */
    protected Document getDocument() {
        // Walks up through AbstractTessyObject parents until an object that is a Document is
        // found.
        if (this instanceof Document) {
            return (Document) this;
        }
        else if (fParent instanceof AbstractTessyObject<?, ?, ?>) {
            return ((AbstractTessyObject<?, ?, ?>) fParent).getDocument();
        }
        else {
            throw new RuntimeException("corrupted structure; no document found in hierarchy");
        }
    }

    public String getName() {
        String name = getPersistanceObject().getName();
        if (name == null) {
            // When the DAO has no name, the class name is used as a placeholder, so this never
            // returns null.
            name = new StringBuilder("<Unnamed ").append(getClass().getName()).append(">").toString();
        }

        return name;
    }

    /**
     * Change the tessy state
     * @param new_state
     */
    @SuppressWarnings("unchecked")
    protected void setTessyState(final long new_state) {
        final long old_state = fPersistenceObject.getTessyState();
        // Writing and firing STATE happen only on an actual change, which avoids redundant events.
        if (old_state != new_state) {
            fPersistenceObject.setTessyState(new_state);

            fEventService.fireEvent(this, CommonEvent.STATE);
        }
    }

    /**
     * Get the tessy state
     * @return the tessy state
     */
    @SuppressWarnings("unchecked")
    protected long getTessyState() {
        return fPersistenceObject.getTessyState();
    }

    public TessyObject<?> getParent() {
        return fParent;
    }

    public void setParent(final TessyTreeItem parent) {
        fParent = (TessyObject<?>) parent;
    }

    public void setName(final String name) {
        getPersistanceObject().setName(name);

        fEventService.fireEvent(this, CommonEvent.PROPERTY);
    }

    public long getId() {
        return getPersistanceObject().getId();
    }

    public long getForeignId() {
        return getPersistanceObject().getForeignId();
    }

    public File getDatabaseFolder() {
        // The folder is named after the hex form of the id inside the parent's folder, and is
        // created on first access and cached. This means every ancestor's folder is created as
        // well.
        if (fDatabaseFolder == null) {

            File parent_folder = getParent().getDatabaseFolder();
            fDatabaseFolder = new File(parent_folder, XMLHelper.hexString(getId()));
            if (!fDatabaseFolder.exists()) {
                fDatabaseFolder.mkdirs();
            }
        }

        return fDatabaseFolder;
    }

    public File getWorkingFolder() {
        if (fWorkFolder == null) {

            File parent_folder = getParent().getWorkingFolder();
            fWorkFolder = new File(parent_folder, XMLHelper.hexString(getId()));
            if (!fWorkFolder.exists()) {
                fWorkFolder.mkdirs();
            }
        }

        return fWorkFolder;
    }

    public List<TessyTreeItem> getChilds() {
        // _getChilds already returns a copy taken under the monitor; wrapping it makes the
        // caller's list read-only and independent of later changes.
        return Collections.unmodifiableList(new ArrayList<TessyTreeItem>(_getChilds())); // this is safe to handle the childs synchronized
    }

    /**
     * Internal child getter (synchronized)
     * 
     * @return the list of children 
     */
    private synchronized List<TessyObject<?>> _getChilds() {
        // Children are loaded lazily on first access through the subclass and then kept in
        // fChildren.
        if (fChildren == null) {
            fChildren = doGetChildren();
        }

        // return copy to avoid concurrency problems during runtime
        return new ArrayList<TessyObject<?>>(fChildren);
    }

    public boolean hasChilds() {
        return doHasChildren();
    }

    public boolean isLeaf() {
        return false;
    }

    @SuppressWarnings("unchecked")
    public TessyTreeItem removeChild(final TessyTreeItem child) {
        final AbstractTessyObject _child = (AbstractTessyObject<?, ?, ?>) child;
        // The subclass decides whether the child may be removed. Cleanup of the ITE object, the
        // container DAO and the directories happens only when the persistence object is an
        // IContainerDAO.
        if (doRemoveChild(_child)) {
            final D persistanceParent = getPersistanceObject();
            final IBaseDAO persistanceChild = _child.getPersistanceObject();

            if (persistanceParent instanceof IContainerDAO) {
                _child.removeObject();
                ((IContainerDAO) persistanceParent).removeChild(persistanceChild);
                _child.removeDirectories(); // don't care if the removal of the directories fails

                // The cached list and the events are updated only if children were ever loaded;
                // otherwise the next access reloads them without the removed child.
                if (fChildren != null) {
                    fChildren.remove(child);

                    if (child instanceof TessyObject<?>) {
                        fEventService.fireEvent(child, CommonEvent.DELETED);
                    }

                    TessyTreeItem item = this;
                    while (item != null) {
                        fEventService.fireEvent(item, CommonEvent.STRUCTURE);
                        item = item.getParent();
                    }
                }
            }

            // Re-evaluation runs whenever doRemoveChild succeeded, because the removed child's
            // result must no longer count toward the aggregate.
            doSetEvaluated();
            return child;
        }
        else {
            return null;
        }
    }

    /**
     * Removes all directories that are closely related to that file
     * 
     * - database folder
     * - working folder if it is a module or folder container
     */
    protected void removeDirectories() {
        // Both folders are resolved before deleting, and resolving creates them if they are
        // absent.
        final File database_folder = getDatabaseFolder();
        final File working_folder = getWorkingFolder();

        try {
            FileUtilities.delete(database_folder);
        }
        catch (Throwable t) {
            FileUtilities.trace("Failed to remove persistance folder `%s`; %s\n",
                    database_folder.getAbsolutePath(), t.getMessage() != null ? t.getMessage() : "unknown error");
        }

        // Each deletion has its own try block, so a failure on the database folder still lets the
        // working folder be removed; failures are only traced.
        try {
            // only modules and folder containers have a working directory
            if (this instanceof Module || this instanceof FolderContainer) {
                FileUtilities.delete(working_folder);
            }
        }
        catch (Throwable t) {
            FileUtilities.trace("Failed to remove persistance folder `%s`; %s\n",
                    working_folder.getAbsolutePath(), t.getMessage() != null ? t.getMessage() : "unknown error");
        }
    }

    /**
     * Helper to get the default XML Attributes for the the abstract object
     * 
     * @return string array containing XML Attributes
     */
    protected String[] getXMLAttributes() {
        return getXMLAttributes(null);
    }

    /**
     * Helper to get the default XML Attributes for the the abstract object
     * 
     * @param attributes the special attributes
     * @return string array containing XML Attributes
     */
    protected String[] getXMLAttributes(final String... attributes) {
        String[] result = null;

        int i = 0;
        final long state = fPersistenceObject.getTessyState();

        // The array holds name/value pairs for the fixed attributes, followed by the caller's
        // extra strings in the order given. Extra attributes should therefore come as name/value
        // pairs.
        result = new String[12 + (attributes == null ? 0 : attributes.length)];

        result[i++] = "name";
        result[i++] = getName();
        result[i++] = "description";
        result[i++] = getDescription();
        result[i++] = "specification";
        result[i++] = getSpecification();
        result[i++] = "comment";
        result[i++] = getComment();
        result[i++] = "id";
        // The id is written in decimal here, while the state mask is written in hex.
        result[i++] = "" + getId();
        result[i++] = "state_mask";
        result[i++] = XMLHelper.toHexString(state);

        if (attributes != null) {
            for (final String attribute : attributes) {
                result[i++] = attribute;
            }
        }

        return result;
    }

    /**
     * Allows protected access to the chlidren
     * 
     * @return the list of children (synchronized)
     */
    protected List<TessyObject<?>> getChildren() {
        return _getChilds();
    }

    /**
     * Removes all children 
     */
    protected void removeAllChildren() {
        doRemoveAllChildren();
    }

    /**
     * Registers a newly inserted child
     * 
     * @param newChild the inserted child
     */
    protected void refreshChildrenAfterInsert(final TessyObject<?> newChild) {
        // Forcing an empty list means the new child is appended directly instead of triggering a
        // full reload through doGetChildren.
        if (fChildren == null) {
            // force an empty list to avoid initialization in the accessors
            fChildren = new ArrayList<TessyObject<?>>();
        }

        doRefreshChildrenAfterInsert(newChild);
    }

    /**
     * Refreshes the children of that object
     * 
     * @param newChild 
     */
    private final void doRefreshChildrenAfterInsert(final TessyObject<?> newChild) {
        if (fChildren == null) {
            fChildren = doGetChildren();
        }
        else {
            // The child is appended only when the list is already loaded; otherwise the whole list
            // is loaded, and that load is expected to include the new child.
            fChildren.add(newChild);
        }
        fEventService.fireEvent(newChild, CommonEvent.CREATED);

        // STRUCTURE is fired for this object and every ancestor up to the root, so views on any
        // level refresh.
        TessyTreeItem item = this;
        while (item != null) {
            fEventService.fireEvent(item, CommonEvent.STRUCTURE);
            item = item.getParent();
        }

        doSetEvaluated();
    }

    /**
     * Removes the child from the data base
     * 
     * @param child
     */
    protected abstract boolean doRemoveChild(AbstractTessyObject<?, ?, ?> child);

    /**
     * Internal retrieval of all children 
     * 
     * @return list of all children
     */
    protected abstract List<TessyObject<?>> doGetChildren();

    /**
     * Internal check whether the object has children
     * 
     * @return true if there are children
     */
    protected abstract boolean doHasChildren();

    /**
     * Internal remove of all children 
     */
    protected abstract void doRemoveAllChildren();

    /**
     * Removes the object from the ITE
     * 
     */
    protected abstract void removeObject();

    @Override
    public boolean equals(final Object other) {
        if (other instanceof TessyObject<?>) {
            // Two tree objects are equal when their persistence objects are equal, whatever proxy
            // or parent they hold.
            return getPersistanceObject().equals(((TessyObject<?>) other).getPersistanceObject());
        }
        else {
            return super.equals(other);
        }
    }

    /**
     * Writes the attributes of the object
     * 
     * @param writer the writer to write the xml data
     * @throws IOException thrown if writing to the writer fails
     */
    protected void writeAttributes(final XmlWriter writer, boolean all_attributes)
            throws IOException {
        writer.startElement("properties");
        for (final Attribute<?> i : getAttributeList()) {
            // The TIMESTAMP attribute is never written.
            if (i.getName().equals("TIMESTAMP")) {
                continue; // don't store timestamp
            }

            if (all_attributes) {
                writer.startElement("property", attributeToXMLAttributes(i, all_attributes));
                writer.endElement();
            }
            else {
                // Unless all attributes are requested, inherited attributes are written only when
                // they are overwritten locally, so values taken from a parent are not duplicated.
                if (i.getFlag(Attribute.Flag.INHERITED)) {
                    if (!i.getFlag(Attribute.Flag.OVERWRITTEN)) {
                        continue;
                    }
                }
                writer.startElement("property", attributeToXMLAttributes(i, all_attributes));
                writer.endElement();
            }
        }
        writer.endElement();
    }

    /**
     * Write the attributes of an attribute
     * 
     * @param attribute the attribute
     * @return he XML attribute string array
     */
    @SuppressWarnings("unchecked")
    protected String[] attributeToXMLAttributes(final Attribute<?> attribute, boolean all_attributes) {
        final String[] result = new String[8];
        String value = "";

        result[0] = "name";
        result[1] = attribute.getName();
        result[2] = "type";
        result[3] = getAttributeType(attribute);
        result[4] = "flags";
        result[5] = XMLHelper.toHexString(Attribute.Flag.toExternalForm(attribute.getFlags()));
        result[6] = "value";

        // For environment providers in full output, the compiler includes and defines are written
        // as comma-separated lists, and the command line is written as the stored options instead
        // of the attribute's own text.
        if (all_attributes && this instanceof EnvironmentProviderAdapter<?, ?, ?>) {
            final EnvironmentProviderAdapter<?, ?, ?> provider = (EnvironmentProviderAdapter<?, ?, ?>) this;
            if (result[1].equals("Compiler Includes")) {
                for (final CompilerInclude i : provider.getCompilerIncludes()) {
                    if (!value.isEmpty()) {
                        value += ",";
                    }
                    value += i.collapse();
                }
            }
            else if (result[1].equals("Compiler Defines")) {
                for (final CompilerDefine i : provider.getCompilerDefines()) {
                    if (!value.isEmpty()) {
                        value += ",";
                    }
                    value += i;
                }
            }
            else if (result[1].equals("Compiler Commandline")) {
                value = provider.getCompilerOptions();
            }
            else {
                value = attribute.toString();
            }
        }
        else {
            value = attribute.toString();
        }

        result[7] = value;
        return result;
    }

    /**
     * Internal getter for the type
     * @param attribute the attribute to get the type
     * @return the xml tag
     */
    private String getAttributeType(final Attribute<?> attribute) {
        String result = null;
        switch (attribute.getType()) {
            case STRING:
                result = "String";
            break;
            case BOOLEAN:
                result = "Boolean";
            break;
            case INTEGER:
                result = "Number";
            break;
            case REAL:
                result = "Float";
            break;
            case FILE:
                result = "File";
            break;
            case FOLDER:
                result = "Directory";
            break;
            // Unknown attribute types are written as String.
            default:
                result = "String";
            break;
        }

        return result;
    }

    public TestResult getTestResult() {
        // A result whose passed flag is null is treated as having no result at all.
        if (fTestResult == null || fTestResult.isPassed() == null) {
            return null;
        }
        else {
            return fTestResult;
        }
    }

    public void evaluate() {
        doSetEvaluated();
    }

    /**
     * Calculates the evaluation
     */
    protected void doSetEvaluated() {
        if (fTestResult == null) {
            return;
        }

        // The adapter is reset before the values are recomputed from the children. Children whose
        // result is missing or has a null passed flag are skipped, so they neither fail nor
        // complete the aggregate.
        fTestResult.resetTestResult();

        boolean is_complete = true;
        Boolean is_passed = null;
        Boolean testdata_result = null;
        Boolean calltrace_result = null;
        Boolean evalmacro_result = null;
        final Coverage coverage = new CoverageAdapter();
        int total_testcases = 0;
        int passed_testcases = 0;
        int failed_testcases = 0;
        int notexecuted_testcases = 0;

        for (final TessyObject<?> i : getChildren()) {
            if (i instanceof TestResultProvider) {

                final TestResult result = ((TestResultProvider) i).getTestResult();
                if (result == null || result.isPassed() == null) { // don't use incomplete data  
                    continue;
                }

                // Once one child reports incomplete, is_complete stays false for the remaining
                // children.
                if (is_complete) {
                    is_complete = result.isComplete();
                }

                // The passed flag is overwritten only while it is null or true, so the first
                // failing child fixes it at false. For example, children reporting true, false,
                // true give false.
                if (is_passed == null || is_passed) {
                    is_passed = new Boolean(result.isPassed());
                }

                // Each partial result stays null until some child reports a value, and it becomes
                // false as soon as any child reports false. Children that report true set it to
                // true while no child has reported false.
                if (testdata_result == null || testdata_result) {
                    Boolean child_result = result.getTestDataResult();
                    if (child_result != null) {
                        testdata_result = child_result;
                    }
                }

                if (evalmacro_result == null || evalmacro_result) {
                    Boolean child_result = result.getEvalMacroResult();
                    if (child_result != null) {
                        evalmacro_result = child_result;
                    }
                }

                if (calltrace_result == null || calltrace_result) {
                    Boolean child_result = result.getCallTraceResult();
                    if (child_result != null) {
                        calltrace_result = child_result;
                    }
                }

                final TestCaseStatistics testCaseStatistics = result.getTestCaseStatistics();
                if (testCaseStatistics != null) {
                    total_testcases += testCaseStatistics.getTotal();
                    passed_testcases += testCaseStatistics.getPassed();
                    failed_testcases += testCaseStatistics.getFailed();
                    notexecuted_testcases += testCaseStatistics.getNotExecuted();
                }
            }
        }

        calculateCoverage(coverage);
        // Coverage can only turn a passing or undecided result into the coverage verdict; a result
        // already failed by a child stays failed.
        if ((is_passed == null || is_passed) && coverage.hasResult()) {
            is_passed = new Boolean(coverage.getResult());
        }

        // setTestResult reports whether anything changed. Only then is STATE fired and the parent
        // re-evaluated, so recursion up the tree stops at the first level whose result is
        // unchanged.
        if (fTestResult.setTestResult(is_complete, is_passed, testdata_result, calltrace_result, evalmacro_result,
                coverage, total_testcases, passed_testcases, failed_testcases, notexecuted_testcases)) {
            fEventService.fireEvent(this, CommonEvent.STATE);

            // recalulate hiarachi
            if (fParent instanceof AbstractTessyObject<?, ?, ?>) {
                ((AbstractTessyObject<?, ?, ?>) fParent).doSetEvaluated();
            }
        }
    }

    /**
     * Calculates the coverage for the object
     * 
     * @param coverage
     */
    protected void calculateCoverage(final Coverage coverage) {
        for (final TessyObject<?> i : getChildren()) {
            if (i instanceof TestResultProvider) {
                final TestResult result = ((TestResultProvider) i).getTestResult();
                if (result != null && result.isPassed() != null) {
                    coverage.addData(result.getCoverage(), true);
                }
            }
        }
    }

    public DropType accept(final TessyTreeItem drag) {
        return DropType.NO_DROP;
    }

    /**
     * Helper for performance testing start
     * 
     * @param operation
     */
    public static long startOperation(final String operation) {
        // Prints the operation name without a newline, so endOperation's elapsed time is printed
        // on the same line.
        System.out.printf("%s ", operation);

        return System.currentTimeMillis();
    }

    /**
     * Helper for performance testing end
     * 
     * @param started
     */
    public static void endOperation(final long started) {
        System.out.printf("- %d millis\n", System.currentTimeMillis() - started);
    }

    /**
     * Propagates the unlock of the item along
     */
    protected void propagateUnlock() {
        final List<TessyObject<?>> children = _getChilds();
        Boolean locked = Boolean.FALSE;
        // Takes the aggregate state before recomputing fChildLocked, so the LOCK event fires only
        // when the combined value of own lock and child lock actually flips.
        boolean old_state = getLocked();

        if (children != null) {
            for (final TessyObject<?> i : children) {
                if (i.getLocked()) {
                    locked = Boolean.TRUE;
                    break;
                }
            }
        }
        fChildLocked = locked;

        boolean new_state = getLocked();
        if (new_state != old_state) {
            fEventService.fireEvent(this, TessyEvent.LOCK);
        }

        propagateLock(new_state);
    }

    /**
     * Propagates the lock of the item along
     */
    protected void propagateLock() {
        final List<TessyObject<?>> children = _getChilds();
        Boolean locked = Boolean.FALSE;
        boolean old_state = getLocked();

        if (children != null) {
            for (final TessyObject<?> i : children) {
                if (i.getLocked()) {
                    locked = Boolean.TRUE;
                    break;
                }
            }
        }
        fChildLocked = locked;

        boolean new_state = getLocked();
        if (new_state != old_state) {
            fEventService.fireEvent(this, TessyEvent.LOCK);
        }

        propagateLock(new_state);
    }

    /**
     * Propagates the lock
     *  
     * @param value
     */
    @SuppressWarnings("unchecked")
    protected void propagateLock(Boolean value) {
        // The parent is cast to AbstractTessyObject, so every non-null parent in the tree must
        // extend this class. A true value re-runs propagateLock on the parent and a false value
        // runs propagateUnlock; each level recomputes its child-locked flag, fires LOCK only if
        // its own aggregate changed, and then continues upward.
        AbstractTessyObject<?, ?, ?> parent = (AbstractTessyObject<?, ?, ?>) getParent();
        if (parent != null) {
            if (value) {
                parent.propagateLock();
            }
            else {
                parent.propagateUnlock();
            }
        }
    }

    public void lock() {
        synchronized (this) {
            if (fLocked) {
                return; // already locked
            }

            // do lock
            fLocked = Boolean.TRUE;
            fEventService.fireEvent(this, TessyEvent.LOCK);
        }

        // Propagation runs after the monitor is released, so the walk up the parent chain does not
        // happen while this object's lock field is held.
        propagateLock(fLocked);
    }

    public void unlock() {
        synchronized (this) {
            // Unlocking only clears this object when it is not itself locked but a child was. In
            // that case the children are checked again, and the call returns early if any child
            // still holds a lock, so the aggregate state from getLocked stays true.
            if (!fLocked && fChildLocked) {
                boolean child_locked = false;
                for (final TessyObject<?> i : getChildren()) {
                    if (i.getLocked()) {
                        child_locked = true;
                        break;
                    }
                }
                if (child_locked) {
                    return; // still locked
                }
                fChildLocked = Boolean.FALSE;
            }

            // do unlock
            fLocked = Boolean.FALSE;

            fEventService.fireEvent(this, TessyEvent.LOCK);
        }

        propagateLock(fLocked);
    }

    public boolean getLocked() {
        synchronized (this) {
            // An object counts as locked when it is locked itself or when any child is locked.
            return fLocked || fChildLocked;
        }
    }

    /**
     * Copies the source object into this object and registers the copy as child
     * 
     * @param source the object to copy
     * @return the copy
     */
    protected AttributedObject doCopyObject(AttributedObject source) {
        // The copy is created under this object and then registered, which fires CREATED and
        // STRUCTURE and triggers re-evaluation.
        TessyObject<?> result = (TessyObject<?>) source.copyObject(this);
        refreshChildrenAfterInsert(result);

        return result;
    }

    protected void doMoveObject(AttributedObject source) {

    }

    /**
     * Assigns the simple attributes and the attributes of another object of the same class
     * 
     * @param other the source object
     */
    protected void assignAttributedObject(TessyObject<?> other) {
        if (other == null) {
            throw new IllegalArgumentException("source object is null");
        }

        // Copying attributes requires the exact same runtime class, not merely a compatible type.
        if (getClass() != other.getClass()) {
            throw new IllegalArgumentException("source class must be the same");
        }

        // assign the simple attributes
        setDescription(other.getDescription());
        setSpecification(other.getSpecification());
        setComment(other.getComment());
        setCustomData(other.getCustomData());

        // assign attributes
        assign(other);
    }

    @SuppressWarnings("unchecked")
    public TessyTreeItem getChildById(long id) {
        List<TessyTreeItem> children = getChilds();
        if (children != null) {
            for (TessyTreeItem i : children) {
                if (i.getId() == id) {
                    return i;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public TessyTreeItem getChildByForeignId(long id) {
        List<TessyTreeItem> children = getChilds();
        if (children != null) {
            for (TessyTreeItem i : children) {
                if (i.getForeignId() == id) {
                    return i;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("%s [%d]", getName(), getId());
    }

    public String getIdPath() {
        String result = Long.toString(getId());
        TessyTreeItem parent = getParent();
        // The path holds colon-separated decimal ids from the child of the project down to this
        // object; the project's own id is left out. For example, ids 5 under 3 give "3:5".
        while (parent != null && !(parent instanceof Project)) {
            result = Long.toString(parent.getId()) + ":" + result;
            parent = parent.getParent();
        }
        return result;
    }
}
