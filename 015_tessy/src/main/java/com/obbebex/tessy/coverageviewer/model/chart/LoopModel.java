package com.obbebex.tessy.coverageviewer.model.chart;

/**
 * Model representation of do&#8211;while, for and while loops. A loop has a single
 * "startpoint", but can have many returning points and external continues applying
 * to this loop.
 */
public class LoopModel extends FlowContainerModel {

    /**
     * Condition representation of the loop statement.
     */
    private LogicalExpression condition;

    /**
     * Flag indicating that this model represents a pre-checking loop. If <code>false</code>,
     * we have a post-checking loop unit.
     */
    private boolean precheck = true;

    /**
     * Initializes and prepares a new pre-checking loop model
     * @param functionID
     *             The name of the function this model belongs to.
     * @param condition
     *             The condition expression for the loop.
     * @param loopBody
     *             The loop body as included sub flow structure.
     */
    public LoopModel(final String functionID, final LogicalExpression condition, final FlowModel loopBody) {
        // Passes checkAfter false, so this constructor always builds a pre-checking (while or for)
        // loop.
        this(functionID, condition, loopBody, false);
    }

    /**
     * @param functionID
     *             The name of the function this model belongs to.
     * @param condition
     *             The diagrams label (condition).
     * @param loopBody
     *             The flow structure inside the loop.
     * @param checkAfter
     *             Specifies loop to be a pre- or postcheck variant. If <code>true</code>,
     *    a loop with condition at end of body (do-while loop) has been modelled,
     *    if <code>false</code>, a pre-checking loop (while, for loop).
     */
    public LoopModel(final String functionID, final LogicalExpression condition, final FlowModel loopBody, final boolean checkAfter) {
        super(functionID);
        this.condition = condition;
        // The flag is stored inverted: checkAfter true gives a post-checking do-while loop.
        precheck = !checkAfter;
        // The body is always added, even when null, so the child count is then 1 and getBody
        // returns null through the stored null.
        addChildImpl(loopBody);
    }

    public FlowModel getBody() {
        // Only an empty child list yields null here; a null body added by the constructor also
        // comes back as null.
        if (getChildCount() == 0) {
            return null;
        }
        return getChild(0);
    }

    public boolean hasBody() {
        return getBody() != null;
    }

    public LogicalExpression getCondition() {
        return condition;
    }

    public boolean isPrecheck() {
        return precheck;
    }

    public boolean isPostcheck() {
        return !isPrecheck();
    }

    @Override
    public boolean isInitial() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        // A loop never counts as terminal, even if its body ends in a jump, so following siblings
        // stay connected.
        return false;
    }

}
