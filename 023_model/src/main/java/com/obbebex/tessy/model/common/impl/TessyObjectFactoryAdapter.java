/*
 * Wraps raw model objects (projects, documents, chapters, definitions, procedures, test runs) in
 * the matching TessyObject adapter, links it to the given parent, and announces each new wrapper
 * with a LOADED event on the TessyEventService before returning it. A single lazily created
 * instance serves all callers.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.common.api.event.TessyEventService;
import com.obbebex.tessy.model.service.Services;

public class TessyObjectFactoryAdapter {

    private static TessyObjectFactoryAdapter fInstance;

    public static synchronized TessyObjectFactoryAdapter getInstance() {
        if (fInstance == null) {
            fInstance = new TessyObjectFactoryAdapter();
        }
        return fInstance;
    }

    private TessyObjectFactoryAdapter() {
    }

    public TessyObject<?> createTessyObject(TessyObject<?> parent, Object object) {
        if (object == null) {
            throw new IllegalArgumentException("null object passed");
        }

        TessyObject<?> tessyObject = null;

        // The first matching instanceof wins, so the order matters for an object that implements
        // more than one of these types; the Project branch ignores the parent.
        if (object instanceof Project) {
            tessyObject = new ProjectAdapter((Project) object);
        } else if (object instanceof TestDefinitionDocument) {
            tessyObject = new DocumentAdapter((TessyObject<? extends Project>) parent, (TestDefinitionDocument) object);
        } else if (object instanceof TestDefinitionChapter) {
            tessyObject = new FolderAdapter(parent, (TestDefinitionChapter) object);
        } else if (object instanceof TestDefinition) {
            tessyObject = new ModuleAdapter(parent, (TestDefinition) object);
        } else if (object instanceof Procedure) {
            // The parent must be a ModuleAdapter here and a TestObjectAdapter for a TestRun,
            // otherwise the cast throws ClassCastException; a Procedure always gets Type NORMAL.
            tessyObject = new TestObjectAdapter((ModuleAdapter) parent, (Procedure) object, TestObject.Type.NORMAL);
        } else if (object instanceof TestRun) {
            tessyObject = new TestRunAdapter((TestObjectAdapter) parent, (TestRun) object);
        }

        if (tessyObject != null) {
            Services.require(TessyEventService.class).objectChanged(tessyObject, TessyEvent.Type.LOADED);
            return tessyObject;
        }
        // Reached only when no branch matched, e.g. a String argument gives "can't create an
        // object for `java.lang.String`".
        throw new RuntimeException(String.format("can't create an object for `%s`", object.getClass().getName()));
    }
}
