/*
 * Models a continue statement as a terminal goto with no target label id.
 */
package com.obbebex.tessy.coverageviewer.model.chart;

public class ContinueModel extends GotoModel {

    public ContinueModel(final String functionID) {
        super(functionID, null, "continue");
    }

}
