package com.obbebex.tessy.coverageviewer.model.chart;

import com.obbebex.tessy.coverageviewer.model.code.SourceCodeDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Abstract base class for models representing structural flow elements. This
 * class defines and shares subset of attributes needed by all or the majority of
 * concrete descendant flow element implementations.
 * </p>
 * <p>The following is a listed (possibly incomplete) outline of the flow
 * model class hierarchy.
 * </p>
 * <ul>
 *    <li>FlowModel
 *          (abstract) - base class of flow model tree
 *          <ul>
 *          <li>FlowContainerModel
 *                (abstract) - inner nodes of the flow tree
 *                <ul>
 *                <li>SequenceModel - sequence control structure</li>
 *                <li>SwitchModel - switch control structure</li>
 *                <li>LoopModel - loop control structure</li>
 *                <li>ConditionalModel - conditional structure
 *                </ul>
 *             </li>
 *          <li>GotoModel - goto jump structure
 *                <ul>
 *                <li>ContinueModel - continue jump structure</li>
 *                <li>BreakModel - break jump structure
 *                </ul>
 *             </li>
 *          <li>StatementModel - leaf element modelling generic statements</li>
 *          <li>LabelModel - a label structure in the flow
 *                <ul>
 *                <li>CaseModel - case element inside of switches</li>
 *                </ul>
 *             </li>
 *          <li>ReturnModel - leave point of function or any block structure where returned from
 *          </li>
 *    </ul>
 * </ul>
 *
 *
 */
public abstract class FlowModel implements ISubFlowModelContainer {

    /**
     * The parent container of this flow model.
     */
    private FlowContainerModel context;
    /**
     * The label text.
     */
    private String labelString;
    /**
     * The functionID
     */
    private String functionID;
    /**
     * SubFlowCovered
     */
    private boolean subflowcovered = false;
    /**
     * The source code models.
     */
    protected List<SourceCodeDataModel> sourceCodeModelList;
    /**
     * The external coverage information sub flow ID
     */
    private String subFlowID;
    /**
     * The external coverage information sub flow models
     */
    private List<SubFlowModel> subFlowModels;

    /**
     * @param functionID
     *             The id of the function this model belongs to.
     * @param labelString
     *             The string which is a descriptive label for this model.
     */
    protected FlowModel(final String functionID, final String labelString) {
        this.functionID = functionID;
        context = null;         // set later via attachTo() by the parent container

        this.labelString = labelString;
        sourceCodeModelList = new ArrayList<SourceCodeDataModel>();
        subFlowModels = new ArrayList<SubFlowModel>();

    }

    /**
     * Constructs a new flow model with default values
     * for all given attributes.
     * @param functionID
     *             The id of the function this model belongs to.
     */
    protected FlowModel(final String functionID) {
        this(functionID, null);
    }

    /**
     * This method of the flow model shall be invoked whenever a parent
     * has accepted this instance as a new child and positioned this
     * model into the current flow.
     * @param parent  The parent of this flow model. Must not be
     *      <code>null</code>, but the implementation does not
     *      perform validations over allowed value.
     * @see #detach()
     */
    public void attachTo(final FlowContainerModel parent) {
        context = parent;
    }

    /**
     * This method of the flow model shall be invoked whenever this
     * flow model instance has been removed from the parents collection
     * and is no longer \"up\" in the flow.
     * @see #attachTo(FlowContainerModel)
     */
    public void detach() {
        context = null;
    }

    /**
     * Returns the parent of this flow model.
     * @return  Returns either a valid flow model object reference or
     *      <code>null</code> if this model is not attached to a parent.
     * @see #attachTo(FlowContainerModel)
     * @see #detach()
     */
    public FlowContainerModel getContext() {
        return context;
    }

    /**
     * Returns the label string of this flow model.
     * @return  The label string or <code>null</code>.
     */
    public String getLabelString() {
        return labelString;
    }

    /**
     * Sets the source code model explicitly. This is a different method
     * than with the {@link #addSourceCodeModel(SourceCodeDataModel)} method
     * because this one will only accept a model as long as no source code
     * model has been added to this node yet.
     * @param model  The source code model for this flow model.
     * @throws IllegalArgumentException  If one or more source code models are already defined.
     */
    public void setSourceCodeModel(final SourceCodeDataModel model) {
        // Guards the single-model case; a second model must go through addSourceCodeModel.
        if (!sourceCodeModelList.isEmpty()) {
            throw new IllegalArgumentException(
                    "Already one or more code models defined. Use \"addSourceCodeModel()\" instead!");
        }
        addSourceCodeModel(model);
    }

    /**
     * Gets the source code model. In case of several sources,
     * this method will return only the first element, if present.
     * @return  The source code model or <code>null</code>.
     * @see #getSourceCodeModelList()
     */
    public SourceCodeDataModel getSourceCodeModel() {
        // With several source models only the first is returned; an empty list yields null.
        if (sourceCodeModelList.size() > 0) {
            return sourceCodeModelList.get(0);
        }
        return null;
    }

    /**
     * Adds a source code model to this element.
     */
    public void addSourceCodeModel(final SourceCodeDataModel model) {
        sourceCodeModelList.add(model);
    }

    /**
     * Gets all source code models of this element. The first one is also
     * available through the {@link #getSourceCodeModel()} method.
     * @return  The list of source code models for this element.
     * @see #getSourceCodeModel()
     */
    public List<SourceCodeDataModel> getSourceCodeModelList() {
        // The live list is returned, so changes by callers alter this model.
        return sourceCodeModelList;
    }

    public void setSourceCodeModelList(List<? extends SourceCodeDataModel> list) {
        // The given list is stored as is, without copying; the unchecked cast means later adds of
        // other SourceCodeDataModel subtypes through this model go into the caller's list.
        sourceCodeModelList = (List<SourceCodeDataModel>) list;
    }

    /**
     * Checks whether this flow model is terminal, which usually means that either this
     * model block is used to have its flow forwarded to another location, leaving control
     * flow and not returning to the following sibling creating a sequence.
     * @return  Whether potential followers must be connected together with this flow model.
     */
    public abstract boolean isTerminal();

    /**
     * Whether this model starts a flow; only a sequence flagged by setInitial, such as
     * ProgramFlow, answers true.
     */
    public abstract boolean isInitial();

    public void setFunctionID(final String functionID) {
        this.functionID = functionID;
    }

    public String getFunctionID() {
        return functionID;
    }

    public void addSubFlowModel(SubFlowModel model) {
        subFlowModels.add(model);
    }

    /**
     * The live list is returned; this implementation never returns null.
     */
    public List<SubFlowModel> getSubFlowModels() {
        return subFlowModels;
    }

    public String getSubFlowID() {
        return subFlowID;
    }

    public void setSubFlowID(String subFlowID) {
        this.subFlowID = subFlowID;
    }

    public void setSubFlowCovered(boolean subflowcovered) {
        this.subflowcovered = subflowcovered;
    }

    public boolean getSubFlowCovered() {
        return subflowcovered;
    }


}
