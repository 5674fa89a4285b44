/*
 * Writes a test item container and its test items into one XML data file. The constructor stores
 * the properties flag and saves at once, so creating an instance is the whole operation. The
 * container-level doSave opens the container's data file and writes the root element with the
 * container's tag and attributes, a version element, optional test object attributes, scenario
 * data, linked requirements and a testitems element. The testitems element is filled by the
 * item-level doSave, which recurses through groups, so cases inside nested groups land directly in
 * that one element. Any failure outside the requirement guards is rethrown as a RuntimeException
 * naming the container.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.ite.common.server.util.xml.XmlAppendableWriter;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureRequirementLinking;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementHelper;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemGroup;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.proxy.api.TestObjectProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Class to persist a test item container
 * including children into the backing
 * persistence XML format
 * in order to be stored as a file
 */
class TestItemSaver {

    /**
     * When true, the test object's attributes are written right after the version element.
     */
    private final boolean fWriteProperties;

    /**
     * constructor
     * 
     * @param container                 the test item container to persist
     * @param write_properties      whether to also write properties
     */
    TestItemSaver(final TestItemContainerAdapter<?> container, final boolean write_properties) {
        // Assigned before doSave because doSave reads it; the constructor does nothing else, so
        // callers just discard the new instance.
        fWriteProperties = write_properties;
        doSave(container);
    }

    /*
     * perform the write
     *
     */
    private void doSave(final TestItemContainerAdapter<?> container) {
        File file = container.getDataFile();
        OutputStream stream = null;
        XmlWriter writer = null;
        try {
            String tagname = null;
            String[] attributes = null;
            // Opening the stream replaces any earlier content of the data file.
            stream = new FileOutputStream(file);
            writer = new XmlAppendableWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.writeHeader();
            tagname = container.getTagName();
            attributes = container.getAttributes();
            writer.startElement(tagname, attributes);
            attributes = new String[] {"value", FileUtilities.getTessyVersion() };
            writer.startElement("version", attributes);
            writer.endElement();
            if (fWriteProperties) {
                ((TestObjectAdapter)container.getTestObject()).writeAttributes(writer, false);
            }
            // Only this container kind writes scenario data into the file.
            if (container instanceof TestObjectAdapter.MyTestItemContainer) {
                ((TestObjectAdapter.MyTestItemContainer)container).writeScenario(writer);
            }
            // each step of the requirement access is guarded, so that
            // a failure there is only traced and does not abort the save
            final TestObject testobject = container.getTestObject();
            // The cast and getDelegate sit outside the guarded blocks, so a failure here reaches
            // the outer catch and aborts the whole save.
            final Procedure delegate = ((TestObjectProxy)testobject).getDelegate(); 
            try {
                final ProcedureRequirementLinking linking = delegate.getRequirementLinking();
                try {
                    List<Requirement> requirements = linking.getLinkedRequirements();
                    // A null list writes nothing; an empty list makes writeRequirements return
                    // without writing an element.
                    if (requirements != null) {
                        try {
                            writeRequirements(writer, requirements);
                        } catch (final Throwable t_write) {
                            FileUtilities.trace("Failed to write requirements for test object `%s`; %s\n", new Object[] {testobject.getName(), t_write});
                        }
                    }
                } catch (final Throwable t_requirements) {
                    FileUtilities.trace("Failed to get linked requirements for test object `%s`; %s\n", new Object[] {testobject.getName(), t_requirements});
                }                
            } catch (final Throwable t_linking) {
                FileUtilities.trace("Failed to get requirement linking for test object `%s`; %s\n", new Object[] {testobject.getName(), t_linking});
            }
            // The testitems element is written even when the container has no children.
            writer.startElement("testitems", new String[0]);
            // getChildCount avoids loading children when the store reports none; for an unloaded
            // container with stored items it answers 1, and getTestItems then loads them.
            if (container.getChildCount() > 0) {
                for (TestItem<?> i : container.getTestItems()) {
                    doSave(i, writer);
                }
            }
            writer.endElement();
            // Closes the root element opened with the container's tag name.
            writer.endElement();
            writer.close();
            // Clearing the reference after writer.close tells the finally block that the stream is
            // already closed; after a failure it is still set and gets closed there.
            stream = null;
        } catch (final Throwable t) {
            // Only the message text of the cause is kept in the new exception.
            throw new RuntimeException(String.format("failed to save `%s`; %s", container.getName(), t.getMessage()));
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException unused) {
                    //ignore close exception
                }
            }
        }
    }


    /*
     * Saves the given TestItem to the given Writer
     *
     */
    private void doSave(final TestItem<?> item, final XmlWriter writer) throws IOException {
        // Test cases and scenario test cases write their own elements; a group writes no element
        // of its own, only its children in order; any other item type writes nothing.
        if (item instanceof TestCaseAdapter) {
            ((TestCaseAdapter)item).write(writer);
        } else if (item instanceof ScenarioTestCaseAdapter) {
            ((ScenarioTestCaseAdapter)item).write(writer);
        } else if (item instanceof TestItemGroup) {
            for (TestItem<?> i : ((TestItemGroup)item).getTestItems()) {
                doSave(i, writer);
            }
        }
    }


    /**
     * Writes the requirements to the given XML writer
     *
     */
    public static void writeRequirements(final XmlWriter writer, final List<Requirement> requirements) throws IOException {
        // With an empty list not even an empty requirements element is written.
        if (requirements.isEmpty()) {
            return;
        }
        writer.startElement("requirements", new String[0]);
        try {
            for (Requirement i : requirements) {
                VersionNumber version = i.getVersionNumber();
                // One element per requirement with eight name/value attribute pairs; version
                // numbers and the document position are written as decimal integers.
                writer.writeElement("requirement",
                                    new String[] {"doc_name", i.getDocument().getTitle(),
                                                  "doc_alias", i.getDocument().getAlias(),
                                                  "id", RequirementHelper.getRequirementId(i),
                                                  "version", String.format("%d", version.getMajorNumber()),
                                                  "minor_version", String.format("%d", version.getMinorNumber()),
                                                  "short", i.getShortDescription(),
                                                  "text", i.getRequirementText(),
                                                  "value", String.format("%d", i.getPositionInDocument())});
            }
        } finally {
            // Closing in finally keeps the element nesting balanced when a requirement throws; the
            // caller in doSave catches and traces that error.
            writer.endElement();
        }
    }
}
