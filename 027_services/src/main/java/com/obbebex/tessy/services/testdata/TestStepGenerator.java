/*
 * Expands range expressions found in a test step's scalar and enum inputs into every combination
 * of their values, and writes each combination into its own test step of the test case.
 * calculateTestSteps must be called first: it walks the inputs with ParseVisitor, builds one
 * GeneratorValues list per range-valued input and stores the product of the list sizes.
 * generateTestSteps then reuses existing steps in order, creates new ones when needed, writes each
 * combination through GenerateVisitor, advances the combination like an odometer and deletes
 * surplus steps. Its finally block clears the shared fields, so each generation run needs a fresh
 * calculateTestSteps call.
 */
package com.obbebex.tessy.services.testdata;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;
import com.obbebex.tessy.tdb.api.TDBConverter;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBEnumValue;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestData;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.parser.TDEASTAbstractNode;
import com.obbebex.tessy.tdb.parser.TDEASTNodeRange;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * {@link TestStepGenerator} provides the functionality to generate multiple
 * test steps for the given {@link TDBTestStep}.<br>
 * The generator interprets the values of the input variables of the given test
 * step. If the value is a range of values every time another value is used for
 * the input variable.<br>
 * Every computated combination of input variable values is then stored in its
 * own test step. The generator uses all {@link TDBTestStep} values from the
 * given test step. That's why all input variable values need to be set in the
 * given test step.<br>
 * Currently only basic range value expressions are supported e.g. <br>
 * [min, max]
 * [min, max, step]
 * [min, 0, max]
 * [min, 0, max, step]
 * [-1, 1, 5] etc.
 * 
 */
public class TestStepGenerator {
  private final TestCase fTestCase;
  private TDBTestobject fTDBTestObject;
  private TDBTestStep fTDBTestStep;
  /**
   * One entry per input whose value text starts with "[", in input visit order; the last entry
   * changes fastest during generation.
   */
  private ArrayList<GeneratorValues> fGeneratorValues;
  /**
   * Product of all value list sizes, set by calculateTestSteps; it is 1 when no input holds a
   * range, so exactly one step is written.
   */
  private int fTotal;

  /**
   * Constructor
   * 
   * @param testcase
   *          The testcase to generate the test steps for
   */
  public TestStepGenerator(TestCase testcase) {
    fTestCase = testcase;
  }

  /**
   * Calculates the number of test steps of the given test step
   * 
   * @param tdbTestStep
   *          The test step to calculate the number of generated test steps for
   * @return The number of test steps
   */
  public int calculateTestSteps(TDBTestStep tdbTestStep) {
    fTDBTestStep = tdbTestStep;
    fTDBTestObject = fTDBTestStep.getTDBTestObject();
    fGeneratorValues = new ArrayList<TestStepGenerator.GeneratorValues>();
    TDBNodeVisitor visitor = new ParseVisitor(fTDBTestStep);
    for (TDBObject input : fTDBTestObject.getInputs()) {
      input.accept(visitor);
    }
    // Each list holds at least one value, so the product is never zero; for example [0, 2] (0, 1,
    // 2) and [5, 1, 2] (5, 3, 1) give 3 * 3 = 9 steps.
    fTotal = 1;
    for (GeneratorValues values : fGeneratorValues) {
      fTotal *= values.fValues.size();
    }
    return fTotal;
  }

  /**
   * Generates the test steps for the given test step. It may remove some test
   * steps or add new ones if necessary.<br>
   * This method is blocking and may take a long time.<br>
   * 
   * @param monitor
   *          A progress monitor
   */
  public void generateTestSteps(IProgressMonitor monitor) {
    // The fields are null until calculateTestSteps runs and are cleared again after every run, so
    // a second call without recalculating does nothing.
    if (fTDBTestStep == null)
      return;
    try {
      List<TestStep> testStepList = fTestCase.getTestStepList();
      // Existing steps beyond the generated count are later deleted; with 12 existing steps and
      // fTotal 9 this is 3, giving a monitor total of 12 units.
      int remove = Math.max(0, testStepList.size() - fTotal);
      int monitorTotal = fTotal + remove;
      monitor.beginTask(String.format(
        "Generating %d test steps for test case %d\n", fTotal,
        fTestCase.getTestCaseNumber()), monitorTotal);
      PersistenceHelper.getInstance().startBulkOperation();
      boolean generated = false;
      // count is the 1-based number of the combination being written; existing step count-1 is
      // reused while the list still has one at that position.
      int count = 1;
      while (!monitor.isCanceled()) {
        TestStep generatedTeststep;
        // Existing steps are overwritten in list order before any new step is created, and
        // generated stays true from the first created step on, which enables the periodic flush.
        if (testStepList.size() >= count) {
          generatedTeststep = testStepList.get(count - 1);
        } else {
          generated = true;
          generatedTeststep =
            fTestCase.createTestStep("", EnumSet.of(TestItemType.GENERATED));
          generatedTeststep.setDescription("generated by TESSY");
        }
        TDBTestStep generatedTDBTestStep =
          fTDBTestObject.getTestStep(generatedTeststep);
        // The step is reset to the source step's test data, and then only the range variables are
        // overwritten with their current values. The source may be one of the reused steps, so its
        // data is copied (merge returns a copy) before the step is cleared.
        TDBTestData data = fTDBTestStep.getTestData().merge(null);
        // Clearing first drops values the reused step held for inputs the source step does not
        // set, so every step starts from the same data.
        generatedTDBTestStep.clearTestData();
        generatedTDBTestStep.setTestData(data);
        // The visitor overwrites only the inputs that have a GeneratorValues entry, using each
        // entry's current value.
        TDBNodeVisitor createVisitor = new GenerateVisitor(generatedTDBTestStep);
        for (TDBObject input : fTDBTestObject.getInputs()) {
          input.accept(createVisitor);
        }
        monitor.worked(1);
        // After the last combination, steps from index count onward are the surplus ones; they are
        // deleted and the method returns, with the finally block still running.
        if (count == fTotal) {
          deleteTestSteps(count, testStepList, monitor);
          return;
        }
        count++;
        // While new steps are being created, pending changes are flushed every 300 steps, e.g.
        // when count reaches 300, 600, 900.
        if (generated && (count % 300) == 0) {
          PersistenceHelper.getInstance().flush();
        }
        // Odometer step from the last entry backwards: single-value lists are skipped; an entry
        // with a next value advances and ends the walk, otherwise it rewinds to its first value
        // and the carry moves to the previous entry. With A = (0, 1) and B = (a, b, c) the order
        // is 0a, 0b, 0c, 1a, 1b, 1c.
        ListIterator<GeneratorValues> valuesIterator =
          fGeneratorValues.listIterator(fGeneratorValues.size());
        while (valuesIterator.hasPrevious()) {
          GeneratorValues current = valuesIterator.previous();
          if (current.fValues.size() > 1) {
            if (current.hasNext()) {
              current.nextValue();
              break;
            }
            current.rewind();
          }
        }
      }
      // Reached only after cancellation, and it deletes every step of the test case from index 0,
      // not just the ones written in this run.
      deleteTestSteps(0, fTestCase.getTestStepList(), monitor);
    } finally {
      // Runs on normal return, cancellation and exceptions alike, closing the bulk operation and
      // resetting all per-run state.
      PersistenceHelper.getInstance().stopBulkOperation();
      monitor.done();
      fTDBTestObject = null;
      fTDBTestStep = null;
      fGeneratorValues = null;
      fTotal = 0;
    }
  }

  /**
   * Deletes all test steps of the test case.
   * 
   * @param monitor
   *          A progress monitor
   */
  public void deleteTestSteps(IProgressMonitor monitor) {
    PersistenceHelper.getInstance().startBulkOperation();
    try {
      deleteTestSteps(0, fTestCase.getTestStepList(), monitor);
    } finally {
      PersistenceHelper.getInstance().stopBulkOperation();
    }
  }

  /**
   * Index 0 starts a new monitor task sized to the whole list, while a higher index reports a
   * subtask inside the generation task already begun. Each step is removed from both the test
   * object and the test case, with a flush whenever i is a multiple of 300.
   */
  private void deleteTestSteps(int index, List<TestStep> testStepList,
    IProgressMonitor monitor) {
    if (index == 0) {
      monitor.beginTask("Deleting generated test steps", testStepList.size());
    } else {
      monitor.subTask("Deleting exceeding test steps");
    }
    TestStep testStep;
    for (int i = index; i < testStepList.size(); i++) {
      testStep = testStepList.get(i);
      fTDBTestObject.removeTestStep(testStep);
      fTestCase.removeTestStep(testStep);
      monitor.worked(1);
      if ((i % 300) == 0) {
        PersistenceHelper.getInstance().flush();
      }
    }
  }

  /**
   * Collects the scalar and enum inputs whose input value text in the source step starts with "[",
   * adding one GeneratorValues per such input; returning true keeps the traversal going into child
   * objects.
   */
  private class ParseVisitor implements TDBNodeVisitor {
    private final TDBTestStep fTDBTestStep;
    private final TDBConverter fConverter;

    ParseVisitor(TDBTestStep tdbTestStep) {
      fTDBTestStep = tdbTestStep;
      fConverter = fTDBTestStep.getTDBTestObject().getConverter();
    }

    public boolean visit(TDBObject object) {
      if ((object instanceof TDBScalar) || (object instanceof TDBEnum)) {
        TDBInterfaceObject tdbObject = (TDBInterfaceObject) object;
        TDBValue tdbValue = fTDBTestStep.getValue(tdbObject);
        if (tdbValue != null) {
          String inputValue = tdbValue.getInputValue(tdbObject, fConverter);
          if (inputValue != null && inputValue.startsWith("[")) {
            fGeneratorValues.add(new GeneratorValues(tdbObject, inputValue));
          }
        }
      }
      return true;
    }
  }

  /**
   * Writes the current value of each matching GeneratorValues as the input value of the target
   * step; inputs are matched by object identity, not by name.
   */
  private class GenerateVisitor implements TDBNodeVisitor {
    private final TDBTestStep fTDBTestStep;

    GenerateVisitor(TDBTestStep tdbTestStep) {
      fTDBTestStep = tdbTestStep;
    }

    public boolean visit(TDBObject object) {
      if ((object instanceof TDBScalar) || (object instanceof TDBEnum)) {
        TDBInterfaceObject tdbObject = (TDBInterfaceObject) object;
        for (GeneratorValues value : fGeneratorValues) {
          if (value.fTDBObject == tdbObject) {
            fTDBTestStep.setValue(
              tdbObject,
              DataType.Input,
              TDBFactory.createInputValue(tdbObject, value.fCurrentValue));
          }
        }
        return true;
      }
      return true;
    }
  }

  /**
   * Holds one input variable's expanded value list and an iterator whose last returned element is
   * the current value used for the step being written.
   */
  private class GeneratorValues {
    private TDBInterfaceObject fTDBObject;
    private ArrayList<String> fValues;
    private Iterator<String> fValueIterator;
    private String fCurrentValue;

    GeneratorValues(TDBInterfaceObject tdbObject, String values) {
      fTDBObject = tdbObject;
      fValues = new ArrayList<String>();
      // A failing parse also clears values added before the failure, so a partly valid range
      // yields no values and falls through to the empty-value fallback below.
      if (values.startsWith("[")) {
        try {
          parseValues(values);
        } catch (Exception e) {
          fValues.clear();
        }
      } else {
        fValues.add(values);
      }

      // if there was an error in expansion of the given range expression in
      // one of the test variables, then add just empty value and trace an
      // warning
      if (fValues.size() == 0) {
        fValues.add("");
        String message =
          String
            .format(
              "TDE#WARNING#Invalid range '%s' for variable %s. Using empty value.\n",
              values, fTDBObject.getQualifiedName());
        FileUtilities.trace(message);
      }
      fValueIterator = fValues.iterator();
      fCurrentValue = fValueIterator.next();
    }

    private boolean hasNext() {
      return fValueIterator.hasNext();
    }

    private void nextValue() {
      fCurrentValue = fValueIterator.next();
    }

    private void rewind() {
      fValueIterator = fValues.iterator();
      fCurrentValue = fValueIterator.next();
    }

    /**
     * Each child of the parsed range node adds values: a range child is expanded, literals keep
     * their text, identifiers are resolved to enum values or defines, and min/max keywords are
     * looked up on the object. An unresolved identifier or any other node type stops the loop and
     * throws.
     */
    @SuppressWarnings("unchecked")
    private void parseValues(String values) throws Exception {
      TDEASTNodeRange rangeNode =
        TDBFactory.parseRange(fTDBObject, values, null);
      boolean parseFailed = false;
      String value;
      parseLoop: for (TDEASTAbstractNode node : rangeNode
        .getChildren()) {
        value = null;
        if (node.getType() == TDEASTAbstractNode.TDEASTNodeType.RANGE_VALUE) {
          TDEASTAbstractNode startNode =
            node.getChildren().get(0);
          TDEASTAbstractNode endNode =
            node.getChildren().get(1);
          TDEASTAbstractNode stepNode;
          // A range child with only start and end gets a null step, which Value turns into a step
          // of 1.
          if (node.getChildren().size() == 3) {
            stepNode = node.getChildren().get(2);
          } else {
            stepNode = null;
          }
          expandRange(startNode, endNode, stepNode);
          continue;
        }
        switch (node.getType()) {
        case IDENTIFIER:
          value = resolveIdentifier(node.getText());
          if (value == null) {
            parseFailed = true;
            break parseLoop;
          }
          break;
        case INT_VALUE:
        case HEX_VALUE:
        case BIN_VALUE:
        case FLOAT_VALUE:
          value = node.getText();
          break;
        case MIN_VALUE:
        case MAX_VALUE:
        case MIN_PLUS_ONE_VALUE:
        case MAX_MINUS_ONE_VALUE:
          value = fTDBObject.getMinMaxValue(node.getType().toString());
          break;
        default:
          parseFailed = true;
          break parseLoop;
        }
        fValues.add(value);
      }
      if (parseFailed) {
        throw new Exception();
      }
    }

    /**
     * Enum constants are tried first, for enum objects only, and give the decimal numeric value;
     * otherwise the defines of the function's database are searched. Returns null when neither
     * matches.
     */
    private String resolveIdentifier(String identifier) {
      String result = null;
      if (fTDBObject instanceof TDBEnum) {
        TDBEnumValue enumValue =
          ((TDBEnum) fTDBObject).getEnumValue(identifier);
        if (enumValue != null) {
          result = Long.toString(enumValue.getValue());
        }
      }
      if (result == null) {
        IFDefine define =
          fTDBTestObject.getFunction().getIDBDatabase().getDefines().findByName(
            identifier);
        if (define != null) {
          result = define.getValue();
        }
      }
      return result;
    }

    /**
     * Uses integer arithmetic when start, end and step are all integers, otherwise doubles.
     * Ascending ranges need a positive step; descending ranges use the absolute step, so [5, 1, 2]
     * and [5, 1, -2] both give 5, 3, 1. A zero step in either direction, or a non-positive one in
     * an ascending range, throws.
     */
    private void expandRange(TDEASTAbstractNode startNode,
      TDEASTAbstractNode endNode, TDEASTAbstractNode stepNode) throws Exception {
      Value startValue = new Value(startNode);
      Value endValue = new Value(endNode);
      Value stepValue = new Value(stepNode);
      if (startValue.radix != 0 && endValue.radix != 0 && stepValue.radix != 0) {
        long start = startValue.int_value;
        long end = endValue.int_value;
        long step = stepValue.int_value;
        int radix;
        // Equal radixes are kept; mixed ones prefer hex, then binary, then decimal, so [0x0A, 12]
        // yields "0xA", "0xB", "0xC".
        if (startValue.radix == endValue.radix) {
          radix = startValue.radix;
        } else {
          if (startValue.radix == 16 || endValue.radix == 16) {
            radix = 16;
          } else if (startValue.radix == 2 || endValue.radix == 2) {
            radix = 2;
          } else {
            radix = 10;
          }
        }
        String prefix;
        if (radix == 2) {
          prefix = "0b";
        } else if (radix == 16) {
          prefix = "0x";
        } else {
          prefix = "";
        }
        if (start <= end) {
          if (step > 0) {
            for (long value = start; value <= end; value += step) {
              fValues.add(prefix
                + Long.toString(value, radix).toUpperCase());
            }
          } else {
            throw new Exception();
          }
        } else {
          step = Math.abs(step);
          if (step != 0) {
            for (long value = start; value >= end; value -= step) {
              fValues.add(prefix
                + Long.toString(value, radix).toUpperCase());
            }
          } else {
            throw new Exception();
          }
        }
      } else {
        // Integer operands are widened to double, so [0, 1.0, 0.5] gives "0.0", "0.5", "1.0".
        double start =
          startValue.radix == 0 ? startValue.flt_value : startValue.int_value;
        double end = endValue.radix == 0 ? endValue.flt_value : endValue.int_value;
        double step =
          stepValue.radix == 0 ? stepValue.flt_value : stepValue.int_value;
        if (start <= end) {
          if (step > 0) {
            for (double value = start; value <= end; value += step) {
              fValues.add(Double.toString(value));
            }
          } else {
            throw new Exception();
          }
        } else {
          step = Math.abs(step);
          if (step != 0) {
            for (double value = start; value >= end; value -= step) {
              fValues.add(Double.toString(value));
            }
          } else {
            throw new Exception();
          }
        }
      }
    }

    /**
     * radix encodes the kind of number: 10, 16 or 2 for integers in int_value, 0 for a floating
     * value in flt_value, and -1 set just before an exception.
     */
    private class Value {
      int radix;
      long int_value;
      double flt_value;

      Value(TDEASTAbstractNode node) throws Exception {
        // A missing node stands for the absent step of a two-value range and means a decimal step
        // of 1.
        if (node == null) {
          radix = 10;
          int_value = 1;
          return;
        }
        String value = null;
        radix = 10;
        switch (node.getType()) {
        case IDENTIFIER:
          value = resolveIdentifier(node.getText());
          if (value != null) {
            // Resolved define text is classified by its second character: x/X means hex and b/B
            // binary, both with the two-character prefix removed; otherwise a '.', 'e' or 'E'
            // marks a floating value.
            if (value.length() > 1) {
              if (value.charAt(1) == 'x' || value.charAt(1) == 'X') {
                radix = 16;
                value = value.substring(2);
              } else if (value.charAt(1) == 'b' || value.charAt(1) == 'B') {
                radix = 2;
                value = value.substring(2);
              } else if (value.indexOf('.') >= 0 || value.indexOf('e') >= 0
                || value.indexOf('E') >= 0) {
                radix = 0;
              }
            }
          } else {
            radix = -1;
            throw new Exception();
          }
          break;
        case INT_VALUE:
          value = node.getText();
          break;
        case HEX_VALUE:
          value = node.getText().substring(2);
          radix = 16;
          break;
        case BIN_VALUE:
          value = node.getText().substring(2);
          radix = 2;
          break;
        case FLOAT_VALUE:
          value = node.getText();
          radix = 0;
          break;
        case MIN_VALUE:
        case MAX_VALUE:
        case MIN_PLUS_ONE_VALUE:
        case MAX_MINUS_ONE_VALUE:
          // Min/max values are parsed as decimal integers, since radix stays 10 here.
          value = fTDBObject.getMinMaxValue(node.getType().toString());
          break;
        default:
          radix = -1;
          throw new Exception();
        }
        if (radix == 0) {
          flt_value = Double.parseDouble(value);
        } else {
          // Any text that does not fit the chosen radix throws NumberFormatException, which
          // reaches the GeneratorValues constructor and empties the list.
          int_value = Long.parseLong(value, radix);
        }
      }
    }
  }

}
