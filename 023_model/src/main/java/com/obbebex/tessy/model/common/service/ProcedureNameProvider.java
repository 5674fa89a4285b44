/*
 * Supplies procedure names: isSupported accepts only Procedure instances, and getName returns
 * their procedure text while throwing IllegalArgumentException for any other object, null
 * included.
 */
package com.obbebex.tessy.model.common.service;

import com.obbebex.ite.model.common.api.NameProvider;
import com.obbebex.ite.model.common.api.document.DynamicNameProvider;
import com.obbebex.ite.procedure.api.Procedure;

public class ProcedureNameProvider implements DynamicNameProvider {

    public String getName(NameProvider object) {
        if (!isSupported(object)) {
            throw new IllegalArgumentException();
        }

        return ((Procedure) object).getProcedureText();
    }

    public boolean isSupported(NameProvider object) {
        return object instanceof Procedure;
    }

}
