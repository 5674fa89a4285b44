/*
 * Loads a test step's evaluation macros once, when the provider is built, and turns their pass or
 * fail results into test data states on that step. Each constructor fixes the step. It then
 * connects to the test database, reads one text block of macro lines and disconnects. That block
 * is parsed into TDBEvaluationMacroImpl objects. evaluate() later reads those objects and replaces
 * the step's test data state set with passed and failed flags. Stub-code macros and epilog macros
 * are reported separately. Saving and reloading do nothing, so the list stays as it was loaded.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.model.common.api.DefaultTestStep;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacro;
import com.obbebex.tessy.tdb.api.TDBEvaluationMacroProvider;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TDBEvaluationMacroProviderImpl extends TDBProviderImpl implements TDBEvaluationMacroProvider {
	
	private final TestStep fTestStep;
	private List<TDBEvaluationMacro> fEvaluationMacros = new ArrayList<TDBEvaluationMacro>();

	/**
	 * For test data of the interface functions 
	 * 
	 * @param teststep
	 */
	/* package */ TDBEvaluationMacroProviderImpl(final TestStep teststep) {
		// The step is handed to the superclass as a TestItem, so the object passed in must also
		// implement TestItem, or the cast throws.
		super((TestItem) teststep);
		this.fTestStep = teststep;
		setupEvaluationMacros();
	}
	
	
	/**
	 * For global test data
	 * 
	 * @param testcase
	 */
	public TDBEvaluationMacroProviderImpl(final ScenarioTestCase testcase) {
		super((TestItem) testcase);
		// A scenario test case has no step of its own, so it is wrapped in a DefaultTestStep; the
		// macros are then looked up for that wrapper.
		fTestStep = new DefaultTestStep((TestItem) testcase);
		setupEvaluationMacros();
	}
	
	
	@Override
	public List<TDBEvaluationMacro> getEvalutionMacros() {
		return fEvaluationMacros;
	}
	
	
	private void setupEvaluationMacros() {
		try {
			// disconnect() runs in the finally block, so the connection is released even when the
			// query or the parsing throws.
			final TestDatabase database = (TestDatabase) connect();
			setupEvaluationMacros(database.getEvaluationMacrosResult(fTestStep));
		} finally {
			disconnect();
		}
	}
	
	
	/**
	 * Each line holds space-separated fields. These are section, function[#timestep], position,
	 * type, operation, one field that is not read, actual, expected and description. The split
	 * limit of 9 keeps any spaces inside the description. For example, "2 7#3 5 1 0 x a b some
	 * text" gives function 7, timestep 3 and description "some text".
	 */
	private void setupEvaluationMacros(final String macros) {
        if (macros == null || macros.isEmpty()) {
            return;
        }
        // The same epsilon, read from the test object with a default of 0.0, is given to every
        // macro built from this block.
        final double float_eval_epsilon = fTestStep.getTestObject().getReal("Float Eval Epsilon", 0.0);
        final String[] _macros = macros.split("\\n");
        for (final String line : _macros) {
            final String[] parts = line.split(" ", 9);
            try {
                String function_number;
                int timestep = -1;
                if (-1 != parts[1].indexOf('#')) {
                    final String[] _parts = parts[1].split("#");
                    function_number = _parts[0];
                    timestep = Integer.parseInt(_parts[1]);
                } else {
                    function_number = parts[1];
                }
                int function_id = Integer.parseInt(function_number);
                // A negative function id has its sign bit set. It is then read as a timestep and
                // the function id becomes 0, which evaluate() counts as epilog. For example, "-1"
                // gives timestep -1, and "-5" gives timestep 2147483643.
                if ((0x80000000 & function_id) != 0) {
                    timestep = ((-1 == function_id) ? function_id : (function_id & 0x7fffffff));
                    function_id = 0;
                }
                final int section = Integer.parseInt(parts[0]);
                final int position = Integer.parseInt(parts[2]);
                final int type = Integer.parseInt(parts[3]);
                final int operation = Integer.parseInt(parts[4]);
                final String actual = parts[6];
                final String expected = parts[7];
                final String description = parts[8];
                // A line with fewer than nine fields, or with a number that does not parse, throws
                // here and is skipped by the catch; the lines that remain are still added.
                fEvaluationMacros.add(new TDBEvaluationMacroImpl(function_id, timestep, section, position, operation, type, expected, actual, float_eval_epsilon, description));
            } catch (final Throwable e) {
            	// ignore invalid line
            }
        }
	}


	@Override
	public boolean getModified() {
		return false;
	}


	@Override
	public Object getObject() {
		return fTestStep;
	}


	@Override
	public void reload() {
		// do nothing
	}


	@Override
	public void save() {
		// do nothing
	}


	@Override
	public void evaluate() {
		// A test object that is already evaluated keeps the states it has; nothing is recomputed.
		if (fTestStep.getTestObject().getTestExceutionState().contains(TestExecutionState.TEST_EVALUATED)) {
			return;
		}
		if (!fTestStep.getTestDataState().contains(TestDataState.EXECUTED)) {
			fTestStep.removeTestDataState(TestDataState.getEvalMacroStates());
			return;
		}

		// If no macros were loaded, EVALMACROS itself is cleared too, so the step shows no sign of
		// macro evaluation.
		if (fEvaluationMacros == null || fEvaluationMacros.size() == 0) {
			final Set<TestDataState> states = new HashSet<TestDataState>(TestDataState.getEvalMacroStates());
			states.add(TestDataState.EVALMACROS);
			fTestStep.removeTestDataState(states);
			return;
		}
		
		// PASSED ends up in the set only when at least one macro passed and none failed. A failure
		// removes PASSED, and because the failed flag is then set, a later pass cannot add it
		// back. Each Boolean marks that its category's flags have already been added.
		final Set<TestDataState> testdata_state = new HashSet<TestDataState>();
		Boolean stub_failed = null;
		Boolean stub_passed = null;
		Boolean epilog_failed = null;
		Boolean epilog_passed = null;
		testdata_state.add(TestDataState.EVALMACROS);
		for (final TDBEvaluationMacro i : fEvaluationMacros) {
			if (i.isPassed()) {
				if (stub_passed == null && i.getFunctionId() != 0) {
					stub_passed = Boolean.TRUE;
					testdata_state.add(TestDataState.EVALMACROS_PASSED);
					testdata_state.add(TestDataState.EVALMACROS_STUBCODE_PASSED);
					if (stub_failed == null && epilog_failed == null) {
						testdata_state.add(TestDataState.PASSED);
					}
				}
				if (epilog_passed == null && i.getFunctionId() == 0) {
					epilog_passed = Boolean.TRUE;
					testdata_state.add(TestDataState.EVALMACROS_PASSED);
					testdata_state.add(TestDataState.EVALMACROS_EPILOG_PASSED);
					if (stub_failed == null && epilog_failed == null) {
						testdata_state.add(TestDataState.PASSED);
					}
				}
			} else {
				if (stub_failed == null && i.getFunctionId() != 0) {
					stub_failed = Boolean.TRUE;
					testdata_state.add(TestDataState.EVALMACROS_FAILED);
					testdata_state.add(TestDataState.EVALMACROS_STUBCODE_FAILED);
					testdata_state.add(TestDataState.FAILED);
					testdata_state.remove(TestDataState.PASSED);
				}
				if (epilog_failed == null && i.getFunctionId() == 0) {
					epilog_failed = Boolean.TRUE;
					testdata_state.add(TestDataState.EVALMACROS_FAILED);
					testdata_state.add(TestDataState.EVALMACROS_EPILOG_FAILED);
					testdata_state.add(TestDataState.FAILED);
					testdata_state.remove(TestDataState.PASSED);
				}
			}
			// The loop stops once all four stub and epilog pass and fail flags are set, because no
			// later macro can change the result.
			if (stub_failed != null && stub_passed != null && epilog_failed != null && epilog_passed != null) {
				break;
			}
		}
		// The whole state set of the step is replaced, not merged, so earlier states not rebuilt
		// here are dropped.
		fTestStep.setTestDataState(testdata_state);
	}


	public void shutdown() {
		// nothing to do
   	}
	

}
