package com.obbebex.tessy.coverageviewer.model.chart;

import java.util.List;

/**
 * Model representation of the body of a function, method, procedure or other executable
 * piece of code. Defining an own flow element type will always be used to mark the
 * initial flow element of a new coverage flow, and this model is this kind of root element
 * offering some methods for starting the program flow and functionality for checking if all
 * flows of a function go to a return statement.
 *
 */
public class ProgramFlow extends SequenceModel {

    private boolean returnfound;

    public ProgramFlow(final String functionID) {
        super(functionID);
        // Marks this sequence as the root of a coverage flow.
        setInitial(true);
    }

    public boolean hasEndingReturn() {
        // Starts as true and is only cleared by the checks below, so an empty body counts as
        // having an ending return.
        returnfound = true;

        if (!(getLastChild() instanceof ReturnModel)) {
            if (getLastChild() != null && !(getLastChild() instanceof FlowContainerModel)
                    && !(getLastChild() instanceof SequenceModel)) {
                returnfound = false;
            }
            traverseChildrenForReturn(getChildren());
        }
        // A body ending in a loop is reported as lacking an ending return, even after the
        // traversal above.
        if (getLastChild() instanceof LoopModel) {
            returnfound = false;
        }

        return returnfound;
    }

    private void traverseChildrenForReturn(List<FlowModel> children) {
        for (FlowModel child : children) {
            if (child instanceof SequenceModel) {
                // A nested sequence fails unless it ends in a return or in a container, whose own
                // children are checked by the recursion below.
                if (!(((SequenceModel) child).getLastChild() instanceof ReturnModel)
                        && !(((SequenceModel) child).getLastChild() instanceof FlowContainerModel)) {
                    returnfound = false;
                }
            }

            if (child instanceof FlowContainerModel) {
                // Loop bodies are skipped, so returns or missing returns inside loops are not
                // checked.
                if (!(((FlowContainerModel) child instanceof LoopModel))) {
                    traverseChildrenForReturn(((FlowContainerModel) child).getChildren());
                }
            }
        }
    }

}
