/*
 * Checks that an ElementIdService for test definitions finds an element by its project's element
 * id and its own id. The test expects the definition back when no version is given or at version
 * 1.0, and null for version 2.0 or for another project id.
 */
package com.obbebex.ite.testdefinition.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.testdefinition.api.TestDefinition;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElementIdServiceTest
{
    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    @Test
    public void elementIsFoundByProjectAndIdAtItsOwnVersionOnly() throws Exception
    {
        Project project = Projects.create(workspace, "p");
        TestDefinition definition = new TestDefinitionDocumentServiceImpl().createTestDefinitionDocument(project).createTestDefinition();
        ElementIdService<TestDefinition> ids = new ElementIdService<TestDefinition>(TestDefinition.class);
        long id = ids.getElementId(definition);
        assertEquals(definition, ids.getVersion(project.getElementId(), id, null));
        // The definition was never committed, yet the test expects it to answer to version 1.0.
        assertEquals(definition, ids.getVersion(project.getElementId(), id, new VersionNumberImpl(1, 0)));
        assertNull(ids.getVersion(project.getElementId(), id, new VersionNumberImpl(2, 0)));
        // Adding one to the project's element id gives an id that the test expects to match no
        // project holding this definition.
        assertNull(ids.getVersion(project.getElementId() + 1, id, null));
    }
}
