/*
 * Exports the test cases of one test object as an XML document built from a template file, written
 * as indented text, as a single line (.tcx) or as a single-line zip entry (.tcz). The constructor
 * parses the template, reads optional runnable blocks from statemachine.xml and reports the total
 * step count as progress. exportData copies the template's top-level elements and then fills the
 * template's Testcase element once per exported test case. processTestCase walks the steps with
 * one step of look-ahead and groups them into Timestamp elements: a new Timestamp is written only
 * when inputs or outputs change against the step where the current one began. In Report mode a
 * result file supplies a Testexecution block and outputs carry Measured values. The per-test-case
 * state lives in fields (the current Timestamp, the last and current export steps, measured-value
 * maps), so the private methods must run in the order the step loop calls them.
 */
package com.obbebex.tessy.impex.modellothek;

import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.asap.TabVerbTable;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.impex.api.ExportTestStep;
import com.obbebex.tessy.impex.api.ImpExExportHandler;
import com.obbebex.tessy.impex.api.ImpExProvider;
import com.obbebex.tessy.impex.impl.ImportObjectFactory;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBEnumValue;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each instance serves one export: the test-case iterator is built once in the constructor and
 * drained by exportData.
 */
public class ModellothekExportHandler extends ModellothekImpExHandler implements ImpExExportHandler
{
  /**
   * Plain file stream, or a ZipOutputStream wrapping it for .tcz; write() does nothing while this
   * is still null.
   */
  private OutputStream            fWriter;
  /**
   * Created only in Report mode; then every test case without an executed state yields no
   * Testexecution block and is skipped.
   */
  private ResultFileReader        fResultReader;
  /**
   * Set from the template's Testexecution attributes; ResultFileReader falls back to "n.a." when
   * they are still null.
   */
  private String                  fSUTVersion;
  private String                  fTestplatform;

  // CHECKS: move to ImpExProvider
  ImportObjectFactory             fFactory = ImportObjectFactory.getInstance();
  /**
   * Field initializers run after the super constructor call and before the constructor body, so
   * the inherited provider is used here and the template is parsed later.
   */
  TDBTestobject                   fTDBTestObject = fImpExProvider.getTestObject();

  /**
   * Iterates over every test item, not only test cases; exportData consumes it once.
   */
  private Iterator<TestItem<?>> fTestCaseIterator;
  /**
   * Timestamp being assembled for the current group of steps; null before the first step of a test
   * case and after writeTimestamp flushed it.
   */
  private Timestamp               fTimestamp;
  /**
   * Carried from one Timestamp into the next via createTimestamp, so each Timestamp can see the
   * values of its predecessor.
   */
  private TDBObjectToValueMap     fEachValuesMap;
  /**
   * Expected values of the last completed Timestamp, passed into the next one.
   */
  private TDBObjectToValueMap     fEachExpectedMap;
  /**
   * Step at which the current Timestamp began; deltas are computed against it, not against the
   * immediately preceding step.
   */
  private ExportTestStep          fLastExportTestStep;
  /**
   * Step being compared against fLastExportTestStep; null right after a Timestamp starts.
   */
  private ExportTestStep          fCurrentExportTestStep;
  private String                  fStylesheetData;
  /**
   * Root element of the parsed template, set by TemplateReader.
   */
  private XMLElement              fTemplateElement;
  /**
   * Template's Testcase child; reused and mutated for every exported test case.
   */
  private XMLElement              fTestCaseElement;
  /**
   * Template's own Requirements element, restored on test cases that have no requirement ids.
   */
  private XMLElement              fTemplateRequirements;
  /**
   * Initialised before the template is parsed, so an ASAPinfo element with storage="integer" can
   * still switch it to true afterwards.
   */
  private boolean                 fConvertValues = ImpExProvider.Conversion.PhysToInt == fImpExProvider.getConversion();
  /**
   * True for .tcx and .tcz targets; suppresses the newlines between top-level parts.
   */
  private boolean                 fSingleLineOutput;
  /**
   * True only while the first step of a test case is processed; getMeasured then keeps Measured
   * elements of Ignore outputs that would otherwise be dropped.
   */
  private boolean                 fFirstStep;
  /**
   * Steps processed in the current test case, handed to each new Timestamp; reset to 0 per test
   * case.
   */
  private int                     fCycle;
  /**
   * Yields the 1-based id attribute of each exported test case.
   */
  private int                     fCurrentTestCaseNumber;
  /**
   * Not reset between test cases, so it counts steps across the whole export and drives the "#n"
   * progress messages.
   */
  private int                     fCurrentTestStepNumber;
  /**
   * Measured strings of the previous step; getMeasured compares against it to drop unchanged
   * Ignore values.
   */
  private Map<TDBInterfaceObject, String>
                                  fLastMeasuredValue;
  /**
   * Measured strings collected while the current step is processed; a fresh map is made per step.
   */
  private Map<TDBInterfaceObject, String>
                                  fCurrentMeasuredValue;
  String                          fModeDeclarationGroupName;
  List<String>                    fModeDeclarationGroup;
  /**
   * Distinct mode names from the template's ModeDeclarationGroup elements, in first-seen order; a
   * mode index maps into this list.
   */
  List<String>                    fModeDeclarationModes = new ArrayList<String>();
  /**
   * Null when statemachine.xml is missing or has no Runnables element.
   */
  Iterator<XMLElement>            fTestCaseRunnablesIterator;
  /**
   * Runnables block for the current test item, or null when the list is exhausted.
   */
  XMLElement                      fTestCaseRunnables;
  /**
   * Outputs in Ignore mode that produced an output in the last delta, rebuilt by every
   * createOutputs call; processTestStep also starts a new Timestamp when it is non-empty.
   */
  private Set<TDBInterfaceObject>
                                  fDontCareObjects;
  /**
   * Previous values of vector outputs whose expected text changed, so createExpectedOutputs can
   * skip calls whose value did not change.
   */
  private Map<TDBInterfaceObject, TDBValue>
                                  fLastVectorValues;

  /***********************************************************************************
   * Consructor and abstract super-class implementation
   */
  public ModellothekExportHandler(final ImpExProvider importer, final String filename)
  {
    super(importer);

    // Parsing happens here; open or parse failures are reported through fImpExProvider.abort.
    TemplateReader tmplate_reader = new TemplateReader(filename);

    fTemplateElement = tmplate_reader.fTemplate;
    fStylesheetData = tmplate_reader.fStylesheetData;

    // Runs after the template reader so that numeric runnable modes can be resolved against
    // fModeDeclarationModes.
    List<XMLElement> runnable_list = new StatemachineReader(importer.getTestObject().getTestObject()).getTestCaseRunnables();

    if (runnable_list != null) {
      fTestCaseRunnablesIterator = runnable_list.iterator();
    }
    // Calculate the total number of all teststeps
    int teststep_count = 0;
    // Only TestCase items have steps; other test items add nothing, e.g. two test cases with 3 and
    // 4 steps send "#7".
    TestObject test_object = fImpExProvider.getTestObject().getTestObject();
    for (TestItem<?> i : test_object.getTestCaseList()) {
      if (i instanceof TestCase) {
        teststep_count += ((TestCase)i).getTestStepList().size();
      }
    }
    // A leading "#" with the total announces the range; each processed step later sends "#" with
    // its running number.
    fImpExProvider.sendMessage(new StringBuilder("#").append(teststep_count).toString());

    fTestCaseIterator = fImpExProvider.getTestObject().getTestObject().getTestCaseList().iterator();
  }

  /***********************************************************************************
   * ImpExExportHandler implementation
   */
  public void exportData(final String filename)
  {
    try {

      // Both compact formats get single-line output; the zip case additionally wraps the stream
      // below.
      if (filename.toUpperCase().endsWith(".TCX") || filename.toUpperCase().endsWith(".TCZ") ) {
        fSingleLineOutput = true;

        // This switches XMLElement formatting for all elements rendered afterwards, including the
        // template parts.
        XMLElement.setSingleLine();
      }
      fWriter = new FileOutputStream(filename);

      // The zip holds one entry named after the target file itself, e.g. out.tcz contains an entry
      // out.tcz.
      if (filename.toUpperCase().endsWith(".TCZ"))
      {
        fWriter = new ZipOutputStream(fWriter);
        ((ZipOutputStream) fWriter).putNextEntry(new ZipEntry(new File(filename).getName()));
      }

      String tagname;

      // Report mode changes the root tag and creates the result reader, which in turn makes the
      // loop skip unexecuted test cases.
      if (ImpExProvider.ExportMode.Report == fImpExProvider.getExportMode()) {
        tagname = "Testresults";
        fResultReader = new ResultFileReader(fImpExProvider.getTestObject().getTestObject());
      }
      else
        tagname = "Testcases";

      write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      if (!fSingleLineOutput)
        write("\n");

      // The stylesheet processing instruction found in the template is copied verbatim.
      if (fStylesheetData != null) {
        write(String.format("<?xml-stylesheet %s?>", fStylesheetData));

        if (!fSingleLineOutput)
          write("\n");
      }

      write("<!--XML-Exportdatei generated by Tessy -->");
      if (!fSingleLineOutput)
        write("\n");

      // Root element opened here and closed after the loop, so test cases are streamed between the
      // two.
      write(new StringBuilder("<").append(tagname).append(">").toString());

      if (!fSingleLineOutput)
        write("\n");

      // Testcase Template
      for (XMLElement    i : fTemplateElement.getChildren()) {
        if (i.getName().equals("Testcase")) {
          fTestCaseElement = i;
          fTemplateRequirements = i.getChild("Requirements", false);
        }
        else
          write(i.toString(1));
      }

      while (fTestCaseIterator.hasNext()) {
        // By mode-chart files TestCaseRunnable name is needed
        if (fTestCaseRunnablesIterator != null && fTestCaseRunnablesIterator.hasNext())
          fTestCaseRunnables = fTestCaseRunnablesIterator.next();
        else
          fTestCaseRunnables = null;

        TestItem<?> testitem = fTestCaseIterator.next();
        XMLElement result = null;

        if (testitem instanceof TestCase) {
          TestCase testcase = (TestCase)testitem;

          // If a results file exists then get the results block for the testcase.
          // The function `shouldExport' will checks if a testcase shall be exported.
          if (fResultReader != null)
            if ((result = fResultReader.getTestexecution(testcase)) == null)
              continue;

          if (shouldExport(testcase)) {
            processTestCase(testcase, result);
          }
        }
      }
      write(new StringBuilder("</").append(tagname).append(">").toString());

      if (!fSingleLineOutput)
        write("\n");

      // Closing the stream also finishes the zip entry in the .tcz case.
      fWriter.close();

    } catch (Throwable t) {
      t.printStackTrace();
      fImpExProvider.abort(t, new StringBuilder("Failed to export to file `").append(filename.toString()).append("`; ").append(t.getMessage()).toString());
    }
  }

  /***********************************************************************************
   * private implementation
   */
  private void processTestCase(final TestCase ite_testcase, final XMLElement result)
  {
    String name = ite_testcase.getName(), specification = ite_testcase.getSpecification(), description = ite_testcase.getDescription();

    // Attributes are set on the shared template element, overwriting the values of the previous
    // test case.
    fTestCaseElement.addAttribute("name", name);
    fTestCaseElement.addAttribute("purpose", description);
    // Sequential over exported test cases only, e.g. the third written test case gets id "3" even
    // if earlier items were skipped.
    fTestCaseElement.addAttribute("id", new StringBuilder().append(++fCurrentTestCaseNumber).toString());

    // The specification is a comma-separated id list; e.g. "R1, R2" becomes two Id children with
    // values "R1" and "R2".
    if ((specification != null) && (specification.length() > 0)) {
      XMLElement requirements = new XMLElement("Requirements");
      String   ids[] = specification.split(",");

      if (ids != null) {

        for (int i=0; i < ids.length; i++) {
          XMLElement id = new XMLElement("Id");

          id.addAttribute("value", ids[i].trim());
          requirements.appendChild(id);
        }
        fTestCaseElement.replaceChild(requirements);
      }
    }
    // Without requirement ids the test case gets the template's Requirements again, not the
    // previous test case's ones.
    else if (fTemplateRequirements != null)
      fTestCaseElement.replaceChild(fTemplateRequirements);
    else
      fTestCaseElement.removeChild(fTestCaseElement.getChild("Requirements", false));

    // In Report mode this places the Testexecution block built by ResultFileReader into the test
    // case element.
    if (result != null)
      fTestCaseElement.replaceChild(result);

    if (fTestCaseRunnables != null)
      fTestCaseElement.replaceChild(fTestCaseRunnables);

    // Opens the test case element at depth 1; the Timestamps are written inside it and close()
    // follows after the loop.
    write(fTestCaseElement.open(1));

    // Per-test-case state is cleared so that the first step starts a fresh Timestamp and measured
    // values are not compared against the previous test case.
    fLastExportTestStep = null;
    fEachValuesMap = null;
    fEachExpectedMap = null;
    fCycle = 0;
    fFirstStep = true;
    fLastVectorValues = null;
    fLastMeasuredValue = null;
    fCurrentMeasuredValue = null;

    Iterator<TestStep> iterator = ite_testcase.getTestStepList().iterator();
    TestStep           current_teststep = null;
    TestStep           next_teststep = null;

    // Appending two nulls yields the text "nullnull", which differs from a null current_testcode,
    // so the first step always starts with writeTimestamp.
    String last_testcode = new StringBuilder().append((Object) null).append((Object) null).toString();
    String current_testcode = null;

    // TODO: There could be a case if tessy has Testcase without any Test Step,
    // thefore we might want to check if Test Step list size is > 0.
    do {
      // One progress message per loop pass.
      fImpExProvider.sendMessage(new StringBuilder("#").append(++fCurrentTestStepNumber).toString());

      // Look-ahead: after the first pass the step fetched as next_teststep becomes the current
      // one, so each step is read from the iterator exactly once.
      if (next_teststep != null) {
        current_teststep = next_teststep;
        last_testcode = current_testcode;
      }
      else
        current_teststep = iterator.hasNext() ? iterator.next() : null;

      if (current_teststep != null) {
        next_teststep = iterator.hasNext() ? iterator.next() : null;
        current_testcode = null;
      }

      // A step with a non-empty description forces the open Timestamp to be written before it, so
      // described steps always begin a new Timestamp.
      if (next_teststep != null) {
        if (((current_teststep.getDescription() != null) && (current_teststep.getDescription().length() > 0))
            || !last_testcode.equals(current_testcode))
          writeTimestamp(current_teststep);

        processTestStep(current_teststep);
      }
      else {
        // Extra time stamp for the final outputs
        writeTimestamp(current_teststep);
        processTestStep(current_teststep);
      }

      fFirstStep = false;
      // The measured values of this step become the comparison base for the next one.
      fLastMeasuredValue = fCurrentMeasuredValue;
    } while ((current_teststep != null) && (next_teststep != null));

    // Extra time stamp for the final outputs
    writeTimestamp(null);
    write(fTestCaseElement.close());
  }

  private void processTestStep(final TestStep ite_teststep)
  {
    // Loads the step's data into the shared TDB test object; the factory and the value lookups
    // below read from it.
    fTDBTestObject.setTestStep(ite_teststep, null, null);

    // No base step means a Timestamp was just written or the test case just began, so this step
    // becomes the base and a new Timestamp is built from all its inputs and outputs.
    if (fLastExportTestStep == null) {
      fLastExportTestStep = fFactory.createTestStep(fTDBTestObject, ite_teststep);
      fCurrentMeasuredValue = new HashMap<TDBInterfaceObject, String>();
      fCurrentExportTestStep = null;

      createTimestamp(ite_teststep, null, null);
    }
    else {
      fCurrentExportTestStep = fFactory.createTestStep(fTDBTestObject, ite_teststep);
      fCurrentMeasuredValue = new HashMap<TDBInterfaceObject, String>();

      // A Timestamp waiting for its following step gets completed with this step's outputs.
      if (fTimestamp.isIncomplete())
        completeTimestamp(fCurrentExportTestStep);
    }

    // Only when a base and a current step both exist can deltas be built; the first step of a
    // group only sets up the base.
    if ((fLastExportTestStep != null) && (fCurrentExportTestStep != null)) {
      XMLElement inputs = createInputs();
      XMLElement outputs = createOutputs();

      // If nothing changed, the step is merged into the running Timestamp and only fCycle grows;
      // otherwise the running Timestamp is written and a new one starts from the deltas.
      if ((inputs != null) || (outputs != null) || (!fDontCareObjects.isEmpty())) {
        finishTimestamp(inputs, outputs);
      }

    }
    ++fCycle;
  }

  /**
   * Flushes the pending Timestamp, completing it first with the given following step, or with
   * setAbsCycle when that step is null. Both export steps are cleared so the next processTestStep
   * starts a new group; callers ignore the returned step.
   */
  private ExportTestStep writeTimestamp(final TestStep next_ite_teststep)
  {
    ExportTestStep result = null;

    if (fTimestamp != null) {
      if (fTimestamp.isIncomplete()) {
        if (next_ite_teststep != null) {
          // The following step's data must be loaded before the factory builds an export step from
          // it.
          fTDBTestObject.setTestStep(next_ite_teststep);
          result = fFactory.createTestStep(fTDBTestObject, next_ite_teststep);
        }
        completeTimestamp(result);
      }

      // Timestamps are written at depth 2, inside the test case element.
      write(fTimestamp.toXML().toString(2));

      if (ImpExProvider.ExportMode.Report != fImpExProvider.getExportMode())
        fEachValuesMap = fTimestamp.getEachValues();
      else
        fEachValuesMap = fTimestamp.getEachValues();

      // Clearing it makes the next processTestStep call createTimestamp instead of completing an
      // old Timestamp.
      fTimestamp = null;
    }
    fLastExportTestStep = null;
    fCurrentExportTestStep = null;

    return result;
  }

  /**
   * Builds a new Timestamp from fLastExportTestStep. With inputs null, every input of that step is
   * added; otherwise the given delta element is used. Outputs of that step are always added,
   * filtered by export mode.
   */
  private void createTimestamp(final TestStep ite_teststep, final XMLElement inputs, final XMLElement outputs)
  {
    fTimestamp = new Timestamp(fImpExProvider.getExportMode(),
                               ite_teststep,
                               fEachValuesMap,
                               fEachExpectedMap,
                               fCycle);

    if (inputs == null) {
      for (TDBInterfaceObject i :fLastExportTestStep.getInputs()) {
        TDBValue tdb_value = i.getValue();

        if (tdb_value == null)
          continue;

        String input_value = tdb_value.getValue(DataType.Input);

        if (input_value == null)
          continue;

        if (i.getInterfaceObject().isAdvancedStubVariable()) {
          // Flag bit 4 selects advanced stub variables whose per-call values are exported as
          // several Signal elements; without it such a variable produces no input.
          if ((tdb_value.getFlags() & 4) == 4) {
            for (XMLElement j : createInputs(i))
              fTimestamp.addInput(j);
          }
        }
        else if (!input_value.equals("*none*")) { // CHECKS: could use StringUtil#equals()
          fTimestamp.addInput(createInput(i));
        }
      }
    }
    else
      fTimestamp.setInputs(inputs);

    for (TDBInterfaceObject i : fLastExportTestStep.getOutputs()) {
      TDBValue tdb_value = i.getValue();

      if (tdb_value == null)
        continue;

      XMLElement output = createOutput(i);

      // Expected mode keeps all outputs; Actual mode turns Equal and Ignore outputs into Equal
      // checks against the actual value; Report mode keeps Ignore outputs only when they carry a
      // Measured element.
      switch (fImpExProvider.getExportMode()) {
        case Expected:
          fTimestamp.addOutput(i, tdb_value, output);
          break;

        case Actual:
          switch (tdb_value.getEvaluationMode()) {
            case Equal:
            case Ignore:
              // This rewrites the stored value itself, so later lookups of this object also see
              // actual-as-expected in Equal mode.
              tdb_value.setExpectedValue(tdb_value.getValue(DataType.Actual));
              tdb_value.setEvaluationMode(TDBEvaluationMode.Equal);

              output = createOutput(i);
              break;

            default:
              break;
          }
          fTimestamp.addOutput(i, tdb_value, output);
          break;

        case Report:
          if (fDontCareObjects != null && fDontCareObjects.contains(i)){
            if (output.hasChild("Measured"))
              fTimestamp.addOutput(i, tdb_value, output);
          } else if (TDBEvaluationMode.Ignore == tdb_value.getEvaluationMode()) {
            if (output.hasChild("Measured"))
              fTimestamp.addOutput(i, tdb_value, output);
          }
          else
            fTimestamp.addOutput(i, tdb_value, output);
          break;
      }
    }
  }

  /**
   * Adds the outputs of the step that follows a Timestamp. When completeOutput rejects an Ignore
   * output, its last measured value is forgotten, so getMeasured compares against null and writes
   * a Measured element for it next time.
   */
  private void completeTimestamp(final ExportTestStep teststep)
  {
    if (teststep != null) {
      Map<TDBInterfaceObject, TDBValue> current_values = teststep.getValues();

      for (TDBInterfaceObject i : teststep.getOutputs()) {
        // Output objects of different steps are distinct instances, so a lookup by identity can
        // miss and the qualified name serves as fallback.
        TDBValue value = lookupTDBValue(current_values, i);

        if (value == null)
          continue;

        if ((ImpExProvider.ExportMode.Actual == fImpExProvider.getExportMode())
        && ((TDBEvaluationMode.Ignore == value.getEvaluationMode()) || (TDBEvaluationMode.Equal == value.getEvaluationMode()))) {

          value.setExpectedValue(value.getValue(DataType.Actual));
          value.setEvaluationMode(TDBEvaluationMode.Equal);
        }
        /* !!!CHECKS: bestätigen, dass schon beim nächsten Mal der Wert nicht mehr in der Liste sein darf */
        if (!fTimestamp.completeOutput(i, value)) {
          if (TDBEvaluationMode.Ignore == value.getEvaluationMode()) {
            if (fLastMeasuredValue != null)
              fLastMeasuredValue.remove(i);
          }
        }
      }
    }
    else
      fTimestamp.setAbsCycle();

    fTimestamp.setComplete();
    // Saved here so the next Timestamp created in this test case receives these expected values.
    fEachExpectedMap = fTimestamp.getExpectedValues();
  }

  /**
   * Returns the map entry for the object itself or, failing that, for the first key with the same
   * qualified name; null when neither exists. The fallback is a linear scan over all keys.
   */
  private TDBValue lookupTDBValue(final Map<TDBInterfaceObject, TDBValue> map, final TDBInterfaceObject object)
  {
    TDBValue result = map.get(object);

    if (result == null) {
      String name = object.getQualifiedName();

      for (TDBInterfaceObject i : map.keySet()) {
        if (i.getQualifiedName().equals(name))
          return map.get(i);
      }
    }
    return result;
  }

  /**
   * Closes the running Timestamp with the global step number, writes it, and starts the next one
   * from the current step with the changed inputs. The each-values must be taken before
   * createTimestamp, which reads fEachValuesMap.
   */
  private void finishTimestamp(final XMLElement inputs, final XMLElement outputs)
  {
    fTimestamp.finish(fCurrentTestStepNumber);
    write(fTimestamp.toXML().toString(2));

    fLastExportTestStep = fCurrentExportTestStep;
    fCurrentExportTestStep = null;
    fEachValuesMap = fTimestamp.getEachValues();
    createTimestamp(null, inputs, outputs);
  }

  /**
   * Pairs the inputs of the base and the current step by position and compares only pairs with
   * equal qualified names; mismatched pairs are skipped, not realigned. Returns an Input element
   * with the changed inputs, or null when none changed, e.g. base "3" and current "4" yield one
   * child.
   */
  private XMLElement createInputs()
  {
    XMLElement result = null;
    Iterator<TDBInterfaceObject> last_inputs = fLastExportTestStep.getInputs().iterator();
    Iterator<TDBInterfaceObject> current_inputs = fCurrentExportTestStep.getInputs().iterator();
    Map<TDBInterfaceObject, TDBValue> last_values = fLastExportTestStep.getValues();
    Map<TDBInterfaceObject, TDBValue> current_values = fCurrentExportTestStep.getValues();

    while (last_inputs.hasNext() && current_inputs.hasNext()) {
      TDBInterfaceObject last_object = last_inputs.next();
      TDBInterfaceObject current_object = current_inputs.next();

      if (last_object.getQualifiedName().equals(current_object.getQualifiedName())) {
        TDBValue last_value = last_values.get(last_object), current_value = current_values.get(current_object);

        if ((last_value == null) || (current_value == null))
          continue;

        String last_input = last_value.getValue(DataType.Input);
        String current_input = current_value.getValue(DataType.Input);

        if ((last_input == null) || (current_input == null))
          continue;

        // Vector stub inputs with flag bit 4 are included in full in every delta, whether their
        // value changed or not.
        if (current_object.getInterfaceObject().isAdvancedStubVariable()) {
          if ((current_value.getFlags() & 4) == 4) {
            for (XMLElement j : createInputs(current_object)) {
              if (result == null)
                result = new XMLElement("Input");

              result.appendChild(j);
            }
          }
        }
        else if (!current_input.equals("*none*")) { // CHECKS: could use StringUtil#equals()
          if (!(last_input.equals(current_input))) {
            if (result == null)
              result = new XMLElement("Input");

            result.appendChild(createInput(current_object));
          }
        }
      }
    }
    return result;
  }

  /**
   * Expands a comma-separated per-call value into one Signal per call with callcount i+1. A "*"
   * entry is skipped unless it is the last one, which keeps "*" unconverted; e.g. "1,*,3" gives
   * callcounts 1 and 3, and "1,*" gives callcount 1 and callcount 2 with value "*". "*none*"
   * yields an empty list.
   */
  private List<XMLElement> createInputs(final TDBInterfaceObject tdb_object)
  {
    List<XMLElement> result = new ArrayList<XMLElement>();
    TDBValue tdb_value = tdb_object.getValue();
    ASAPInfo asap_info = tdb_object.getInterfaceObject().getASAPInfo();
    IFType type_code = tdb_object.getInterfaceObject().getType();
    // The "()" suffix is removed, e.g. "f()" becomes "f".
    String name = tdb_object.getName().replace("()", "");
    String typename = getTypeName(tdb_object);
    String value = tdb_value.getValue(DataType.Input);

    if ("*none*".equals(value))
      return result;

    String values[];

    if (-1 == value.indexOf(','))
      values = new String[] { value };
    else
      values = value.split(",");

    for (int i=0; i < values.length; i++) {
      value = values[i];

      if ("*".equals(value)){
        if (i != values.length - 1)
          continue;
      } else
        value = getValue(DataType.Input, asap_info, name, type_code, values[i]);

      XMLElement element = new XMLElement("Signal");
      XMLElement operation = new XMLElement("Operation");
      XMLElement operand = new XMLElement("Operand");

      element.addAttribute("name", name);
      element.addAttribute("type", typename);
      element.addAttribute("callcount", Integer.toString(i+1));
      operation.addAttribute("type", "ASSIGN");
      operand.addAttribute("type", "VALUE");
      operand.addAttribute("value", value);

      element.appendChild(operation);
      operation.appendChild(operand);

      result.add(element);
    }

    return result;
  }

  /**
   * Builds one ASSIGN element for a scalar input; the tag comes from getTagname, so it is Signal,
   * Calprm or Mode.
   */
  private XMLElement createInput(final TDBInterfaceObject tdb_object)
  {
    XMLElement operation    = new XMLElement("Operation");
    XMLElement operand      = new XMLElement("Operand");
    String             name         = tdb_object.getQualifiedName();
    ASAPInfo           asap_info    = tdb_object.getInterfaceObject().getASAPInfo();
    IFType             type_code    = tdb_object.getInterfaceObject().getType();
    XMLElement          result;
    String value       = tdb_object.getValue().getValue(DataType.Input);

    result = new XMLElement(getTagname(tdb_object));

    // Without ASAP info an enum's numeric value is replaced by its enumerator name before any
    // further conversion.
    if ((asap_info == null) && (tdb_object instanceof TDBEnum)) {
      value = convertEnumValues((TDBEnum)tdb_object, value);
    }

    if (result.getName().equals("Mode")) {
      result.addAttribute("name", "defaultPin");
      result.addAttribute("group", fModeDeclarationGroupName);
      result.addAttribute("port", "defaultPort");
      operation.addAttribute("type", "ASSIGN");
      operand.addAttribute("type", "VALUE");
      String mode = "n.a.";
      // A numeric value indexes fModeDeclarationModes; 0, negative or out-of-range indices keep
      // the first mode and non-numeric text is used as the mode itself. E.g. with modes [OFF, ON],
      // "1" gives "ON" and "5" gives "OFF"; with no modes the value is "n.a.".
      if (fModeDeclarationModes != null && fModeDeclarationModes.size() > 0) {
        mode = fModeDeclarationModes.get(0);
        int index = 0; // default is the first mode
        try {
          index = Integer.parseInt(value);
          if (index > 0 && index < fModeDeclarationModes.size())
            mode = fModeDeclarationModes.get(index);
        } catch (NumberFormatException nfe) {
          mode = value;
        }
      }

      operand.addAttribute("value", mode);
    }
    else {
      result.addAttribute("name", name);
      result.addAttribute("type", getTypeName(tdb_object));
      operation.addAttribute("type", "ASSIGN");
      operand.addAttribute("type", "VALUE");
      operand.addAttribute("value", getValue(DataType.Input, asap_info, name, type_code, value));
    }

    result.appendChild(operation);
    operation.appendChild(operand);

    return result;
  }

  /**
   * Pairs base and current outputs by position like createInputs and returns an Output element of
   * changed outputs or null. It also rebuilds fDontCareObjects and fLastVectorValues, and in
   * Report mode createOutput records measured values as a side effect.
   */
  private XMLElement createOutputs()
  {
    XMLElement result = null;
    Iterator<TDBInterfaceObject> last_outputs = fLastExportTestStep.getOutputs().iterator();
    Iterator<TDBInterfaceObject> current_outputs = fCurrentExportTestStep.getOutputs().iterator();
    Map<TDBInterfaceObject, TDBValue> last_values = fLastExportTestStep.getValues();
    Map<TDBInterfaceObject, TDBValue> current_values = fCurrentExportTestStep.getValues();

    fDontCareObjects = new HashSet<TDBInterfaceObject>();
    fLastVectorValues = new HashMap<TDBInterfaceObject, TDBValue>();
    while (last_outputs.hasNext() && current_outputs.hasNext()) {
      TDBInterfaceObject last_object = last_outputs.next();
      TDBInterfaceObject current_object = current_outputs.next();
      String last_name = last_object.getQualifiedName();
      String current_name = current_object.getQualifiedName();

      if (last_name.equals(current_name)) {
        TDBValue last_value = last_values.get(last_object), current_value = current_values.get(current_object);

        // CHECKS: unclear when this can happen!
        if ((last_value == null) || (current_value == null))
          continue;

        if (ImpExProvider.ExportMode.Actual == fImpExProvider.getExportMode()) {
          switch (current_value.getEvaluationMode()) {
            case Equal:
            case Ignore:
              // In Actual mode the current value is rewritten before the comparison, so
              // expected-text differences reflect actual values.
              current_value.setExpectedValue(current_value.getValue(DataType.Actual));
              current_value.setEvaluationMode(TDBEvaluationMode.Equal);
              break;

            default:
              break;
          }
        }

        String last_output = last_value.getValue(DataType.Expected);
        String current_output = current_value.getValue(DataType.Expected);

        // CHECKS: unclear when this can happen!
        if ((last_output == null) || (current_output == null))
          continue;

        XMLElement output = null; // null to not append

        // A change of evaluation mode alone forces the output, even when the expected text stays
        // the same.
        if (last_value.getEvaluationMode() != current_value.getEvaluationMode())
          output = createOutput(current_object);
        else {
          if (last_output != current_output) {
            // Vector stubs are not output here; their base value is remembered so that
            // createExpectedOutputs can drop calls whose value did not change.
            if (current_object.getInterfaceObject().isAdvancedStubVariable()) {
              if ((current_value.getFlags() & 4) == 4)
                fLastVectorValues.put(current_object, last_value);
            }
            else
              output = createOutput(current_object);
          }
        }

        if (ImpExProvider.ExportMode.Report == fImpExProvider.getExportMode()) {
          String last_actual = last_value.getValue(DataType.Actual);
          String current_actual = current_value.getValue(DataType.Actual);

          // CHECKS: unclear when this can happen!
          if ((last_actual != null) && (current_actual != null)) {
            // In Report mode a changed actual value forces the output even when the expected value
            // is unchanged.
            if (!last_actual.equals(current_actual)) //Actual value changed -> force output
              output = createOutput(current_object);
          }

          // Ignore outputs that produced an output are remembered as don't-care; without a
          // Measured element they carry nothing worth writing and are dropped.
          if ((output != null) && (TDBEvaluationMode.Ignore == current_value.getEvaluationMode())) {
            fDontCareObjects.add(current_object);
            if (!output.hasChild("Measured"))
              output = null;
          }
        }

        if (output != null) {
          if (result == null)
            result = new XMLElement("Output");

          result.appendChild(output);
        }
      }
    }
    return result;
  }

  /**
   * Expected and Actual modes both render expected values; Report mode renders expected values
   * with measured results, and any other mode yields nothing.
   */
  private List<XMLElement> createOutputs(final TDBInterfaceObject tdb_object)
  {
    if (ImpExProvider.ExportMode.Expected == fImpExProvider.getExportMode())
      return createExpectedOutputs(tdb_object);
    else if (ImpExProvider.ExportMode.Actual == fImpExProvider.getExportMode())
      return createExpectedOutputs(tdb_object);
    else if (ImpExProvider.ExportMode.Report == fImpExProvider.getExportMode())
      return createResultOutputs(tdb_object);

    return Collections.emptyList();
  }

  /**
   * The arguments are not used; every vector signal gets position "1".
   */
  private String getPosition(final String function, final String parameter)
  {
    // TODO: find out how we can get these values
    return "1";
  }

  /**
   * Needs a qualified name of the form function(parameter): e.g. "f(x)" gives port "f" and signal
   * name "x". Each call gets an EQUAL check evaluated every cycle, and calls equal to the same
   * call index in fLastVectorValues are skipped.
   */
  private List<XMLElement> createExpectedOutputs(final TDBInterfaceObject tdb_object)
  {
    List<XMLElement> result = new ArrayList<XMLElement>();
    TDBValue tdb_value = tdb_object.getValue();
    ASAPInfo asap_info = tdb_object.getInterfaceObject().getASAPInfo();
    IFType type_code = tdb_object.getInterfaceObject().getType();
    String name = tdb_object.getQualifiedName();
    String parts[] = name.split("\\(");
    String function = parts[0];
    String parameter = parts[1].split("\\)")[0];
    String position = getPosition(function, parameter);
    String typename = getTypeName(tdb_object);
    String value = tdb_value.getValue(DataType.Expected);
    String last_value = null;

    if ("*none*".equals(value))
      return result;

    String values[]      = null;
    String last_values[] = null;

    if (-1 == value.indexOf(','))
      values = new String[] { value };
    else
      values = value.split(",");

    if (fLastVectorValues != null) {
      TDBValue last_tdb_value = fLastVectorValues.get(tdb_object);

      if (last_tdb_value != null) {
        last_value = last_tdb_value.getValue(DataType.Expected);

        if (!"*none*".equals(value)) {
          if (-1 == value.indexOf(','))
            last_values = new String[] { last_value };
          else
            last_values = last_value.split(",");
        }
      }
    }

    for (int i=0; i < values.length; i++) {
      value = values[i];

      // As with inputs, a "*" entry is written only in last position and then unconverted.
      if ("*".equals(value)) {
        if (i != values.length - 1)
          continue;
      }
      else {
        if ((last_values != null) && (i < last_values.length)) {
          last_value = last_values[i];

          if (value.equals(last_value))
            continue;
        }

        value = getValue(DataType.Input, asap_info, parameter, type_code, values[i]);
      }

      XMLElement element = new XMLElement("Signal");
      XMLElement operation = new XMLElement("Operation");
      XMLElement operand = new XMLElement("Operand");

      element.addAttribute("name", parameter);
      element.addAttribute("type", typename);
      element.addAttribute("port", function);
      element.addAttribute("pos", position);
      element.addAttribute("callcount", Integer.toString(i+1));
      operation.addAttribute("type", "EQUAL");
      operation.addAttribute("evaluate", "eachCycle");
      operand.addAttribute("type", "VALUE");
      operand.addAttribute("value", value);

      element.appendChild(operation);
      operation.appendChild(operand);

      ImpExProvider.ExportMode mode = ImpExProvider.ExportMode.Report;

      fImpExProvider.getExportMode();
      result.add(element);
    }
    return result;
  }

  /**
   * Pairs actual and expected per-call values up to the longer list and marks failures. E.g.
   * actual "1,2" against expected "1,3,4" gives call 1 passing, call 2 failing and call 3 with
   * Measured "*none*" failing; an expected "*" entry is skipped entirely.
   */
  private List<XMLElement> createResultOutputs(final TDBInterfaceObject tdb_object)
  {
    List<XMLElement> result = new ArrayList<XMLElement>();
    TDBValue tdb_value = tdb_object.getValue();
    ASAPInfo asap_info = tdb_object.getInterfaceObject().getASAPInfo();
    IFType type_code = tdb_object.getInterfaceObject().getType();
    String name = tdb_object.getQualifiedName();
    String parts[] = name.split("\\(");
    String function = parts[0];
    String parameter = parts[1].split("\\)")[0];
    String position = getPosition(function, parameter);
    String typename = getTypeName(tdb_object);
    String value = tdb_value.getValue(DataType.Actual);
    String expected_value = tdb_value.getValue(DataType.Expected);
    String values[] = null;
    String expected_values[] = null;
    String measured_value = null;

    if (-1 == value.indexOf(','))
      values = new String[] { value };
    else
      values = value.split(",");

    if (-1 == expected_value.indexOf(','))
      expected_values = new String[] { expected_value };
    else
      expected_values = expected_value.split(",");

    for (int i=0; i < Math.max(values.length, expected_values.length); i++) {
      boolean  failure;

      value = i < (values.length) ? values[i] : null;
      expected_value = i < (expected_values.length) ? expected_values[i] : null;

      if (value != null)
        value = getValue(DataType.Input, asap_info, parameter, type_code, value);
      if (expected_value != null)
        expected_value = getValue(DataType.Input, asap_info, parameter, type_code, expected_value);

      // A missing actual value for a call counts as a failure with measured value "*none*".
      if (value == null) {
        measured_value = "*none*";
        failure = true;
      }
      else if (expected_value == null) {
        measured_value = value;
        expected_value = "*none*";
        failure = true;
      }
      else if ("*".equals(expected_value))
        continue;
      else {
        measured_value = value;
        // Failure is decided by text comparison after both values went through the same getValue
        // conversion.
        failure = !expected_value.equals(value);
      }

      XMLElement   element   = new XMLElement("Signal");
      XMLElement   operation = new XMLElement("Operation");
      XMLElement   operand   = new XMLElement("Operand");
      XMLElement   measured  = new XMLElement("Measured");

      element.addAttribute("name", parameter);
      element.addAttribute("type", typename);
      element.addAttribute("port", function);
      element.addAttribute("pos", position);
      element.addAttribute("callcount", Integer.toString(i+1));
      operation.addAttribute("type", "EQUAL");
      operation.addAttribute("evaluate", "eachCycle");
      operand.addAttribute("type", "VALUE");
      operand.addAttribute("value", expected_value);
      measured.addAttribute("value", measured_value);

      if (failure)
        measured.addAttribute("failure", "yes");

      element.appendChild(operation);
      operation.appendChild(operand);
      operation.appendChild(measured);

      result.add(element);
    }
    return result;
  }

  /**
   * Advanced stub variables become a Vector element with one Signal per call; everything else is a
   * single Signal.
   */
  private XMLElement createOutput(final TDBInterfaceObject tdb_object)
  {
    if (tdb_object.getInterfaceObject().isAdvancedStubVariable())
      return createVectorOutput(tdb_object);
    return createSingleOutput(tdb_object);
  }

  private XMLElement createSingleOutput(final TDBInterfaceObject tdb_object)
  {
    XMLElement result    = new XMLElement("Signal");
    XMLElement operation = createOutputOperation(tdb_object);

    result.addAttribute("name", tdb_object.getQualifiedName());
    result.addAttribute("type", getTypeName(tdb_object));

    // Only Report mode adds measured data; a null from getMeasured means the unchanged Ignore
    // value is left out.
    if (ImpExProvider.ExportMode.Report == fImpExProvider.getExportMode()) {
      XMLElement measured  = getMeasured(tdb_object);

      if (measured != null)
        operation.appendChild(measured);
    }

    result.appendChild(operation);

    return result;
  }

  private XMLElement createVectorOutput(final TDBInterfaceObject tdb_object)
  {
    XMLElement result = new XMLElement("Vector");

    for (XMLElement i : createOutputs(tdb_object)) {
      result.appendChild(i);
    }
    return result;
  }

  /**
   * Parses the expected text by mode: Range "a:b" gives LEFTBOUNDARY and RIGHTBOUNDARY operands,
   * and Diff "v ± d" gives TOLERANCEVAL and TOLERANCEDEV. Ignore gives DONTCARE without operands,
   * and the other modes give one VALUE operand.
   */
  private XMLElement createOutputOperation(final TDBInterfaceObject tdb_object)
  {
    XMLElement     result   = new XMLElement("Operation");
    XMLElement     operand_1 = null, operand_2 = null;
    TDBValue       tdb_value = tdb_object.getValue();
    DataType       data_type = tdb_object.getDataType();
    String         name      = tdb_object.getQualifiedName();
    ASAPInfo       asap_info = tdb_object.getInterfaceObject().getASAPInfo();
    IFType         type_code = tdb_object.getInterfaceObject().getType();
    TDBEvaluationMode
                   mode     = tdb_value.getEvaluationMode();
    String         type     = getOperationType(tdb_value);
    String         values[] = new String[2];
    String         value    = tdb_value.getValue(DataType.Expected);

         if (TDBEvaluationMode.Range == mode) values      = value.split(":");
    else if (TDBEvaluationMode.Diff  == mode) {
      // Splits at the plus-minus character and trims, e.g. "10 ± 5%" gives "10" and "5%".
      values      = value.split("\u00B1"); // Plus Minus Sign
      values[0]   = values[0].trim();
      values[1]   = values[1].trim();
    }
    else
      values[0] = value;

    if ((ImpExProvider.ExportMode.Actual == fImpExProvider.getExportMode())
    &&  (TDBEvaluationMode.Equal == mode)) {
      // In Actual mode an Equal check compares against the actual value instead of the stored
      // expected one.
      values[0] = tdb_value.getValue(DataType.Actual);
    }

    if ((asap_info == null)
    &&  (tdb_object instanceof TDBEnum)
    &&  (values != null) ) {

      for (int i=0; i < values.length; i++) {
        if (values[i] != null)
          values[i] = convertEnumValues((TDBEnum)tdb_object, values[i]);
      }
    }

    if (TDBEvaluationMode.Range == mode) {
      type = "RANGE";
      operand_1 = new XMLElement("Operand");
      operand_1.addAttribute("type", "LEFTBOUNDARY");
      operand_1.addAttribute("value", getValue(data_type, asap_info, name, type_code, values[0]));
      operand_2 = new XMLElement("Operand");
      operand_2.addAttribute("type", "RIGHTBOUNDARY");
      operand_2.addAttribute("value", getValue(data_type, asap_info, name, type_code, values[1]));
    }
    else if (TDBEvaluationMode.Diff  == mode) {
      int index = values[1].indexOf('%');
      // A percent sign in the deviation makes the tolerance relative; the sign is cut off before
      // conversion, so "5%" is written as "5".
      type =  -1 != index ? "RELTOLERANCE" : "ABSTOLERANCE";
      operand_1 = new XMLElement("Operand");
      operand_1.addAttribute("type", "TOLERANCEVAL");
      operand_1.addAttribute("value", getValue(data_type, asap_info, name, type_code, values[0]));
      operand_2 = new XMLElement("Operand");
      operand_2.addAttribute("type", "TOLERANCEDEV");

      if (-1 == index)
        operand_2.addAttribute("value", getValue(data_type, asap_info, name, type_code, values[1]));
      else
        operand_2.addAttribute("value", getValue(data_type, asap_info, name, type_code, values[1].substring(0, index)));
    }
    else if (TDBEvaluationMode.Ignore == mode) {
        type = getOperationType(tdb_value);
    }
    else {
      type = getOperationType(tdb_value);
      operand_1 = new XMLElement("Operand");
      operand_1.addAttribute("type", "VALUE");
      operand_1.addAttribute("value", getValue(data_type, asap_info, name, type_code, values[0]));
    }

    result.addAttribute("type", type);
    if (operand_1 != null) result.appendChild(operand_1);
    if (operand_2 != null) result.appendChild(operand_2);

    return result;
  }

  /**
   * Converts a value for output. Null becomes "0"; with ASAP info a verbal-table name is tried
   * first. Otherwise enums pass unchanged, booleans become true or false, and physical values are
   * converted to internal ones only when fConvertValues is set and ASAP info exists.
   */
  private String getValue(final DataType data_type,
                          final ASAPInfo asap_info,
                          final String name,
                          final IFType type_code,
                          final String value)
  {
    String result = null;

    if (value == null)
      return "0";

    if (asap_info != null)
      result = lookupTabverbTable(data_type, asap_info, value);

    if (result == null) {
      if (IFType.ENUM == type_code)
        result = value;
      else if (IFType.BOOLEAN == type_code)
        result = convertBooleanValue(value);
      else if (fConvertValues && (asap_info != null)) {
        result = fImpExProvider.getConverter().PhysToInt(name, type_code, value);
      }
      else
        result = value;
    }
    return result;
  }

  /**
   * Only the exact text "0" maps to "false"; every other text, including "false", maps to "true".
   */
  private String convertBooleanValue(final String value)
  {
    if ("0".equals(value))
      return "false";
    return "true";
  }

  /**
   * Replaces a numeric enum value by the name of the enumerator with that value; non-numeric text,
   * empty text or an unknown number is returned unchanged.
   */
  private String convertEnumValues(final TDBEnum tdb_object, final String value)
  {
    if ((value != null) && (value.length() > 0)) {
      int        _value = 0;

      try {
        _value = Integer.parseInt(value);
      } catch (NumberFormatException t) {
        return value;
      }

      TDBEnumValue enum_value = tdb_object.getEnumValue(_value);

      if (enum_value != null)
        return enum_value.getName();
    }
    return value;
  }

  /**
   * Looks up a value in the ASAP verbal table. Empty text returns "" and text starting with '*' is
   * returned as is. Hex "0x1F" parses to 31 and binary "0b101" to 5; unparsable text or the
   * table's first undefined value is looked up as Integer.MIN_VALUE. Returns null when there is no
   * table or entry, so getValue falls through to the other conversions.
   */
  private String lookupTabverbTable(final DataType data_type,
                                    final ASAPInfo asap_info,
                                    final String value)
  {
    if ((value == null) || (value.length() == 0))
      return "";

    if (value.charAt(0) == '*')
      return value;

    String result = null;

    if (asap_info != null) {
      TabVerbTable tab_verb_table = asap_info.getTabVerbTable();

      if (tab_verb_table != null) {
        int int_value;

        try {
          if (value.startsWith("0b"))
            int_value = Integer.parseInt(value.substring(2), 2);
          else if (value.startsWith("0x"))
            int_value = Integer.parseInt(value.substring(2), 16);
          else
            int_value = Integer.parseInt(value);

          if (DataType.Input == data_type) {
            if (int_value == tab_verb_table.getFirstUndefinedValue())
              int_value = Integer.MIN_VALUE;
          }
          else
            if (int_value == tab_verb_table.getFirstUndefinedValue())
              int_value = Integer.MIN_VALUE;
        }
        catch (NumberFormatException nfe) {
          int_value = Integer.MIN_VALUE;
        }

        TabVerbTable.TableEntry tab_verb = tab_verb_table.getTabVerb(int_value);

        if (tab_verb != null)
          result = tab_verb.getName();
      }
    }
    return result;
  }

  /**
   * Expected mode exports every test case, while Actual and Report modes need the EXECUTED state.
   * A non-null id list from the provider then restricts export to the listed ids.
   */
  private boolean shouldExport(final TestItem<?> test_item)
  {
    if (!((ImpExProvider.ExportMode.Actual == fImpExProvider.getExportMode())
    ||  (ImpExProvider.ExportMode.Report == fImpExProvider.getExportMode()))
    ||  test_item.getTestDataState().contains(TestDataState.EXECUTED)) {

      if (fImpExProvider.getTestItemIds() != null)
        return fImpExProvider.getTestItemIds().contains(test_item.getId());

      return true;
    }
    return false;
  }

  /**
   * Builds the Measured element for an output in Report mode and records its converted value for
   * the next step's comparison. A failed result is always written; an Ignore output after the
   * first step is dropped when it equals the previous step's value or when there is no previous
   * map.
   */
  private XMLElement getMeasured(final TDBInterfaceObject tdb_object)
  {
    XMLElement     result    = null;
    TDBValue       tdb_value = tdb_object.getValue();
    ASAPInfo       asap_info = tdb_object.getInterfaceObject().getASAPInfo();
    String         name      = tdb_object.getQualifiedName();
    IFType         type_code = tdb_object.getInterfaceObject().getType();
    String         value     = tdb_value.getValue(DataType.Actual);
    String         converted = null;

    // Must run before getResult below, since it sets or computes the result.
    evaluate(tdb_object, asap_info, tdb_value);

    if ((asap_info == null)
    &&  (tdb_object instanceof TDBEnum)) {
      converted = convertEnumValues((TDBEnum)tdb_object, value);
    }

    if (converted == null)
      converted = getValue(DataType.Actual, asap_info, name, type_code, value);

    result = new XMLElement("Measured");
    result.addAttribute("value", converted);
    fCurrentMeasuredValue.put(tdb_object, converted);
    if (TDBValue.Result.Failed == tdb_value.getResult())
      result.addAttribute("failure", "yes");
    else {
      if (fLastMeasuredValue == null) {
        if (TDBEvaluationMode.Ignore == tdb_value.getEvaluationMode() && !fFirstStep)
          result = null;
      }
      else if (converted.equals(fLastMeasuredValue.get(tdb_object))) {
        if (TDBEvaluationMode.Ignore == tdb_value.getEvaluationMode() && !fFirstStep)
          result = null;
      }
    }

    return result;
  }

  /**
   * An actual integer at or above the verbal table's first undefined value counts as passed
   * without evaluation; non-numeric actual text parses as Integer.MIN_VALUE and so falls through
   * to the object's own evaluation.
   */
  private void evaluate(final TDBInterfaceObject tdb_object, final ASAPInfo  asap_info, final TDBValue tdb_value)
  {
    if (asap_info != null) {
      TabVerbTable tab_verb_table = asap_info.getTabVerbTable();
      if (tab_verb_table != null) {
        int int_value;
        String actual = tdb_value.getValue(DataType.Actual);

        try {
          int_value = Integer.parseInt(actual);
        } catch (NumberFormatException nfe) {
          int_value = Integer.MIN_VALUE;
        }

        if (int_value >= tab_verb_table.getFirstUndefinedValue()) {
          tdb_value.setResult(TDBValue.Result.Passed);
          return;
        }
      }
    }
    tdb_object.evaluate();
  }

  private String getTagname(final TDBInterfaceObject tdb_object)
  {
    // Only in component tests does an object named exactly "Mode" become a Mode element.
    if (fImpExProvider.isComponentTest()) {
      if (tdb_object.getQualifiedName().equals("Mode"))
        return "Mode";
    }

    IFObject if_object = tdb_object.getVariable().getInterfaceObject().getInterfaceObject();

    // For arrays the element type decides constness, so a constant array is written as Calprm.
    if (if_object instanceof IFArray)
      if_object = ((IFArray)if_object).getArrayType();

    if (if_object.isConst())
      return "Calprm";

    return "Signal";
  }

  /**
   * Range and Diff fall to the default "EQUAL" here; createOutputOperation overrides the type for
   * those modes.
   */
  private String getOperationType(final TDBValue tdb_value)
  {
    switch (tdb_value.getEvaluationMode()) {
      case Equal:          return "EQUAL";
      case NotEqual:       return "NOTEQUAL";
      case GreaterEqual:  return "GREATEREQUAL";
      case LessEqual:    return "LESSEQUAL";
      case Greater:        return "GREATER";
      case Less:          return "LESS";
      case Ignore:        return "DONTCARE";
      default:
        break;
    }
    return "EQUAL"; // CHECKS is this correct?
  }

  /**
   * Array elements report the type name of their array type; anything that is not a scalar, enum
   * or array element is "complex".
   */
  private String getTypeName(final TDBInterfaceObject tdb_object)
  {
    if (tdb_object instanceof TDBScalar)
      return ((TDBScalar)tdb_object).getTypeName();
    else if (tdb_object instanceof TDBEnum)
      return ((TDBEnum)tdb_object).getTypeName();
    else if (tdb_object instanceof TDBArrayElement)
      return getTypeName(((TDBArrayElement)tdb_object).getArrayType());
    return "complex";
  }

  /**
   * Write errors are printed and otherwise ignored, so the export continues after a failed write.
   */
  private void write(final String s)
  {
    if (fWriter != null) {
      try {
        // Encodes as UTF-8 to match the encoding declared in the header.
        byte data[] = s.getBytes(StandardCharsets.UTF_8);

        fWriter.write(data, 0, data.length);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the attribute, or "" only when both the attribute and the default are null; a non-null
   * default is not substituted. E.g. a missing "sutversion" with default "n.a." returns null,
   * which is why getTestexecution adds its own "n.a." fallbacks.
   */
  private String getValue(final Attributes attributes, final String attribute, final String default_value)
  {
    String result = attributes.getValue(attribute);

    if ((result == null) && (default_value == null))
      result = "";
    return result;
  }

  // SAX parser that does not resolve external entities or load external DTDs
  private static SAXParser newSAXParser() throws ParserConfigurationException, SAXException
  {
    // A fresh factory per call; every reader in this class parses through this method.
    SAXParserFactory factory = SAXParserFactory.newInstance();

    disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
    disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
    disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
    return factory.newSAXParser();
  }

  /**
   * Unsupported features are skipped so parsing can still go ahead with that parser.
   */
  private static void disableFeature(final SAXParserFactory factory, final String feature)
  {
    try {
      factory.setFeature(feature, false);
    } catch (ParserConfigurationException | SAXException e) {
      // feature not supported by this parser
    }
  }

  /**
   * SAX handler that turns the template into an XMLElement tree, keeps the stylesheet instruction
   * and fills the outer mode, version and conversion fields. It runs inside the outer constructor,
   * after field initializers, so fModeDeclarationModes already exists.
   */
  private class TemplateReader extends DefaultHandler
  {
    XMLElement        fTemplate;
    Stack<XMLElement> fElementStack;
    String            fStylesheetData = null;

    TemplateReader(final String filename)
    {
      InputStream     is = null;

      try {
        is = new FileInputStream(filename);
      } catch (Throwable t) {
        fImpExProvider.abort(t, new StringBuilder("Failed to open template file `").append(filename.toString()).append("`; ").append(t.getMessage()).toString());
      }
      try {
        newSAXParser().parse(is, this);
      } catch (Throwable t) {
        fImpExProvider.abort(t, new StringBuilder("Failed to parse template file `").append(filename.toString()).append("`; ").append(t.getMessage()).toString());
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException ios) {
            fImpExProvider.stackTrace(ios);
          }
        }
      }
    }

    /**
     * The pseudo-attribute text is stored as a whole, e.g. type="text/xsl" href="a.xsl", and
     * written back unchanged.
     */
    public void processingInstruction(String target, String data) throws SAXException
    {
      if ("xml-stylesheet".equals(target))
        fStylesheetData = data;
    }

    public void startElement(final String uri, final String localName, final String qname, final Attributes attributes) throws SAXException
    {
      // The first start tag is the document root; each later element is appended to the element on
      // top of the stack, which endElement pops.
      if (fElementStack == null) {
        fElementStack = new Stack<XMLElement>();
        fElementStack.push(fTemplate = new XMLElement(qname, attributes));
      }
      else {
        XMLElement  top_element = fElementStack.peek();
        XMLElement  new_element = new XMLElement(qname, attributes);

        top_element.appendChild(new_element);
        fElementStack.push(new_element);

        if ("ModeDeclarationGroup" .equals(qname)) {
          // Mode groups are read only in component tests; each group starts a fresh list but adds
          // to the shared list of distinct modes.
          if (fImpExProvider.isComponentTest()) {
            fModeDeclarationGroup = new ArrayList<String>();
            fModeDeclarationGroupName
              = getValue(attributes, "name", "Statemachine");
          }
        } else if ("Mode" .equals(qname)) {
          if (fImpExProvider.isComponentTest()
          && (top_element.getName().equals("ModeDeclarationGroup"))) {
            String value = getValue(attributes, "value", "");

            if (!value.isEmpty()) {
              fModeDeclarationGroup.add(value);
              if (!fModeDeclarationModes.contains(value))
            	  fModeDeclarationModes.add(value);
            }
          }

        } else if ("Testexecution" .equals(qname)) {
          fSUTVersion = getValue(attributes, "sutversion", "n.a.");
          fTestplatform = getValue(attributes, "testplatform", "n.a.");
        } else if ("ASAPinfo" .equals(qname)) {
          String storage = attributes.getValue("storage");

          // A missing storage attribute aborts the export; any value other than "integer" leaves
          // fConvertValues as set by the provider.
          if (storage == null)
            fImpExProvider.abort("No storage attribute given for `ASAPinfo` element");
          else if ("integer" .equals(storage))
            fConvertValues = true;
        }
      }
    }

    public void endElement(String uri, String localName, String qname)
    {
      fElementStack.pop();
    }
  }

  /**
   * Reads tester, date and time from the "info" element of a result file and builds the
   * Testexecution block for each executed test case.
   */
  private class ResultFileReader extends DefaultHandler
  {
    private static final String XML_Tag_info  = "info";
    private static final String XML_Attr_user = "user";
    private String fTester = "n.a.";
    private String fDate   = "n.a.";
    private String fTime   = "n.a.";

    ResultFileReader(final TestObject testobject)
    {
      // Defaults are set before parsing, so values taken from the template's Testexecution element
      // take precedence.
      if (fSUTVersion == null)
        fSUTVersion = "n.a.";
      if (fTestplatform == null)
        fTestplatform = "n.a.";

      InputStream is = null;
      // The result file is ts_<test object name>.xml in the parent of the database folder, joined
      // with a backslash. If it does not exist, the reader stays usable with "n.a." values.
      String    filename = new StringBuilder(String.valueOf(testobject.getDatabaseFolder().getParent())).append("\\ts_").append(testobject.getName()).append(".xml").toString();
      File      file = new File(filename);

      if (!file.exists())
        return;
      try {
        is =  new FileInputStream(file);
      } catch (Throwable t) {
        fImpExProvider.abort(t, new StringBuilder("Failed to open result file `").append(filename.toString()).append("`; ").append(t.getMessage()).toString());
      }
      try {
        newSAXParser().parse(is, this);
      } catch (Throwable t) {
        fImpExProvider.abort(t, new StringBuilder("Failed to parse result file `").append(filename.toString()).append("`; ").append(t.getMessage()).toString());
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException ios) {
            fImpExProvider.stackTrace(ios);
          }
        }
      }
    }

    public void startElement(final String uri, final String localName, final String qname, final Attributes attributes) throws SAXException
    {
           if (XML_Tag_info.equals(qname)) {
             fDate   = getValue(attributes, "date", "n.a.");
             fTime   = getValue(attributes, "time", "n.a.");
             fTester = getValue(attributes, XML_Attr_user, "n.a.");
           } else if ("Testexecution" .equals(qname)) {
             if (fSUTVersion == null)
               fSUTVersion = getValue(attributes, "sutversion", "n.a.");
             else if (fTestplatform == null)
            	 fTestplatform = getValue(attributes, "testplatform", "n.a.");
           }
    }

    /**
     * Returns null for test cases without the EXECUTED state, which exportData uses to skip them;
     * executed test cases get OK, or NOK when they are also FAILED.
     */
    XMLElement getTestexecution(final TestCase testcase)
    {
      XMLElement  result = null;
      boolean     executed = testcase.getTestDataState().contains(TestDataState.EXECUTED),
                      nok = testcase.getTestDataState().contains(TestDataState.FAILED);

      if (executed) {
        result = new XMLElement("Testexecution");
        result.addAttribute("date", (fDate == null) ? "n.a." : fDate);
        result.addAttribute("time", (fTime == null) ? "n.a." : fTime);
        result.addAttribute("tool", "Tessy");
        result.addAttribute("tester", (fTester == null) ? "n.a." : fTester);
        result.addAttribute("sutversion", ((fSUTVersion == null) ? "n.a." : fSUTVersion));
        result.addAttribute("testplatform", ((fTestplatform == null) ? "n.a." : fTestplatform));
        result.addAttribute("result", (nok ? "NOK" : "OK"));
      }
      return result;
    }
  }

  /**
   * Collects one Runnables element per Runnables block in statemachine.xml, in file order, with
   * each Runnable's times and mode normalised. If the file does not exist, getTestCaseRunnables
   * returns null.
   */
  private class StatemachineReader extends DefaultHandler
  {
    XMLElement                          fRunnablesElement;
    List<XMLElement>                    fTestCaseList;

    StatemachineReader(final TestObject test_object)
    {
      InputStream is = null;
      File      file = new File(test_object.getDatabaseFolder(), "statemachine.xml");

      if (file.exists()) {
        try {
          is =  new FileInputStream(file);
        } catch (Throwable t) {
          fImpExProvider.abort(t, new StringBuilder("Failed to open template file `").append(file.getAbsolutePath()).append("`; ").append(t.getMessage()).toString());
        }
        try {
          newSAXParser().parse(is, this);
        } catch (Throwable t) {
          fImpExProvider.abort(t, new StringBuilder("Failed to parse template file `").append(file.getAbsolutePath()).append("`; ").append(t.getMessage()).toString());
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException ios) {
              fImpExProvider.stackTrace(ios);
            }
          }
        }
      }
    }

    List<XMLElement> getTestCaseRunnables() {return fTestCaseList;}

    public void startElement(final String uri, final String localName, final String qname, final Attributes attributes) throws SAXException
    {
      if ("Runnables".equals(qname)) {
        fRunnablesElement = new XMLElement("Runnables");
      }
      else if ("Runnable".equals(qname) && (fRunnablesElement != null)) {
        String name        = attributes.getValue("name"),
               starttime   = attributes.getValue("starttime"),
               cycletime   = attributes.getValue("cycletime"),
               mode        = attributes.getValue("mode"),
               sequence    = attributes.getValue("sequencenumber");

               // "-1" stands for segmentsynchronous here. Any other value is used as an index into
               // the template's modes, and if that fails the raw value stays.
               if ("-1".equals(mode))
                 mode = "segmentsynchronous";
               else try {
                 mode = fModeDeclarationModes.get(Integer.parseInt(mode));
               } catch (Throwable e) { }

        // Segment-synchronous runnables get fixed times; the others have their times divided by
        // 1000, e.g. "10" becomes "0.01".
        if ("segmentsynchronous".equals(mode)) {
          starttime = "0.0";
          cycletime = "0.001";
        }
        else {
          // CHECKS: This is dirty: If the times are real decimal fractions then `Float.parseFloat` has
          // rounding errors, better to use `Double.parseDouble`!

          starttime = Float.toString(Float.parseFloat(starttime) / 1000.0f);
          cycletime = Float.toString(Float.parseFloat(cycletime) / 1000.0f);
        }

        XMLElement  runnable = new XMLElement("Runnable");

        runnable.addAttribute("name",           name);
        runnable.addAttribute("starttime",      starttime);
        runnable.addAttribute("cycletime",      cycletime);
        runnable.addAttribute("mode",           mode);
        runnable.addAttribute("sequencenumber", sequence);
        fRunnablesElement.appendChild(runnable);
      }
    }

    public void endElement(String uri, String localName, String qname)
    {
      // The block is published only when its end tag is reached, so a Runnables element without an
      // end tag never reaches the list.
      if ("Runnables".equals(qname)) {
        if (fTestCaseList == null) fTestCaseList = new ArrayList<XMLElement>();
        fTestCaseList.add(fRunnablesElement);
        fRunnablesElement = null;
      }
    }
  }
}
