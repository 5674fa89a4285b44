/*
 * Root node of the plot configuration tree, wrapping a TestObject or nothing. Its accessors return
 * null when the wrapped object is not a TestObject, and its plot children are the direct children
 * whose class is exactly PlotObject.
 */
package com.obbebex.tessy.views.plot.model;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestObject;

/**
 * Root node of a plot configuration tree, aware of {@link TestObject} as start.<br>
 * 
 */
public class TreeRoot extends TreeParent {

    public TreeRoot(TestObject object) {
        super(object);
    }

    public TreeRoot() {
        this(null);
    }

    public TestObject getTestObject() {
        if (!(super.object instanceof TestObject)) {
            return null;
        }
        return (TestObject) super.object;
    }

    public Module getModule() {
        if (!(super.object instanceof TestObject)) {
            return null;
        }
        TestObject testObject = (TestObject) super.object;
        return testObject.getModule();
    }

    public TreeObject[] getPlotObjects() {
        return super.getChildren(PlotObject.class);
    }

    @Override
    public long getId() {
        return ((TestObject) object).getId();
    }

    /*
     * Util stuff
     */

    @Override
    public String toString() {
        // A root built without a test object is shown as "[empty]".
        if (object == null)
            return "[empty]";
        return ((TestObject) object).getName();
    }

}
