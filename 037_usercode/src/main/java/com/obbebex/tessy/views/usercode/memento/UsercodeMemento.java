/*
 * Adapts the generic tree viewer memento to the user code outline. It supplies the state type to
 * create and reads stored objects with plain Java deserialization. It also derives a key for each
 * view input from its module and test object, so saved tree state can be found again per input.
 */
package com.obbebex.tessy.views.usercode.memento;

import com.obbebex.ite.ui.views.memento.TreeViewerMemento;
import com.obbebex.ite.ui.views.memento.TreeViewerState;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.views.usercode.views.UsercodeOutlineView;

import java.io.IOException;
import java.io.ObjectInputStream;

public class UsercodeMemento extends TreeViewerMemento {

    /**
     * The stream's classes must be loadable here; otherwise ClassNotFoundException propagates.
     */
    protected Object readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        return in.readObject();
    }

    protected TreeViewerState createTreeViewerState() {
        return new UsercodeViewerState();
    }

    protected String getId(Object input) {
        // Inputs of any other type get no key.
        if (!(input instanceof UsercodeOutlineView.UsercodeInput)) {
            return null;
        }
        
        UsercodeOutlineView.UsercodeInput usercodeInput = (UsercodeOutlineView.UsercodeInput)input;
        
        Module module = usercodeInput.getModule();
        TestObject testObject = usercodeInput.getTestObject();
        
        // Missing parts become -1. For example, module id 12 with no test object gives "12/-1",
        // and an input with neither gives "-1/-1".
        return String.format("%d/%d", 
                module == null ? -1L : module.getId(),
                testObject == null ? -1L : testObject.getId());
    }   
}
