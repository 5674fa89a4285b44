/*
 * A module inside a document or folder, holding source files and test objects along with a test
 * type, coverage selection and two state sets, TestDataState and ModuleState, that callers add to
 * and remove from with varargs. Test objects can be created one at a time or as a list, updated in
 * bulk, looked up by name and reassigned to a new object. The module can also be reset and saved
 * and reports whether it is suspicious and which requirement links are uncommitted.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.note.api.NoteProvider;
import com.obbebex.tessy.model.persistence.api.IModuleDAO;

import java.util.List;
import java.util.Set;

public interface Module extends TessyObject<IModuleDAO>,SourceFileProvider, EnvironmentProvider, TestResultProvider,
CoverageSelectionProvider,NoteProvider
{

    Set<TestDataState> getTestDataState();

    void setTestDataState(TestDataState... states);

    void removeTestDataState(TestDataState... states);

    void reset();

    List<SourceFile> getSourceFiles();

    List<TestObject> getTestObjects();
    TestObject createTestObject(TestObject.Type type,String name);
    void createTestObjects(List<TestObject> testObjects);
    void updateTestObjects(List<TestObject> testObjects);

    Project getProject();

    void save();

    TestType getTestType();

    void     setTestType(TestType testType);

    @Override
    CoverageSelection getCoverageSelection();

    @Override
    void setCoverageSelection(CoverageSelection selection);

    Set<ModuleState> getModuleState();
    void setModuleState(ModuleState... states);
    void removeModuleState(ModuleState... states);

    boolean isSuspicious();

    void updateAllLinks();
    boolean hasUncommittedRequirementLinks();
    List<String> getUncommittedRequirementLinks();

    TestObject getTestObject(final String name);
    void assignTestobject(final TestObject testObject,final TestObject newTestObject);

}
