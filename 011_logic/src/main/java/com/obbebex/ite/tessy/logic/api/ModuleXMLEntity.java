package com.obbebex.ite.tessy.logic.api;

import java.util.List;

/**
 * This interface defines entity to have
 * <ul>
 * <li> {@link TestobjectXMLEntity}s.
 * <li> reference to the {@link ProjectXMLEntity}
 * <li> {@link TestcodeProviderXMLEntity} capabilities to provide;
 * </ul>
 */

public interface ModuleXMLEntity extends ITEObjectXMLEntity, ITEObjectContainerXMLEntity, ProjectObjectXMLEntity, TestcodeProviderXMLEntity {

    /** The testdata state mask */
    long MODULE_TESTDATE_STATE_MASK = 0x70;
    /** The testdata state is initialized */
    long MODULE_TESTDATE_STATE_CREATED = 0x10;
    /** The testdata state is partly initialized */
    long MODULE_TESTDATE_STATE_PARTLY_INITIALIZED = 0x20;
    /** The testdata state is completed */
    long MODULE_TESTDATE_STATE_COMPLETED = 0x40;
    /** The execution state mask */
    long EXECUTION_STATE_MASK = 0x1F00;
    /** The execution state is not executed */
    long EXECUTION_STATE_NOT_EXECUTED = 0x0100;
    /** The execution state is some OK */
    long EXECUTION_STATE_SOME_PASSED = 0x0200;
    /** The execution state is some OK but some NOT */
    long EXECUTION_STATE_SOME_PASSED_OR_FAILED = 0x0400;
    /** The execution state is all OK */
    long EXECUTION_STATE_ALL_PASSED = 0x0800;
    /** The execution state is all OK or NOT */
    long EXECUTION_STATE_ALL_PASSED_OR_FAILED = 0x1000;
    /** The interfacestate mask */
    long MODULE_INTERFACE_STATE_MASK = 0xF0000;
    /** The interfacestate is available */
    long MODULE_INTERFACE_STATE_AVAILABLE = 0x10000;
    /** The interfacestate is changed */
    long MODULE_INTERFACE_STATE_CHANGED = 0x20000;
    /** The interfacestate is changed as files */
    long MODULE_INTERFACE_STATE_FILES_CHANGED = 0x40000;

    /**
     * Returns the first test object of this module,
     * which has the given name, or null if none was found.
     */
    TestobjectXMLEntity getTestobject(String name);

    /**
     * Returns the test object with the given object ID or null if no such object exist.
     */
    TestobjectXMLEntity getTestobject(long id);

    /**
     * Returns the list of all test objects of this module.
     */
    List<TestobjectXMLEntity> getTestobjectList();

    /**
     * Returns the path of the module, as specified in the XML
     * configuration file or null if no path is set.
     */
    String getModulePath();

    /**
     * Returns a list of all source files which were added for this module.
     */
    List<SourceFileXMLEntity> getSourceFileList();

    /**
     * Returns the source file with the name filename defined in the test module or null if no such file was found.
     * */
    SourceFileXMLEntity getSource(String filename);

    /**
     * Add the source file with the name filename, this file add to SourceFileList.
     * */
    SourceFileXMLEntity addSource(String filename);

    /**
     * Remove the source file with the name filename.
     * */
    void removeSource(String filename);

    /**
     * Replace the source file with the old name with new one.
     * */
    SourceFileXMLEntity replaceSource(String oldName, String newName);
}
