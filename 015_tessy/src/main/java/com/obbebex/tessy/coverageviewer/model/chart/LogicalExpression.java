/*
 * Holds the text of a condition unchanged and returns it as its display string.
 */
package com.obbebex.tessy.coverageviewer.model.chart;

public class LogicalExpression {
    private String expression;

    public LogicalExpression(final String expr) {
        expression = expr;
    }

    public String getDisplayString() {
        return expression;
    }

}
