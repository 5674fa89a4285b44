/*
 * Turns one tree element into a string key so a saved path can be matched against the rebuilt
 * tree.
 */
package com.obbebex.tessy.views.usercode.memento;

import com.obbebex.ite.ui.views.memento.TreePath;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.views.usercode.UsercodeDescriptor;

public class UsercodeViewerTreePath extends TreePath {

    private static final long serialVersionUID = 6024797679637819139L;

    @Override
    protected String getId(Object data) {
        if (!(data instanceof UsercodeDescriptor)) {
            // Non-descriptor elements get no key.
            return null;
        }
        
        UsercodeDescriptor descriptor = (UsercodeDescriptor)data;
        Object object = descriptor.getObject();
        UsercodeDescriptor.Type type = descriptor.getType();
        
        StringBuilder id = new StringBuilder();
        
        // TessyObject is tested first, so an object that is both takes this prefix. For example,
        // id 7 with type PROLOG yields "tessyObject/7/PROLOG".
        if (object instanceof TessyObject) {
            id.append("tessyObject/");
            id.append(((TessyObject)object).getId());
        } else if (object instanceof TestItem) {
            id.append("testItem/");
            id.append(((TestItem)object).getId());
        }
        
        if (type != null) {
            id.append('/');
            // Appends the constant name, not its wording. If the object matched neither branch,
            // the key starts with the slash, as in "/EPILOG"; with no type as well, it is empty.
            id.append(type);
        }
        
        return id.toString();
    }
}
