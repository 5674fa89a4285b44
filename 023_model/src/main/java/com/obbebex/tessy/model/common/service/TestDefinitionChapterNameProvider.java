/*
 * Names test definition chapters by their title: isSupported accepts only TestDefinitionChapter
 * instances, and getName throws IllegalArgumentException for every other object, including null.
 */
package com.obbebex.tessy.model.common.service;

import com.obbebex.ite.model.common.api.NameProvider;
import com.obbebex.ite.model.common.api.document.DynamicNameProvider;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;

public class TestDefinitionChapterNameProvider implements DynamicNameProvider {

    public String getName(NameProvider object) {
        if( !isSupported(object)) {
            throw new IllegalArgumentException();
        }
        return ((TestDefinitionChapter) object).getTitle();
    }

    public boolean isSupported(NameProvider object) {
       return object instanceof TestDefinitionChapter;
    }

}
