/*
 * Names test definitions by their description: isSupported checks for a TestDefinition instance,
 * and getName returns getDescription for it and throws IllegalArgumentException for all other
 * input, null included.
 */
package com.obbebex.tessy.model.common.service;

import com.obbebex.ite.model.common.api.NameProvider;
import com.obbebex.ite.model.common.api.document.DynamicNameProvider;
import com.obbebex.ite.testdefinition.api.TestDefinition;

public class TestDefinitionNameProvider implements DynamicNameProvider {

    public String getName(NameProvider object) {
        if( !isSupported(object)) {
            throw new IllegalArgumentException();
        }
        return ((TestDefinition) object).getDescription();
    }

    public boolean isSupported(NameProvider object) {
       return object instanceof TestDefinition;
    }

}
