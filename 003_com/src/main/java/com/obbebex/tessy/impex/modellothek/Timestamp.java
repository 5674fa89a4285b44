package com.obbebex.tessy.impex.modellothek;

import com.obbebex.tessy.impex.api.ImpExProvider;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One Timestamp element of a Modellothek export: the inputs assigned at its cycle and the expected
 * outputs checked from it on. An output whose expectation goes on unchanged in the following step
 * is checked "eachCycle" (the importer carries it into the next steps), any other output only at
 * this cycle ("absCycle"). Outputs already checked eachCycle with the same expectation by an
 * earlier timestamp are left out.
 */
public class Timestamp
{
  private final ImpExProvider.ExportMode  fMode;
  private final TestStep                  fTestStep;
  private final int                       fCycle;
  /** the eachCycle expectations in force: those carried in, updated by this timestamp's outputs */
  private final TDBObjectToValueMap       fEachValues = new TDBObjectToValueMap();
  /** the latest expectation of every output: those carried in, updated by this timestamp's outputs */
  private final TDBObjectToValueMap       fExpectedValues = new TDBObjectToValueMap();
  /**
   * A LinkedHashMap, so outputs are written in the order they were added.
   */
  private final Map<TDBInterfaceObject, Output>
                                          fOutputs = new LinkedHashMap<TDBInterfaceObject, Output>();
  private XMLElement                      fInputs;
  private boolean                         fComplete;

  public Timestamp(final ImpExProvider.ExportMode mode,
                   final TestStep teststep,
                   final TDBObjectToValueMap each_values,
                   final TDBObjectToValueMap expected_values,
                   final int cycle)
  {
    fMode = mode;
    fTestStep = teststep;
    fCycle = cycle;

    // The entries are copied into maps of this timestamp's own, so updating them here leaves the
    // maps passed in unchanged.
    if (each_values != null)
      fEachValues.putAll(each_values);
    if (expected_values != null)
      fExpectedValues.putAll(expected_values);
  }

  /**
   * Until setComplete the outputs still wait for the following step, which tells how long they
   * are checked.
   */
  public boolean isIncomplete()
  {
    return !fComplete;
  }

  public void addInput(final XMLElement input)
  {
    if (fInputs == null)
      fInputs = new XMLElement(ModellothekImpExHandler.XML_Tag_Input);
    fInputs.appendChild(input);
  }

  /**
   * Takes an Input element as a whole (the inputs changed since the last step).
   */
  public void setInputs(final XMLElement inputs)
  {
    fInputs = inputs;
  }

  /**
   * Adds an output with its value as it stands now; the value is copied, since the test object's
   * values move on with the next step.
   */
  public void addOutput(final TDBInterfaceObject tdb_object, final TDBValue tdb_value, final XMLElement output)
  {
    // A null tdb_value throws here.
    fOutputs.put(tdb_object, new Output(tdb_value.clone(), output));
  }

  /**
   * Compares an output with its value in the following step: true when the expectation goes on
   * unchanged (the output becomes eachCycle), false when it changes or the output is not in this
   * timestamp.
   */
  public boolean completeOutput(final TDBInterfaceObject tdb_object, final TDBValue next_value)
  {
    Output output = lookup(tdb_object);

    if (output == null)
      return false;

    // A null next_value counts as a changed expectation, so the output stays absCycle.
    output.fEachCycle = sameExpectation(output.fValue, next_value);
    return output.fEachCycle;
  }

  /**
   * No step follows: every output is checked at this cycle only.
   */
  public void setAbsCycle()
  {
    for (Output i : fOutputs.values())
      i.fEachCycle = false;
  }

  public void setComplete()
  {
    fComplete = true;
  }

  /**
   * Ends the timestamp before the step with the given number (the export's running step count),
   * since that step's inputs or outputs differ from this timestamp's.
   */
  public void finish(final int teststep_number)
  {
    fComplete = true;
  }

  /**
   * The Timestamp element with absCycle, the step's description and spec, the Input element and
   * the Output element. Writing it also brings the eachCycle and expected values up to date.
   */
  public XMLElement toXML()
  {
    XMLElement result = new XMLElement(ModellothekImpExHandler.XML_Tag_Timestamp);

    result.addAttribute(ModellothekImpExHandler.XML_Attr_absCycle, Integer.toString(fCycle));
    if (fTestStep != null) {
      result.addAttribute(ModellothekImpExHandler.XML_Attr_description, fTestStep.getDescription());
      result.addAttribute(ModellothekImpExHandler.XML_Attr_spec, fTestStep.getSpecification());
    }

    if (fInputs != null)
      result.appendChild(fInputs);

    XMLElement outputs = null;

    for (Map.Entry<TDBInterfaceObject, Output> i : fOutputs.entrySet()) {
      TDBInterfaceObject tdb_object = i.getKey();
      Output output = i.getValue();
      // The output is left out when it is eachCycle and an earlier timestamp already holds the
      // same expectation for it.
      boolean in_force = output.fEachCycle && sameExpectation(fEachValues.get(tdb_object), output.fValue);

      // The measured values of a report are written in every cycle they belong to.
      if (in_force && (ImpExProvider.ExportMode.Report != fMode))
        continue;

      // The flag is written into the Operation, which gets it every time it is written here.
      setEvaluate(output.fElement, output.fEachCycle
                                   ? ModellothekImpExHandler.XML_Value_eachCycle
                                   : ModellothekImpExHandler.XML_Value_absCycle);
      if (outputs == null)
        outputs = new XMLElement(ModellothekImpExHandler.XML_Tag_Output);
      outputs.appendChild(output.fElement);
    }

    if (outputs != null)
      result.appendChild(outputs);

    // This update must come after the loop above, which compares against the values in force
    // before this timestamp. A second toXML call would treat this timestamp's own eachCycle
    // outputs as in force and leave them out, except in a report.
    for (Map.Entry<TDBInterfaceObject, Output> i : fOutputs.entrySet()) {
      // An absCycle output ends any eachCycle expectation that was in force for the object.
      if (i.getValue().fEachCycle)
        fEachValues.put(i.getKey(), i.getValue().fValue);
      else
        fEachValues.remove(i.getKey());
      fExpectedValues.put(i.getKey(), i.getValue().fValue);
    }

    return result;
  }

  public TDBObjectToValueMap getEachValues()
  {
    return fEachValues;
  }

  public TDBObjectToValueMap getExpectedValues()
  {
    return fExpectedValues;
  }

  private Output lookup(final TDBInterfaceObject tdb_object)
  {
    Output result = fOutputs.get(tdb_object);

    // Falls back to the qualified name when the key is another object for the same variable.
    // Returns null when neither matches.
    if (result == null) {
      String name = tdb_object.getQualifiedName();

      for (Map.Entry<TDBInterfaceObject, Output> i : fOutputs.entrySet()) {
        if (i.getKey().getQualifiedName().equals(name))
          return i.getValue();
      }
    }
    return result;
  }

  private static boolean sameExpectation(final TDBValue a, final TDBValue b)
  {
    // A missing value never matches, so it can never make an output eachCycle.
    if ((a == null) || (b == null))
      return false;
    // Both the evaluation mode and the expected text must match. The same "3" under another mode
    // counts as a changed expectation.
    if (a.getEvaluationMode() != b.getEvaluationMode())
      return false;

    String expected_a = a.getValue(DataType.Expected);
    String expected_b = b.getValue(DataType.Expected);

    return (expected_a == null) ? (expected_b == null) : expected_a.equals(expected_b);
  }

  /**
   * Sets the evaluate attribute of the output's Operation (a Vector's signals carry their own).
   */
  private static void setEvaluate(final XMLElement element, final String evaluate)
  {
    XMLElement operation = element.getChild(ModellothekImpExHandler.XML_Tag_Operation, false);

    // An element without an Operation is left unchanged.
    if (operation != null)
      operation.addAttribute(ModellothekImpExHandler.XML_Attr_evaluate, evaluate);
  }

  private static class Output
  {
    final TDBValue   fValue;
    final XMLElement fElement;
    boolean          fEachCycle;

    Output(final TDBValue value, final XMLElement element)
    {
      fValue = value;
      fElement = element;
    }
  }
}
