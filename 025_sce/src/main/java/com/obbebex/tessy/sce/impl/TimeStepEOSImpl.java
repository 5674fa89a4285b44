/*
 * A stateless time step whose type is EOF. It implements TimeStepEOS by answering with null, 0 or
 * false and ignoring setters, while copyObject, moveObject, overwrite, copy and move throw. The
 * only non-default answers are the EOF type, the SCENARIO item type, being a leaf and refusing
 * drops. TimeStepChildElementImpl.copy checks for this EOF type and will not place a copy under
 * it.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.sce.api.CallTraceElement;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.ScenarioCalltraceFunction;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.TimeStepEOS;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class TimeStepEOSImpl implements TimeStepEOS {

    public void setEvaluated() {
        // irrelevant
    }

    /**
     * Throws a plain RuntimeException; copy and move below throw UnsupportedOperationException,
     * which is a subclass, so a caller catching RuntimeException handles all five.
     */
    public AttributedObject copyObject(AttributedObject parent) {
        throw new RuntimeException("operation not supported");
    }

    public void moveObject(AttributedObject parent) {
        throw new RuntimeException("operation not supported");
    }

    public void overwrite(TestStep target) {
        throw new RuntimeException("operation not supported");
    }

    @Override
    public void clearActualData() {
        // irrelevant
    }

    @Override
    public void setTimestepId(long timestepId) {
        // irrelevant
    }

    @Override
    public boolean hasTempData() {
        // irrelevant
        return false;
    }

    @Override
    public void setHasTempData(boolean hasTempData) {
        // irrelevant
    }

    public void setTestDataState(Set<TestDataState> state) {
        // irrelevant
    }

    /**
     * Returns null rather than an empty set, so callers must check before iterating.
     */
    @Override
    public Set<TestDataState> getTestDataState() {
        // irrelevant
        return null;
    }

    @Override
    public void setTestDataState(TestDataState... states) {
        // irrelevant
    }

    public void setExecuted(TestDataState... states) {
        // irrelevant
    }

    public void setTestDataChanged(TestDataState... states) {
        // irrelevant
    }

    public void removeTestDataState(TestDataState... states) {
        // irrelevant
    }

    public void removeTestDataState(Set<TestDataState> states) {
        // irrelevant
    }

    /**
     * There is no parent, so a walk up the tree stops here.
     */
    @Override
    public TessyTreeItem getParent() {
        // irrelevant
        return null;
    }

    public void setParent(TessyTreeItem parent) {
        // irrelevant
    }

    public boolean hasChilds() {
        // irrelevant
        return false;
    }

    public TessyTreeItem getChildById(long id) {
        // irrelevant
        return null;
    }

    public TessyTreeItem getChildByForeignId(long id) {
        // irrelevant
        return null;
    }

    @Override
    public TessyTreeItem removeChild(TessyTreeItem child) {
        // irrelevant
        return null;
    }

    /**
     * Every instance reports id 0 and foreign id 0, so id-based lookups cannot tell instances
     * apart.
     */
    @Override
    public long getId() {
        // irrelevant
        return 0;
    }

    @Override
    public long getForeignId() {
        // irrelevant
        return 0;
    }

    /**
     * The name is null, so code that displays or compares names must handle null.
     */
    @Override
    public String getName() {
        // irrelevant
        return null;
    }

    public void setName(String name) {
        // irrelevant
    }

    public Set<TestItemType> getTestItemType() {
        // A new single-element set holding SCENARIO is built on each call.
        return EnumSet.of(TestItemType.SCENARIO);
    }

    @Override
    public TestObject getTestObject() {
        // irrelevant
        return null;
    }

    @Override
    public void removeTestData() {
        // irrelevant
    }

    @Override
    public boolean hasData() {
        // irrelevant
        return false;
    }

    public void setRepeatCount(int repeatCount) {
        // is ignored
    }

    /**
     * Always 0; setRepeatCount does not store anything.
     */
    public int getRepeatCount() {
        return 0;
    }

    public int getTestCaseNumber() {
        // is ignored
        return 0;
    }

    @Override
    public int getTestStepNumber() {
        // is ignored
        return 0;
    }

    public void setTestStepNumber(int number) {
        // is ignored
    }

    public String getComment() {
        // irrelevant
        return null;
    }

    public String getDescription() {
        // irrelevant
        return null;
    }

    public String getSpecification() {
        // irrelevant
        return null;
    }

    public void setComment(String comment) {
        // irrelevant
    }

    public void setDescription(String description) {
        // irrelevant
    }

    public void setSpecification(String specification) {
        // irrelevant
    }

    public TestCase getTestCase() {
        // irrelevant
        return null;
    }

    /**
     * Never accepts a drop.
     */
    public DropType accept(TessyTreeItem drag) {
        // irrelevant
        return DropType.NO_DROP;
    }

    public String getCustomData() {
        // irrelevant
        return null;
    }

    public void setCustomData(String data) {
        // irrelevant

    }

    /**
     * Reports a leaf, which agrees with hasChilds returning false, although getChilds returns null
     * rather than an empty list.
     */
    public boolean isLeaf() {
        // irrelevant
        return true;
    }

    public List<TessyTreeItem> getChilds() {
        // irrelevant
        return null;
    }

    @Override
    public int getNumber() {
        // irrelevant
        return 0;
    }

    /**
     * Returns null, so code that reaches the scenario through a time step, as
     * TimeStepChildElementImpl.copy does, needs the EOF type check before this step is used.
     */
    @Override
    public Scenario getScenario() {
        // irrelevant
        return null;
    }

    @Override
    public TimeStep.TimeStepType getType() {
        // Callers tell this step apart from regular time steps by this EOF value.
        return TimeStep.TimeStepType.EOF;
    }

    @Override
    public List<TimeStepChildElement> getChildren() {
        // irrelevant
        return null;
    }

    @Override
    public List<ScenarioCalltraceFunction> getCallTrace() {
        // irrelevant
        return null;
    }

    public Object copy(TessyTreeItem parent, IServletProgress progress) {
        throw new UnsupportedOperationException();
    }

    public void move(TessyTreeItem parent, IServletProgress progress) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TimeStepEOS clone() {
        // Returns null instead of a copy.
        return null;
    }

    @Override
    public void toXML(XmlWriter writer, int flags) throws IOException {
    }

    @Override
    public List<EvalMacro> getEvalMacroList() {
        return null;
    }

    @Override
    public Evaluable.Result getPassed() {
        // Returns null rather than a Result value, and setPassed stores nothing.
        return null;
    }

    @Override
    public void setPassed(Evaluable.Result passed) {
    }

    @Override
    public void addEvalMacro(EvalMacro evalmacro) {
    }

    public boolean isReadOnly() {
        // Reports writable and, below, never valid, without consulting any test object.
        return false;
    }

    public void assignForeignId(long foreignId) {
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public List<CallTraceElement> getActualCallTrace() {
        // Returns null, like getCallTrace above.
        return null;
    }

}
