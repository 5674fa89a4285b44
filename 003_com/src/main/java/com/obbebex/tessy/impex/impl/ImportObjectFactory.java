/*
 * A lazily created single instance that builds the impex objects: import test cases, import values
 * that wrap a TDBValue, the shared none and ignore values, and export test steps. The constructors
 * of the created classes are package-private, so code outside this package gets those objects
 * through these methods.
 */
package com.obbebex.tessy.impex.impl;

import com.obbebex.tessy.impex.api.ExportTestStep;
import com.obbebex.tessy.impex.api.ImportTDBValue;
import com.obbebex.tessy.impex.api.ImportTestCase;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;

public class ImportObjectFactory {

  static public ImportObjectFactory getInstance() {
    // The first call creates the instance; later calls return the same one.
    if(fSharedInstance == null) {
      fSharedInstance = new ImportObjectFactory();
    }
    return fSharedInstance;
  }

  public ImportTestCase createTestCase(TestCase ite_testcase, int cycle) {
    return new ImportTestCaseImpl(ite_testcase, cycle);
  }

  public ImportTestCase createTestCase(TestCase ite_testcase) {
    // Unlike createTestStep(TestCase), this wraps every test step of the case, not just the first.
    ImportTestCaseImpl importTestCase = new ImportTestCaseImpl(ite_testcase);
    importTestCase.expandTestSteps();
    return importTestCase;
  }
  
  /**
   * Returns a test case that wraps only the first existing step and starts at cycle 0.
   */
  public ImportTestCase createTestStep(TestCase ite_testcase) {
    return new ImportTestCaseImpl(ite_testcase);
  }

  public ImportTDBValue createValue(TDBValue tdb_value, boolean abs_cycle) {
    return new ImportTDBValueImpl(tdb_value, abs_cycle);
  }
  
  public TDBValue createNoneValue() {
    return ImportTDBValueImpl.noneValue();
  }

  public TDBValue createIgnoreValue() {
    return ImportTDBValueImpl.ignoreValue();
  }
  
  public ExportTestStep createTestStep(TDBTestobject tdb_testobject, TestStep ite_teststep) {
    return new ExportTestStepImpl(tdb_testobject, ite_teststep);
  }

  public ExportTestStep createTestStep(ExportTestStep export_teststep, TestStep ite_teststep) {
    return new ExportTestStepImpl(export_teststep, ite_teststep);
  }

  private ImportObjectFactory() {
  }

  
  private static ImportObjectFactory fSharedInstance;
}
