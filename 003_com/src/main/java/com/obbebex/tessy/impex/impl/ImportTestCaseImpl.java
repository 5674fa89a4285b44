/*
 * Builds the list of import test steps for one test case and keeps a current step that receives
 * added input and output values. addTestStep(cycle, ...) first inserts filler steps for skipped
 * cycles, which copy the current step's values, prolog and epilog. It then appends a new current
 * step that carries over only the expected each-cycle values. The wrapped test case must already
 * have at least one test step, which becomes the first step and the initial current step.
 */
package com.obbebex.tessy.impex.impl;

import com.obbebex.tessy.impex.api.ImportTestCase;
import com.obbebex.tessy.impex.api.ImportTestStep;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBValue;

import java.util.ArrayList;
import java.util.List;

public class ImportTestCaseImpl implements ImportTestCase {

  ImportTestCaseImpl(TestCase testcase, int cycle) {
    fITETestCase = testcase;
    fCycle = cycle;

    fTestStep = new ImportTestStepImpl(fITETestCase.getTestStepList().get(0));

    fTestStepList = new ArrayList<ImportTestStep>();
    fTestStepList.add(fTestStep);
  }
  
  ImportTestCaseImpl(TestCase testcase) {
    fITETestCase = testcase;
    // With cycle 0, the first addTestStep for cycle 1 adds no filler steps.
    fCycle = 0;

    fTestStep = new ImportTestStepImpl(fITETestCase.getTestStepList().get(0));

    fTestStepList = new ArrayList<ImportTestStep>();
    fTestStepList.add(fTestStep);
  }
  
  // ********************************************************************************
  // interface ImportTestCase
  // ********************************************************************************

  /**
   * initialize test case after creating an import test case from impex test case
   */
  public void expandTestSteps() {
    int size = fITETestCase.getTestStepList().size();
    for (int i= 1; i<size; ++i) {
      // fTestStep moves here only while the list is built; it is reset to the first step below, so
      // values added after expanding go into the first step.
      fTestStep = new ImportTestStepImpl(fITETestCase.getTestStepList().get(i));
      fTestStepList.add(fTestStep);
    }
    // restore init current testStep
    fTestStep = fTestStepList.get(0);
  }
  
  @Override
  public void setTestStepProlog(String prolog) {
    fTestStep.setProlog(prolog);
  }

  @Override
  public void setTestStepEpilog(String epilog) {
    fTestStep.setEpilog(epilog);
  }  
  
  @Override
  public void addTestSteps(int cycle) {
    // add test items if necessary
    int cycles = cycle - fCycle;
    if (cycles > 1) {
      for (int i=1;i<cycles; ++i) {
        // A filler gets a new map that holds the current step's value objects, except
        // advanced-stub vectors, which are cloned. Fillers never become the current step, so
        // values added later do not reach them.
        ImportTestStep teststep = new ImportTestStepImpl(fITETestCase.createTestStep("", fITETestCase.getTestItemType()),fTestStep.getValues());
        teststep.setProlog(fTestStep.getProlog());
        teststep.setEpilog(fTestStep.getEpilog());
        fTestStepList.add(teststep);

      }
    }
  }

  @Override
  public ImportTestStep addTestStep(int cycle, String description, String specification) {
    addTestSteps(cycle);

    // add new test item
    fCycle = cycle;
    TestStep ite_teststep = fITETestCase.createTestStep("", fITETestCase.getTestItemType());
    ite_teststep.setDescription(description);
    ite_teststep.setSpecification(specification);
    // The new step copies only the previous step's expected each-cycle values and then becomes the
    // target of addInput and addOutput.
    fTestStep = new ImportTestStepImpl(ite_teststep, fTestStep);
    fTestStepList.add(fTestStep);

    return fTestStep;
  }

  @Override
  public ImportTestStep createTestStep() {
    TestStep ite_teststep = fITETestCase.createTestStep("", fITETestCase.getTestItemType());
    ImportTestStep import_teststep = new ImportTestStepImpl(ite_teststep);
    fTestStepList.add(import_teststep);
    return import_teststep;  
  }
  
  @Override
  public ImportTestStep addTestStep() {
    TestStep ite_teststep = fITETestCase.createTestStep("", fITETestCase.getTestItemType());
    // Copies the current step's values into a new step but does not change which step is current.
    ImportTestStep import_teststep = new ImportTestStepImpl(ite_teststep, fTestStep.getValues());
    fTestStepList.add(import_teststep);
    return import_teststep;
  }

  @Override
  public TestCase getTestCase() {
    return fITETestCase;
  }

  @Override
  public List<ImportTestStep> getTestSteps() {
    return fTestStepList;
  }

  @Override
  public void addInput(TDBInterfaceObject tdb_object, TDBValue tdb_value) {
    // Inputs and outputs go into the same map of the current step, so addOutput and getOutput
    // behave exactly like their input counterparts.
    add(tdb_object, tdb_value);
  }

  @Override
  public void addOutput(TDBInterfaceObject tdb_object, TDBValue tdb_value) {
    add(tdb_object,tdb_value);
  }

  private void add(TDBInterfaceObject tdb_object, TDBValue tdb_value) {
    fTestStep.getValues().put(tdb_object, tdb_value);
  }

  @Override
  public TDBValue getInput(TDBInterfaceObject tdb_object) {
    return fTestStep.getValues().get(tdb_object);
  }

  @Override
  public TDBValue getOutput(TDBInterfaceObject tdb_object) {
    return fTestStep.getValues().get(tdb_object);
  }

  // ********************************************************************************
  // member
  // ********************************************************************************

  private TestCase fITETestCase;
  private int      fCycle;                                // minimum cycle
  private ImportTestStep fTestStep;
  private List<ImportTestStep> fTestStepList;

}
