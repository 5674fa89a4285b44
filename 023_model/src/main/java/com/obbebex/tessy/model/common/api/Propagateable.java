/*
 * Objects that propagate along a chosen direction: up, down or both.
 */
package com.obbebex.tessy.model.common.api;

public interface Propagateable {

    enum Direction {
        UP, DOWN, BOTH
    }

    void propagate(Direction direction);

}
