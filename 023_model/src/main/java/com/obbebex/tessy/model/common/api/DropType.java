/*
 * Seven possible answers from accept when one tree item is dragged onto another.
 */
package com.obbebex.tessy.model.common.api;

public enum DropType {

    DROP_IN, DROP_IN_PARENT, DROP_REUSE, DROP_OVERWRITE, INSERT_BEFORE, INSERT_AFTER, NO_DROP
}
