package com.obbebex.uce.model;

import static org.junit.Assert.assertEquals;

import com.obbebex.uce.gui.DeclarationDefinitionEditor;
import com.obbebex.uce.gui.EditorDocument;

import org.junit.Test;

/**
 * The declarations editor's document as the Specific switch reloads it: the test object's
 * specific declarations replace the module-wide ones shown before, and nothing of those stays.
 */
public class SpecificDeclarationsTest {

    @Test
    public void switchingToSpecificCodeShowsOnlyTheSpecificDeclarations() throws Exception {
        Module module = new Module();
        TestObject testObject = new TestObject(module, "control", 23);
        module.addTestObject(testObject);
        // The second argument picks which of the two declaration texts is set; getDeclarations
        // reads it back by the same flag.
        testObject.setDeclarations("int calls;", false);
        testObject.setDeclarations("int spec;", true);

        EditorDocument document = new EditorDocument();
        document.setTestObject(DeclarationDefinitionEditor.DECLARATION, testObject, false, false);
        // The document first shows the module-wide text.
        assertEquals(testObject.getDeclarations(false, false), document.getText(0, document.getLength()));
        // After the switch, the document must equal the specific text exactly, with nothing of the
        // earlier text left.
        document.setSpecificDeclarationOrDefinition(false, true);
        assertEquals(testObject.getDeclarations(false, true), document.getText(0, document.getLength()));
    }
}
