/*
 * A property tester that ignores the receiver, property, arguments and expected value, and reports
 * whether the save service currently has unsaved changes.
 */
package com.obbebex.tessy.application.handler;

import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.commons.service.TessySaveService;

import org.eclipse.core.expressions.PropertyTester;

public class SavePropertyTester extends PropertyTester {

    public SavePropertyTester() {
    }

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        TessySaveService tessySaveService = Services.require(TessySaveService.class);
        // If no service is returned, the test reports not dirty.
        if (tessySaveService != null) {
            return tessySaveService.isDirty();
        }
        return false;
    }

}
