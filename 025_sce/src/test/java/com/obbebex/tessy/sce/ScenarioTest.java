package com.obbebex.tessy.sce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeFactory;
import com.obbebex.tessy.model.common.api.DefaultTestStep;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.sce.api.CheckVariable;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.HexSet;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.SetVariable;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.controller.ScenarioEvaluator;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.sce.impl.EvalMacroImpl;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.database.Daemon;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.List;
import java.util.zip.GZIPInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A scenario of a component test object: created, saved into its scenario test case and
 * evaluated against the call trace of an execution, into scenario_result_&lt;id&gt;.xml.gz.
 */
public class ScenarioTest {

    @AfterClass
    public static void stopDaemon() throws Exception {
        // Every test starts the daemon in scenarios(), and it is stopped once after the whole
        // class.
        Daemon.stop();
    }

    /** The "Scenarios" test object of a new component module with the interface of /sce. */
    private static TestObject scenarios(String name) throws Exception {
        Daemon.start();
        // Each test passes its own module name, so tests do not share test objects.
        Module module = TessyTestProject.module(name);
        // the test type attributes, as the project's attribute settings define them
        module.addAttribute(AttributeFactory.createAttribute("Unit Test", Attribute.Type.BOOLEAN, "true", 0));
        module.addAttribute(AttributeFactory.createAttribute("Component Test", Attribute.Type.BOOLEAN, "false", 0));
        module.setTestType(TestType.COMPONENT);
        module.createTestObject(TestObject.Type.NORMAL, "Scenarios");
        // The interface files go into the module's .database/.idb folder, where the factory finds
        // the functions and variables the tests pick by index.
        TessyTestProject.copyInterface("/sce", new File(module.getDatabaseFolder(), ".database/.idb"), "module.midb.xml",
                "00000001.fidb.xml", "00000002.fidb.xml", "00000003.fidb.xml");
        return module.getTestObject("Scenarios");
    }

    @Test
    public void scenarioIsCreatedSavedAndEvaluated() throws Exception {
        TestObject testObject = scenarios("sce");
        ScenarioTestCase testCase = testObject.createScenarioTestCase("s1");

        ScenarioFactory factory = ScenarioFactory.getInstance(testObject);
        Scenario scenario = factory.getScenario(testCase);
        // The first component function of the /sce interface is tick.
        Function tick = factory.getComponentFunctionsList().get(0);
        assertEquals("tick", tick.getName());
        TimeStep step = scenario.insertTimeStepAtNumber(1);
        ScenarioFactory.createTimeStepChildElement(scenario, tick, step, null);
        // Persisting writes the scenario into the test case's scenario string, which the next line
        // checks.
        scenario.persist(false);
        assertTrue(testCase.getScenario(), testCase.getScenario().contains("<functioncall id=\"" + tick.getId() + "\""));

        // the execution's call trace: the init step, then one tick handler calling tick
        evaluate(factory, scenario, testCase, "-1:1,-3:1,2:1,-4:1");

        // Evaluation writes a gzipped result named after the test case id into the working folder.
        File result = new File(testObject.getWorkingFolder(), "scenario_result_" + testCase.getId() + ".xml.gz");
        assertTrue(result.getPath(), result.isFile());
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(result))) {
            String xml = new String(in.readAllBytes());
            assertTrue(xml, xml.contains("calltrace"));
        }
        // Two entries, one for the init step and one for the tick handler of the trace above.
        assertEquals(2, ((com.obbebex.tessy.sce.impl.ScenarioImpl) scenario).getCallTraceList(null).size());
    }
    /** The binary data of a time step (the hex view's edits) survive saving and loading the scenario. */
    @Test
    public void hexSetKeepsAddressAndContent() throws Exception {
        TestObject testObject = scenarios("hex");
        ScenarioTestCase testCase = testObject.createScenarioTestCase("h1");
        ScenarioFactory factory = ScenarioFactory.getInstance(testObject);
        Scenario scenario = factory.getScenario(testCase);
        HexSet hex = ScenarioFactory.createHexSetElement(scenario, scenario.insertTimeStepAtNumber(1), null);
        hex.setAddress("0x1000");
        // The leading zero byte checks that content keeps leading zeros.
        hex.setContent(new byte[] {0, 0x2a});
        scenario.persist(false);

        // The second argument reads the scenario back from the test case, so the checks cover the
        // saved form.
        HexSet read = (HexSet) factory.getScenario(testCase, true).getTimeStepByNumber(1).getChildren().get(0);
        assertEquals("0x1000", read.getAddress());
        assertArrayEquals(new byte[] {0, 0x2a}, read.getContent());
    }

    /** The values entered in a time step, of a set variable and of an expected call's parameter, survive saving and loading. */
    @Test
    public void enteredValuesAreKept() throws Exception {
        TestObject testObject = scenarios("values");
        ScenarioTestCase testCase = testObject.createScenarioTestCase("v1");
        ScenarioFactory factory = ScenarioFactory.getInstance(testObject);
        Scenario scenario = factory.getScenario(testCase);
        TimeStep step = scenario.insertTimeStepAtNumber(1);
        ScenarioFactory.createSetVariableChildElement(scenario, factory.getGlobalVariables().get(0), step, null).setValue("5");
        FunctionCall call = (FunctionCall) ScenarioFactory.createTimeStepChildElement(scenario, factory.getFunctionCallsList().get(0), step, null);
        call.getParameters().get(0).setValue("1");
        ScenarioFactory.createCheckVariableChildElement(scenario, factory.getGlobalVariables().get(0), step, null).setExpectedValue("6");
        scenario.persist(false);

        List<TimeStepChildElement> read = factory.getScenario(testCase, true).getTimeStepByNumber(1).getChildren();
        // The children are read back in creation order: set, call, check.
        assertEquals(3, read.size());
        assertEquals("5", ((SetVariable) read.get(0)).getValue());
        assertEquals("1", ((FunctionCall) read.get(1)).getParameters().get(0).getValue());
        assertEquals("6", ((CheckVariable) read.get(2)).getExpectedValue());
    }

    /** The operator of an evaluation macro result saved with the scenario is read back. */
    @Test
    public void evalMacroModeIsKept() throws Exception {
        TestObject testObject = scenarios("macro");
        ScenarioTestCase testCase = testObject.createScenarioTestCase("e1");
        ScenarioFactory factory = ScenarioFactory.getInstance(testObject);
        Scenario scenario = factory.getScenario(testCase);
        Evaluable call = (Evaluable) ScenarioFactory.createTimeStepChildElement(scenario,
                factory.getComponentFunctionsList().get(0), scenario.insertTimeStepAtNumber(1), null);
        call.addEvalMacro(new EvalMacroImpl(1, "x", TDBEvaluationMode.GreaterEqual, "5", "6", true));
        scenario.persist(false);

        // Parsing the saved string itself checks the operator as written, not a held object.
        Element macro = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(testCase.getScenario()))).getElementsByTagName("evalmacro").item(0);
        assertEquals(TDBEvaluationMode.GreaterEqual, ScenarioFactory.createEvalMacro(macro).getEval());
    }

    /** A time step with test data whose expected call did not come fails, although no output failed. */
    @Test
    public void missingCallFailsTimeStepWithData() throws Exception {
        TestObject testObject = scenarios("missing");
        ScenarioTestCase testCase = testObject.createScenarioTestCase("m1");
        ScenarioFactory factory = ScenarioFactory.getInstance(testObject);
        Scenario scenario = factory.getScenario(testCase);
        TimeStep step = scenario.insertTimeStepAtNumber(1);
        step.setTimestepId(-step.getId()); // a negative id marks a step with test data
        ScenarioFactory.createTimeStepChildElement(scenario, factory.getFunctionCallsList().get(0), step, null);
        scenario.persist(false);

        // the execution's call trace: the init step, then one tick handler without the expected call
        evaluate(factory, scenario, testCase, "-1:1,-3:1,-4:1");

        // The step fails only because of the missing call.
        assertEquals(Evaluable.Result.FAILED, step.getPassed());
    }

    /** Stores the call trace as the execution does and evaluates the scenario test case. */
    private static void evaluate(ScenarioFactory factory, Scenario scenario, ScenarioTestCase testCase, String calltrace) throws Exception {
        // The call trace is stored and committed before the evaluator reads it.
        TestDatabase database = (TestDatabase) factory.getTdbTestObject(scenario).connect();
        try {
            database.setActualCalltrace(new DefaultTestStep(testCase), calltrace);
            database.commit();
        } finally {
            // Disconnects even when storing fails, so the next test can connect.
            factory.getTdbTestObject(scenario).disconnect();
        }
        ScenarioEvaluator evaluator = factory.createScenarioEvaluator(factory.getTdbTestObject(scenario));
        // The evaluator gets its own test object access.
        evaluator.evaluate(testCase, TDBFactory.getEvalutionMacros(testCase));
    }

    /** A time step dragged onto the initial step goes to the end with its contents, also when it is the only one. */
    @Test
    public void timeStepMovedOntoInitialStepIsKept() throws Exception {
        TestObject testObject = scenarios("move");
        ScenarioFactory factory = ScenarioFactory.getInstance(testObject);
        Scenario scenario = factory.getScenario(testObject.createScenarioTestCase("two"));
        TimeStep first = scenario.insertTimeStepAtNumber(1);
        TimeStep second = scenario.insertTimeStepAtNumber(2);
        ScenarioFactory.createSetVariableChildElement(scenario, factory.getGlobalVariables().get(0), first, null).setValue("5");
        // Moving a step onto the initial step appends it at the end of the list.
        scenario.move(first, scenario.getInitialTimeStep());
        assertEquals(List.of(second, first), scenario.getInternalTimeStepList());
        // The set variable moves along with its step.
        assertEquals(1, first.getChildren().size());

        Scenario single = factory.getScenario(testObject.createScenarioTestCase("one"));
        TimeStep only = single.insertTimeStepAtNumber(1);
        // With a single step, the move keeps it in place instead of losing it.
        single.move(only, single.getInitialTimeStep());
        assertEquals(List.of(only), single.getInternalTimeStepList());
    }
}
