package com.obbebex.tessy.coverageviewer.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>Abstract base class for the different flow model containers which have
 * sub children. Only implemented methods are access methods for the
 * children list.
 * </p>
 * <p>
 * All concrete descendants of this abstract class must define their respective manipulation
 * methods for the list of child flow model elements. This in includes generally all additions
 * and removals.
 * </p>
 * <p>
 * The implementation of this abstract base class stores child flow models in an internal
 * list of children.
 * </p>
 */
public abstract class FlowContainerModel extends FlowModel {
    /**
     * The child list.
     */
    private List<FlowModel> children;

    /**
     * Constructs a flow container model with an initial list of
     * child flow models.
     * @param labelString  The label string for the model. May be <code>null</code>.
     * @param initialChildren  The inital child list of flow models. May be <code>null</code>, may be empty.
     */
    public FlowContainerModel(final String functionID, final String labelString, final List<FlowModel> initialChildren) {
        // The initial children are copied into an own list, so later changes to the caller's list
        // do not reach this container.
        super(functionID, labelString);
        children = new ArrayList<FlowModel>();
        if (initialChildren != null) {
            children.addAll(initialChildren);
        }
    }

    /**
     * Constructs a flow container model with a label text and an empty
     * initial list of child flow models.
     * @param labelString  The label string for the model. May be <code>null</code>.
     */
    public FlowContainerModel(final String functionID, final String labelString) {
        this(functionID, labelString, null);
    }

    /**
     * Constructs a flow container model with an initial list of child flow models
     * and default values for the other attributes.
     * @param initialChildren  The initial list of child flow models. May be <code>null</code>,
     *      may be empty.
     */
    public FlowContainerModel(final String functionID, final List<FlowModel> initialChildren) {
        this(functionID, null, initialChildren);
    }

    /**
     * Constructs a flow container model with default values for all attributes.
     */
    public FlowContainerModel(final String functionID) {
        this(functionID, null, null);
    }

    /**
     * Returns the child flow model at the given index.
     * @throws IndexOutOfBoundsException  If the index is outside of the child list.
     */
    public FlowModel getChild(int idx) {
        // The bounds are checked here so the message names the bad index, e.g. "Invalid index: 3!"
        // for a three-child list.
        if ((idx < 0) || (idx >= children.size())) {
            throw new IndexOutOfBoundsException(String.format("Invalid index: %d!", idx));
        }
        return children.get(idx);
    }

    /**
     * <p>
     * Returns an unmodifiable list of all child flow models.
     * </p>
     * <p>
     * However, it is possible to modify the result returned, by either using implementation specific knowledge, referenced
     * flow models or even the returned flow models itself. The statement about unmodifiability describes the recommended use
     * of this method and would be respected by add or remove operations executed on the returned list.
     * </p>
     * @return  The list of child flow models. Changes are not possible but might not be respected by subclasses.
     */
    public List<FlowModel> getChildren() {
        // The wrapper blocks add and remove, but the child models inside it can still be changed.
        return Collections.unmodifiableList(children);
    }

    /**
     * Returns the count of child flow models.
     * @return  A value &gt;=0 of the count of child flow models.
     */
    public int getChildCount() {
        return children.size();
    }

    /**
     * Adds a child flow model to the end of the child list
     * and returns the result of the inserting operation.
     * @param child  The child flow model to add.
     * @return  Whether the insertion operation actually modified the
     *      child flow model list.
     */
    protected boolean addChildImpl(final FlowModel child) {
        // Only adds to the list; the parent link of the child is not set here, so callers must
        // call attachTo themselves.
        return children.add(child);
    }

    /**
     * Removes a child flow model from the child list
     * and returns the result of the removing operation.
     * @param child  The child flow to remove.
     * @return  Whether the removal operation actually modified the
     *      child flow model list.
     */
    protected boolean removeChildImpl(final FlowModel child) {
        // Removal uses equals and drops only the first match; detach is not called on the removed
        // child.
        return children.remove(child);
    }

}
