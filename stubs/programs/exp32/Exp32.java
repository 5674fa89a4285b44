/*
 * Stand-in for exp32.exe, the test driver program that generates, compiles and runs the test
 * driver of a test object on the target and reports the execution states to the execution
 * service. Here the target is this host and the compiler gcc (or $CC). Called as
 * `exp32.exe <script.tbs>`, it reads the script the execution job writes:
 *   line 1: <project root> <project id> <action mask> <instrumentation mask>
 *   line 2: <module id> <test object id> <test case id>...
 * and sends the execution service (UDP on localhost, port in the Java preferences node
 * Obbebex/Tessy-30/ExecutionServer, key Port) the telegrams "<protocol> <ids...> <mask>", waiting
 * for the one-byte acknowledgement of each: DRIVER_GENERATED and DRIVER_BUILD of the test object
 * for the actions "generate driver" and "compile", EXECUTED of each test case and TEST_EXECUTED
 * of the test object for the action "execute", and at the end the test object end telegram with
 * mask 0, which has the service evaluate the test object.
 * For "execute" it first runs the test steps of the test object that have test data, read from
 * the module's test database (<project root>/.../<module id as 8 hex digits>/.database/DERBY,
 * through the Derby network server on localhost, port TESSY_DERBYD_PORT or 1527): beside it,
 * module.xml names the test object's function and the module's source files, and .database/.idb
 * (the interface database idbmake wrote) the ids, names and types of its parameters, return value
 * and global variables. It writes a C driver that includes the source files and, per step, sets
 * the input values, calls the function and prints the outputs; compiles it with gcc, runs it, and
 * compares each expected value (modes ==, !=, >=, <=, >, <, range, +-) with the output. Each
 * compared value gets an actual value row in the step's actual_data ("V <value id> <object id>
 * <flags> <value>", flag 16 = passed), and the step's EXECUTED telegram carries TESTDATA_PASSED or
 * TESTDATA_FAILED. Only integer and character scalars are driven: a function with another kind of
 * parameter, values of other types, and steps whose driver does not run are left without actual
 * values, their steps reported just EXECUTED; steps whose driver does not compile (e.g. uses of
 * undefined external variables) are not reported, so they stay not executed.
 * The step's prolog and epilog (user code, prolog_data/epilog_data) run in the driver before and
 * after the call. The evaluation macros TESSY_EVAL_<S8|S16|S32|S64|U8|U16|U32|U64>(actual,
 * operator, expected) with the operators ==, !=, >=, <=, >, < each print a result line, written
 * as the step's eval_macros_results ("<section 0 = test step> <function 0 = epilog> <line in the
 * user code> <type> <operation> 0 <actual> <expected> <actual operator expected>"); the program
 * decides passed/failed from it. The user code files the program writes into the test object's
 * working folder (the folder of the script) take effect: the driver includes the user code source
 * ts_<test object>_usr.c (definitions, with the declarations of its header) after the sources, and
 * sets TS_CURRENT_TESTCASE and TS_CURRENT_TESTSTEP (from the test object's testobject.xml) per
 * step; called external functions get a weak stub (own file) that runs their stub code
 * (ts_<test object>_<function id>.stub) where their interface is integer and character scalars,
 * and otherwise returns 0. Each call of such a stub is traced: a step's calls, a run of calls of one
 * function as one entry "<id>:<count>" ("0:0" for none), go into its actual_calltrace; a step with
 * an expected call trace (expected_calltrace) gets CALLTRACE_PASSED if the two are the same, entry
 * by entry, else CALLTRACE_FAILED. Calls of functions the module defines are not traced.
 * The "Scenarios" test object of a component test module (its scenario.xml, which the program
 * saves with the module into the test object's folder .database/.tdb/<id as 8 hex digits>) has its
 * scenarios (the test case ids of the script) run instead, one driver run each: the initial time
 * step (marker -1 in the call trace), then one tick per time step width from time 0 to the
 * scenario's duration (markers -3 ... -4). A time step sets the input values of its test data in
 * the test database (row ts_id = -|step id|) and then, in its order, calls the component functions
 * of its function calls with their integer and character parameter values (a call with another
 * kind of parameter is left out), assigns its set variables and runs its user code (evaluation
 * macros as above, reported as "<0> <0x80000000 | time step> <position in the step> ..."); then
 * the time-based work tasks due at the tick are called (start, cycle and time unit; with a mode
 * value only while the project's mode variable holds it), and the outputs the test data expects are
 * printed and compared as for a test step (actual_data of the time step's row). Each component
 * function the driver calls and each call of a called (external) function, whose weak stub records
 * it, is traced: the trace "<id>:<count>,..." goes into actual_calltrace of the test case's row
 * (ts_id = test case id), the macro results into its eval_macros_results, and the test case is
 * reported EXECUTED, whereupon the program evaluates the scenario (expected calls and their time
 * frames against the trace). Left out: expected return values of component function calls and the
 * check variables of the scenario file (the program evaluates neither from the driver), calls that
 * component functions make to each other (not traced), stub return values (0), segment-based work
 * tasks, hex set/check elements, and values of other types than integers and characters; a
 * scenario whose driver does not compile or prints nothing is not reported.
 * Branch coverage: with INSTRUMENT_C1 (0x0004) in the instrumentation mask the driver includes
 * instrumented copies of the source files instead (written beside it, "#line" keeps the original
 * file and lines): the bodies of the test object's function (with INSTRUMENT_TESTOBJECT_ONLY,
 * 0x0010) or of all functions of the sources (without it; for the scenarios always all) are parsed
 * - comments, strings and preprocessor lines skipped; compound statements, if/else, while, do, for,
 * switch/case/default, break, continue, return, goto and labels - and each branch gets an id: then
 * and else of an if (also the missing else), body and exit of a loop (its condition true / false;
 * a for without condition has the body alone), each case and default of a switch and the switch
 * without default ("no case"). The conditions count their outcome, the switch expression (a gcc
 * statement expression) the case it jumps to, each function its entries; the counts are printed
 * after each test step (after its epilog) and after each scenario. Written into the test object's
 * working folder (the folder of the script): <test object>_flow.xml, the flow of each instrumented
 * function (statements, if/then/else, loop, switch/case/default, break, continue, return, goto,
 * label; "line,column" positions; conditions; branches) with the source files as absolute paths,
 * and <test object>_coverage.xml, the C1 data with the counts of each test step under the id the
 * program shows ("<test case number>.<test step number>", a scenario "<its number>.1"), both as
 * the coverage viewer reads them. If the coverage viewer has published its server port (Java
 * preferences node Obbebex/Tessy/Coverage-Viewer, key ServerPort) and accepts a connection on
 * loopback, it gets them with DATAFLOW; otherwise nothing is sent. Left out: C2 (MC/DC, MCC: the
 * mask bits 0x0008, 0x0100, 0x0200 are ignored), ?: and the operands of && and || as decisions,
 * branches hidden in macros, bodies that cut across preprocessor conditionals (a source file with
 * unbalanced brackets is left uninstrumented, an unparsable function too), K&R definitions, and
 * the program's own coverage result of the test object (the evaluation does not read these files).
 * Exit code 0, or 1 for a bad script or no execution service.
 */

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Exp32 {

    // telegram protocols of the execution service
    private static final int PROTOCOL_TESTOBJECT_STATE = 3;
    private static final int PROTOCOL_TESTCASE_STATE = 4;
    private static final int PROTOCOL_TESTSTEP_STATE = 5;
    private static final int PROTOCOL_TESTOBJECT_END = 6;

    // action mask bits of the script
    private static final int ACTION_GENERATE_DRIVER = 0x0001;
    private static final int ACTION_COMPILE = 0x0002;
    private static final int ACTION_EXECUTE = 0x0004;

    // state bits: TestExecutionState ordinals above bit 40, TestDataState ordinals above bit 8
    private static final long DRIVER_GENERATED = 1L << 40;
    private static final long DRIVER_BUILD = 1L << 41;
    private static final long TEST_EXECUTED = 1L << 42;
    private static final long EXECUTED = 1L << (8 + 1);
    private static final long TESTDATA_PASSED = 1L << (8 + 5);
    private static final long TESTDATA_FAILED = 1L << (8 + 6);
    private static final long CALLTRACE_PASSED = 1L << (8 + 15);
    private static final long CALLTRACE_FAILED = 1L << (8 + 16);

    // SACC type codes of the integer and character scalars (022 IFType); the unsigned ones
    private static final List<Integer> INTEGERS = List.of(0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x15, 0x16);
    private static final List<Integer> UNSIGNED = List.of(0x05, 0x06, 0x07, 0x16);
    private static final int PASS_IN = 2, PASS_OUT = 4, PASS_INOUT = 8;
    // their C types, and the code of void
    private static final Map<Integer, String> C_TYPES = Map.of(0x04, "char", 0x05, "unsigned char", 0x06, "unsigned short",
            0x07, "unsigned int", 0x08, "signed char", 0x09, "short", 0x0A, "int", 0x15, "long long", 0x16, "unsigned long long");
    private static final int TC_VOID = 0x23;

    // instrumentation mask bits of the script
    private static final int INSTRUMENT_C1 = 0x0004;
    private static final int INSTRUMENT_TESTOBJECT_ONLY = 0x0010;

    /** The test object's working folder (the script's), where the program writes its user code files. */
    private static File workingFolder;

    /** The branch coverage of this run, null if the script asks for no C1 instrumentation. */
    private static C1 c1;

    /** A scalar interface object of the test object: C name (null for the return value), type code, passing. */
    record Scalar(String name, int type, int passing) { }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: exp32.exe <script.tbs>");
            System.exit(1);
        }
        List<String> lines = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
        if (lines.size() < 2) {
            System.err.println("exp32: bad script " + args[0]);
            System.exit(1);
        }
        String[] head = lines.get(0).trim().split("\\s+");
        String[] ids = lines.get(1).trim().split("\\s+");
        if (head.length < 4 || ids.length < 2) {
            System.err.println("exp32: bad script " + args[0]);
            System.exit(1);
        }
        long project = Long.parseLong(head[1]);
        int actions = Integer.parseInt(head[2]);
        int instrumentation = Integer.parseInt(head[3]);
        workingFolder = new File(args[0]).getAbsoluteFile().getParentFile();
        if ((instrumentation & INSTRUMENT_C1) != 0) {
            c1 = new C1(workingFolder, (instrumentation & INSTRUMENT_TESTOBJECT_ONLY) != 0);
        }
        long module = Long.parseLong(ids[0]);
        long testObject = Long.parseLong(ids[1]);
        int port = Preferences.userRoot().node("Obbebex/Tessy-30/ExecutionServer").getInt("Port", 0);
        if (port == 0) {
            System.err.println("exp32: the execution service is not running");
            System.exit(1);
        }
        String object = project + " " + module + " " + testObject;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            InetAddress host = InetAddress.getLoopbackAddress();
            if ((actions & ACTION_GENERATE_DRIVER) != 0) {
                send(socket, host, port, PROTOCOL_TESTOBJECT_STATE + " " + object + " " + DRIVER_GENERATED);
            }
            if ((actions & ACTION_COMPILE) != 0) {
                send(socket, host, port, PROTOCOL_TESTOBJECT_STATE + " " + object + " " + DRIVER_BUILD);
            }
            if ((actions & ACTION_EXECUTE) != 0) {
                List<String> cases = List.of(ids).subList(2, ids.length);
                Set<String> notRun = new HashSet<>();
                for (Map.Entry<Long, Long> step : run(new File(head[0]), module, testObject, cases, notRun).entrySet()) {
                    send(socket, host, port, PROTOCOL_TESTSTEP_STATE + " " + object + " 0 " + step.getKey() + " " + step.getValue());
                }
                try {
                    if (c1 != null && !c1.counts.isEmpty()) {
                        c1.write(testObject);
                    }
                } catch (Exception e) {
                    System.err.println("exp32: cannot write the coverage files: " + e);
                }
                for (String id : cases) {
                    if (!notRun.contains(id)) {
                        send(socket, host, port, PROTOCOL_TESTCASE_STATE + " " + object + " " + id + " " + EXECUTED);
                    }
                }
                send(socket, host, port, PROTOCOL_TESTOBJECT_STATE + " " + object + " " + TEST_EXECUTED);
            }
            send(socket, host, port, PROTOCOL_TESTOBJECT_END + " " + object + " 0");
        }
        System.exit(0);
    }

    /**
     * Runs the test steps with test data of the test object and writes their actual values; the
     * state mask of each step's telegram by the step's id in the project (none if the test
     * database cannot be read).
     * The scenarios of a component test object are run instead; those not run go into notRun.
     */
    private static Map<Long, Long> run(File root, long module, long testObject, List<String> cases, Set<String> notRun) {
        Map<Long, Long> result = new LinkedHashMap<>();
        File database = findDatabase(root, String.format("%08x", module), 12);
        if (database == null) {
            System.err.println("exp32: no test database of module " + module + " under " + root);
            return result;
        }
        if (c1 != null) {
            c1.folder = database.getParentFile().getParentFile();
        }
        String port = System.getenv().getOrDefault("TESSY_DERBYD_PORT", "1527");
        try (Connection connection = DriverManager.getConnection("jdbc:derby://localhost:" + port + "/"
                + database.getCanonicalPath())) {
            File scenarios = new File(database.getParentFile(), String.format(".tdb/%08X/scenario.xml", testObject));
            if (scenarios.isFile()) {
                notRun.addAll(cases);
                scenarios(connection, database.getParentFile().getParentFile(), testObject, scenarios, notRun);
                return result;
            }
            Map<Long, String[]> data = new LinkedHashMap<>();
            Map<Long, Long> ids = ids(database.getParentFile().getParentFile(), testObject);
            try (PreparedStatement statement = connection.prepareStatement(
                    "select ts_id, input_data, expected_data, prolog_data, epilog_data, expected_calltrace from testdata where to_id = ? and ts_id > 0 order by ts_id")) {
                statement.setLong(1, testObject);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        result.put(ids.getOrDefault(rows.getLong(1), rows.getLong(1)), EXECUTED);
                        data.put(rows.getLong(1), new String[] {block(rows.getBytes(2)), block(rows.getBytes(3)),
                                usercode(rows.getBytes(4)), usercode(rows.getBytes(5)), block(rows.getBytes(6)).trim()});
                    }
                }
            }
            Map<Long, StringBuilder> macros = new LinkedHashMap<>();
            Map<Long, List<Long>> traces = new LinkedHashMap<>();
            Map<Long, Map<Long, String>> outputs = drive(database.getParentFile().getParentFile(), testObject, data, macros, traces);
            if (outputs == null) { // the driver does not compile: no step was executed
                result.clear();
                return result;
            }
            try (PreparedStatement update = connection.prepareStatement(
                    "update testdata set actual_data = ? where to_id = ? and ts_id = ?");
                    PreparedStatement results = connection.prepareStatement(
                    "update testdata set eval_macros_results = ? where to_id = ? and ts_id = ?");
                    PreparedStatement trace = connection.prepareStatement(
                    "update testdata set actual_calltrace = ? where to_id = ? and ts_id = ?")) {
                for (Map.Entry<Long, String[]> step : data.entrySet()) {
                    StringBuilder actual = new StringBuilder();
                    Boolean passed = evaluate(step.getValue()[1], outputs.get(step.getKey()), actual);
                    store(update, passed == null ? null : actual);
                    update.setLong(2, testObject);
                    update.setLong(3, step.getKey());
                    update.executeUpdate();
                    StringBuilder lines = macros.get(step.getKey());
                    store(results, lines);
                    results.setLong(2, testObject);
                    results.setLong(3, step.getKey());
                    results.executeUpdate();
                    long state = EXECUTED | (passed == null ? 0 : passed ? TESTDATA_PASSED : TESTDATA_FAILED);
                    if (traces.containsKey(step.getKey())) {
                        String calls = calls(traces.get(step.getKey()));
                        store(trace, calls);
                        trace.setLong(2, testObject);
                        trace.setLong(3, step.getKey());
                        trace.executeUpdate();
                        String expected = step.getValue()[4];
                        state |= expected.isEmpty() ? 0 : expected.equals(calls) ? CALLTRACE_PASSED : CALLTRACE_FAILED;
                    }
                    result.put(ids.getOrDefault(step.getKey(), step.getKey()), state);
                }
            }
        } catch (Exception e) {
            System.err.println("exp32: cannot use the test database " + database + ": " + e);
        }
        return result;
    }

    /**
     * A call trace as the program stores it: "<id>:<count>" per run of calls of one function (a
     * negative id, a scenario's marker, stands once a call), "0:0" for none.
     */
    private static String calls(List<Long> ids) {
        StringBuilder result = new StringBuilder();
        for (int i = 0, n; i < ids.size(); i += n) {
            for (n = 1; ids.get(i) >= 0 && i + n < ids.size() && ids.get(i + n).equals(ids.get(i)); n++) { }
            result.append(result.length() > 0 ? "," : "").append(ids.get(i)).append(':').append(n);
        }
        return result.length() > 0 ? result.toString() : "0:0";
    }

    /** Sets the first parameter to the data as DBD stores an UPDATE (length line, integrity line "<n> <n>", data), or null. */
    private static void store(PreparedStatement statement, CharSequence data) throws Exception {
        if (data == null) {
            statement.setNull(1, Types.BLOB);
        } else {
            String text = data.length() + " " + data.length() + "\n" + data;
            statement.setBytes(1, (text.length() + "\n" + text).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The data of a stored test data block, without its length and "<n> <n>" integrity lines. */
    private static String block(byte[] bytes) {
        String[] lines = (bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8)).split("\n", 3);
        return lines.length < 3 ? "" : lines[2];
    }

    /** The user code of a stored prolog/epilog block: its Base64 parts (':' separated) decoded. */
    private static String usercode(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (String part : block(bytes).trim().split(":")) {
            if (!part.isEmpty()) {
                result.append(new String(Base64.getDecoder().decode(part), StandardCharsets.UTF_8)).append('\n');
            }
        }
        return result.toString();
    }

    /** The V lines of a block: object id -> {value id, mode or null, flags, value}. */
    private static Map<Long, String[]> values(String block) {
        Map<Long, String[]> result = new LinkedHashMap<>();
        for (String line : block.split("\n")) {
            String[] f = line.split(" ", 5);
            if (line.startsWith("V ") && f.length == 5) {
                String[] g = f[3].startsWith("#") ? line.split(" ", 6) : null;
                if (g == null || g.length == 6) {
                    result.put(Long.parseLong(f[2]), g == null ? new String[] {f[1], null, f[3], f[4]}
                            : new String[] {g[1], g[3], g[4], g[5]});
                }
            }
        }
        return result;
    }

    /**
     * Generates, compiles and runs the driver of the test object's function for the steps; the
     * printed outputs by step id and object id (empty if the driver cannot be made or run, null if it
     * does not compile); the evaluation macro result lines go to macros, the ids of the called
     * functions the steps' run called to traces, by step id.
     */
    private static Map<Long, Map<Long, String>> drive(File folder, long testObject, Map<Long, String[]> steps,
            Map<Long, StringBuilder> macros, Map<Long, List<Long>> traces) throws Exception {
        Map<Long, Map<Long, String>> result = new LinkedHashMap<>();
        String moduleXml = Files.readString(new File(folder, "module.xml").toPath(), StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("<testobject name=\"([^\"]*)\"[^>]*? id=\"" + testObject + "\"").matcher(moduleXml);
        File idb = new File(folder, ".database/.idb");
        if (!name.find() || !new File(idb, "module.midb.xml").isFile()) {
            System.err.println("exp32: test object " + testObject + " not found in " + folder);
            return result;
        }
        Element midb = xml(new File(idb, "module.midb.xml"));
        Map<Long, Element> variables = variables(midb);
        Element function = function(idb, midb, name.group(1));
        if (function == null) {
            System.err.println("exp32: no interface of function " + name.group(1));
            return result;
        }
        // the interface objects: parameters in order, return value, global variables
        List<Long> parameters = new ArrayList<>();
        Map<Long, Scalar> objects = objects(function, variables, parameters);
        if (objects == null) {
            System.err.println("exp32: function " + name.group(1) + " has a parameter of another type than an integer");
            return result;
        }
        // the driver: per step set the inputs, call the function, print "<step> <object id> <value>" per output
        List<String> command = new ArrayList<>(List.of(System.getenv().getOrDefault("CC", "gcc"), "-w", "-o", "driver"));
        if (c1 != null) {
            c1.function = c1.name = name.group(1);
        }
        StringBuilder c = header(moduleXml, command).append("void exp32_trace(long id) { printf(\"T %ld %ld\\n\", exp32_step, id); }\n");
        StringBuilder stubs = new StringBuilder("void exp32_trace(long id);\n");
        Map<String, String> usercode = usercode(name.group(1), idb, midb, c, stubs);
        Map<Long, String> numbers = numbers(folder, testObject);
        c.append("int main(void) {\n");
        for (Map.Entry<Long, String[]> step : steps.entrySet()) {
            Map<Long, String[]> inputs = values(step.getValue()[0]);
            StringBuilder call = new StringBuilder();
            for (Map.Entry<Long, Scalar> o : objects.entrySet()) {
                String[] input = inputs.get(o.getKey());
                BigInteger value = input == null ? null : number(input[3]);
                if (input != null && value == null) {
                    call = null; // an input the driver cannot set: the step is not run
                    break;
                }
                if (value != null && o.getValue().name() != null && !parameters.contains(o.getKey())
                        && (o.getValue().passing() & (PASS_IN | PASS_INOUT)) != 0) {
                    call.append("  ").append(o.getValue().name()).append(" = ").append(literal(value)).append(";\n");
                }
            }
            if (call == null) {
                continue;
            }
            List<String> arguments = new ArrayList<>();
            for (long p : parameters) {
                String[] input = inputs.get(p);
                arguments.add(input == null ? "0" : literal(number(input[3])));
            }
            Scalar ret = objects.values().stream().filter(o -> o.name() == null).findFirst().orElse(null);
            call.append("  exp32_step = ").append(step.getKey()).append(";\n").append(numbers.getOrDefault(step.getKey(), ""))
                    .append("#line 1 \"prolog\"\n").append(step.getValue()[2])
                    .append("  { ").append(ret == null ? "" : "long long exp32_ret = (long long) ").append(name.group(1))
                    .append("(").append(String.join(", ", arguments)).append(");\n");
            for (Map.Entry<Long, Scalar> o : objects.entrySet()) {
                if ((o.getValue().passing() & (PASS_OUT | PASS_INOUT)) != 0) {
                    call.append("    ").append(print(step.getKey(), o.getKey(), o.getValue()));
                }
            }
            traces.put(step.getKey(), new ArrayList<>());
            c.append(call).append("#line 1 \"epilog\"\n").append(step.getValue()[3])
                    .append(c1 == null ? "" : "    exp32_c1_dump(" + step.getKey() + ");\n").append("    fflush(stdout); }\n");
        }
        c.append("  return 0;\n}\n");
        File work = Files.createTempDirectory("exp32").toFile();
        try {
            for (Map.Entry<String, String> file : usercode.entrySet()) {
                Files.writeString(new File(work, file.getKey()).toPath(), file.getValue(), StandardCharsets.ISO_8859_1);
            }
            if (!compile(work, c, stubs, command)) {
                return null;
            }
            for (String line : execute(work)) {
                String[] f = line.split(" ");
                if (c1 != null && c1.count(f)) {
                    continue;
                }
                if (f.length == 3 && f[0].equals("T")) {
                    traces.get(Long.parseLong(f[1])).add(Long.parseLong(f[2]));
                    continue;
                }
                if (f.length > 2 && f[0].equals("M")) {
                    macros.computeIfAbsent(Long.parseLong(f[1]), k -> new StringBuilder()).append(line.split(" ", 3)[2]).append('\n');
                    continue;
                }
                if (f.length == 3) {
                    result.computeIfAbsent(Long.parseLong(f[0]), k -> new LinkedHashMap<>()).put(Long.parseLong(f[1]), f[2]);
                }
            }
        } finally {
            delete(work);
        }
        return result;
    }

    /**
     * Runs the scenarios of the component test object's scenario.xml that notRun names, one
     * driver run each (see the header), and writes their call traces, evaluation macro results and
     * the actual values of their time steps; those run are taken out of notRun.
     */
    private static void scenarios(Connection connection, File folder, long testObject, File file, Set<String> notRun) throws Exception {
        String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                text.contains("<project") ? text : "<project>" + text))).getDocumentElement(); // no project settings saved yet
        String moduleXml = Files.readString(new File(folder, "module.xml").toPath(), StandardCharsets.UTF_8);
        File idb = new File(folder, ".database/.idb");
        Element midb = xml(new File(idb, "module.midb.xml"));
        Map<Long, Element> variables = variables(midb);
        Element scenarios = function(idb, midb, "Scenarios");
        Map<Long, Scalar> globals = scenarios == null ? null : objects(scenarios, variables, new ArrayList<>());
        if (globals == null) {
            System.err.println("exp32: no interface of the function Scenarios in " + idb);
            return;
        }
        // the test data of the time steps by ts_id: input and expected values
        Map<Long, String[]> data = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "select ts_id, input_data, expected_data from testdata where to_id = ? and ts_id < 0")) {
            statement.setLong(1, testObject);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    data.put(rows.getLong(1), new String[] {block(rows.getBytes(2)), block(rows.getBytes(3))});
                }
            }
        }
        List<String> command = new ArrayList<>(List.of(System.getenv().getOrDefault("CC", "gcc"), "-w", "-o", "driver"));
        if (c1 != null) {
            c1.name = "Scenarios";
        }
        StringBuilder c = header(moduleXml, command);
        c.append("void exp32_trace(long id) { printf(\"T %ld\\n\", id); }\n");
        StringBuilder stubs = new StringBuilder("void exp32_trace(long id);\n"); // called functions: weak stubs tracing their call
        Set<String> called = new HashSet<>();
        for (Element call : elements(scenarios, "call")) {
            called.add(call.getAttribute("id"));
        }
        for (Element f : elements(midb, "func")) {
            if ((Integer.parseInt("0" + f.getAttribute("scp")) & 8) != 0 && called.contains(f.getAttribute("id"))) {
                stubs.append(String.format("__attribute__((weak)) long long %s(void) { exp32_trace(%s); return 0; }\n",
                        f.getAttribute("nam"), f.getAttribute("id")));
            }
        }
        long unit = nanoseconds(project.getAttribute("timeunit"), 1000000);
        int width = project.getAttribute("timestep").isEmpty() ? 10 : Integer.parseInt(project.getAttribute("timestep"));
        Element mode = variables.get(Long.parseLong("0" + project.getAttribute("mode_var_id")));
        c.append("static void exp32_tasks(long long ns) {\n");
        for (Element task : elements(project, "worktask")) {
            String call = call(idb, midb, variables, Long.parseLong(task.getAttribute("func_id")), Map.of());
            if (!task.getAttribute("type").equals("time") || call == null) {
                System.err.println("exp32: work task " + task.getAttribute("func_id") + " left out");
                continue;
            }
            long u = nanoseconds(task.getAttribute("timeunit"), unit), start = Long.parseLong(task.getAttribute("start")) * u;
            String value = task.getAttribute("mode");
            c.append(String.format("  if (ns >= %dLL && (ns - %dLL) %% %dLL == 0%s) { %s; }\n", start, start,
                    Math.max(1, Long.parseLong(task.getAttribute("cycle"))) * u, mode == null || value.isEmpty() || value.equals("-1")
                    ? "" : " && (long long) " + mode.getAttribute("nam") + " == " + value + "LL", call));
        }
        c.append("}\n");
        // one function per scenario: the initial time step, then one tick per time step width
        Map<String, Element> run = new LinkedHashMap<>();
        for (Element scenario : elements(project, "scenario")) {
            String id = scenario.getAttribute("id");
            if (!notRun.contains(id) || run.containsKey(id)) {
                continue;
            }
            c.append("static void exp32_scenario_").append(run.size()).append("(void) {\n  exp32_step = ").append(id).append(";\n");
            StringBuilder init = new StringBuilder(), ticks = new StringBuilder(), checks = new StringBuilder();
            for (Element step : elements(scenario, "step")) {
                int time = Integer.parseInt(step.getAttribute("time"));
                long ts = -Math.abs(Long.parseLong(step.getAttribute("id")));
                String[] values = data.getOrDefault(ts, new String[] {"", ""});
                StringBuilder body = time < 0 ? init : ticks.append("    case ").append(time).append(": {\n");
                for (Map.Entry<Long, String[]> input : values(values[0]).entrySet()) {
                    body.append(set(globals.get(input.getKey()), input.getValue()[3]));
                }
                int position = 0;
                for (Node node = step.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (!(node instanceof Element) || List.of("evalmacro", "testdata_state", "calltraces").contains(node.getNodeName())) {
                        continue;
                    }
                    Element child = (Element) node;
                    if (child.getTagName().equals("functioncall")) {
                        Map<Long, String> arguments = new LinkedHashMap<>();
                        for (Node p = child.getFirstChild(); p != null; p = p.getNextSibling()) {
                            if (p.getNodeName().equals("parameter")) {
                                String value = ((Element) p).getAttribute("value");
                                arguments.put(Long.parseLong(((Element) p).getAttribute("id")), value.substring(value.indexOf('#') + 1));
                            }
                        }
                        String call = call(idb, midb, variables, Long.parseLong(child.getAttribute("id")), arguments);
                        if (call == null) {
                            System.err.println("exp32: call of function " + child.getAttribute("id") + " left out");
                        }
                        body.append("      ").append(call == null ? "" : call).append(";\n");
                    } else if (child.getTagName().equals("setvariable")) {
                        body.append(set(globals.get(Long.parseLong(child.getAttribute("id"))), child.getAttribute("value")));
                    } else if (child.getTagName().equals("usercode")) {
                        String code = child.getAttribute("plaincode").isEmpty() ? child.getAttribute("code") : child.getAttribute("plaincode");
                        body.append(String.format("      exp32_function = %d; exp32_position = %d;\n#line 1 \"usercode\"\n      { %s\n      }\n",
                                0x80000000 | time, position, code));
                    }
                    position++;
                }
                StringBuilder check = time < 0 ? init : checks.append("    case ").append(time).append(":\n");
                for (Long object : values(values[1]).keySet()) {
                    Scalar s = globals.get(object);
                    if (s != null && (s.passing() & (PASS_OUT | PASS_INOUT)) != 0) {
                        check.append("      ").append(print(ts, object, s));
                    }
                }
                if (time >= 0) {
                    body.append("      break; }\n");
                    check.append("      break;\n");
                }
            }
            int duration = Integer.parseInt("0" + scenario.getAttribute("duration"));
            c.append("  exp32_trace(-1);\n").append(init).append("  for (long t = 0; t <= ").append(duration / width)
                    .append("; t++) {\n    exp32_trace(-3);\n    switch (t) {\n").append(ticks).append("    }\n    exp32_tasks(t * ")
                    .append(width * unit).append("LL);\n    switch (t) {\n").append(checks)
                    .append("    }\n    exp32_trace(-4);\n    fflush(stdout);\n  }\n")
                    .append(c1 == null ? "" : "  exp32_c1_dump(" + id + ");\n  fflush(stdout);\n").append("}\n");
            run.put(id, scenario);
        }
        c.append("int main(int argc, char **argv) {\n  int n = -1;\n  sscanf(argv[1], \"%d\", &n);\n  switch (n) {\n");
        for (int i = 0; i < run.size(); i++) {
            c.append("  case ").append(i).append(": exp32_scenario_").append(i).append("(); break;\n");
        }
        c.append("  }\n  return 0;\n}\n");
        File work = Files.createTempDirectory("exp32").toFile();
        try (PreparedStatement exists = connection.prepareStatement("select count(*) from testdata where to_id = ? and ts_id = ?");
                PreparedStatement insert = connection.prepareStatement("insert into testdata (to_id, ts_id) values (?, ?)");
                PreparedStatement trace = connection.prepareStatement("update testdata set actual_calltrace = ? where to_id = ? and ts_id = ?");
                PreparedStatement results = connection.prepareStatement("update testdata set eval_macros_results = ? where to_id = ? and ts_id = ?");
                PreparedStatement actuals = connection.prepareStatement("update testdata set actual_data = ? where to_id = ? and ts_id = ?")) {
            if (!compile(work, c, stubs, command)) {
                return;
            }
            int index = 0;
            for (Map.Entry<String, Element> scenario : run.entrySet()) {
                StringBuilder macros = null;
                List<Long> ids = new ArrayList<>();
                Map<Long, Map<Long, String>> outputs = new LinkedHashMap<>();
                for (String line : execute(work, Integer.toString(index++))) {
                    String[] f = line.split(" ");
                    if (c1 != null && c1.count(f)) {
                        continue;
                    }
                    if (f.length == 2 && f[0].equals("T")) {
                        ids.add(Long.parseLong(f[1]));
                    } else if (f.length > 2 && f[0].equals("M")) {
                        macros = (macros == null ? new StringBuilder() : macros).append(line.split(" ", 3)[2]).append('\n');
                    } else if (f.length == 3) {
                        outputs.computeIfAbsent(Long.parseLong(f[0]), k -> new LinkedHashMap<>()).put(Long.parseLong(f[1]), f[2]);
                    }
                }
                if (ids.isEmpty()) {
                    System.err.println("exp32: scenario " + scenario.getKey() + " printed nothing");
                    continue;
                }
                String calls = calls(ids);
                long key = Long.parseLong(scenario.getKey());
                exists.setLong(1, testObject);
                exists.setLong(2, key);
                try (ResultSet rows = exists.executeQuery()) {
                    if (rows.next() && rows.getInt(1) == 0) {
                        insert.setLong(1, testObject);
                        insert.setLong(2, key);
                        insert.executeUpdate();
                    }
                }
                for (PreparedStatement update : List.of(trace, results)) {
                    store(update, update == trace ? calls : macros);
                    update.setLong(2, testObject);
                    update.setLong(3, key);
                    update.executeUpdate();
                }
                for (Element step : elements(scenario.getValue(), "step")) {
                    long ts = -Math.abs(Long.parseLong(step.getAttribute("id")));
                    if (data.containsKey(ts)) {
                        StringBuilder actual = new StringBuilder();
                        store(actuals, evaluate(data.get(ts)[1], outputs.get(ts), actual) == null ? null : actual);
                        actuals.setLong(2, testObject);
                        actuals.setLong(3, ts);
                        actuals.executeUpdate();
                    }
                }
                notRun.remove(scenario.getKey());
            }
        } finally {
            delete(work);
        }
    }

    /** The C assignment of a literal value to a global variable that takes input, or "" if it cannot be set. */
    private static String set(Scalar variable, String value) {
        BigInteger number = number(value.substring(value.indexOf('#') + 1));
        if (variable == null || variable.name() == null || number == null || (variable.passing() & (PASS_IN | PASS_INOUT)) == 0) {
            System.err.println("exp32: value " + value + " left out");
            return "";
        }
        return "      " + variable.name() + " = " + literal(number) + ";\n";
    }

    /**
     * The traced C call of the function of the id with the argument values by parameter id (0 where
     * none is given); null if it has a parameter of another type or a value the driver cannot pass.
     */
    private static String call(File idb, Element midb, Map<Long, Element> variables, long id, Map<Long, String> arguments) throws Exception {
        String name = null;
        for (Element f : elements(midb, "func")) {
            if (f.getAttribute("id").equals(Long.toString(id))) {
                name = f.getAttribute("nam");
            }
        }
        Element function = name == null ? null : function(idb, midb, name);
        List<Long> parameters = new ArrayList<>();
        if (function == null || objects(function, variables, parameters) == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (long p : parameters) {
            String value = arguments.getOrDefault(p, "");
            BigInteger number = value.isEmpty() ? BigInteger.ZERO : number(value);
            if (number == null) {
                return null;
            }
            values.add(literal(number));
        }
        return "exp32_trace(" + id + "); " + name + "(" + String.join(", ", values) + ")";
    }

    /** Nanoseconds of a time unit (s, ms, µs, us, ns); otherwise the default. */
    private static long nanoseconds(String unit, long otherwise) {
        switch (unit) {
            case "s": return 1000000000L;
            case "ms": return 1000000L;
            case "\u00b5s": case "us": return 1000L;
            case "ns": return 1L;
            default: return otherwise;
        }
    }

    /**
     * The user code the program wrote for the test object into its working folder, as the driver
     * uses it; the files to write beside the driver by name. The driver includes the slave header
     * ts_<test object>_s.h (the current test case and test step numbers) and, after the sources,
     * the user code source ts_<test object>_usr.c (its definitions; it includes the declarations of
     * ts_<test object>_usr.h). Called external functions get weak stubs: one whose interface is
     * integer and character scalars and that has stub code (ts_<test object>_<function id>.stub,
     * after the declarations of ts_<test object>_declarations.stub) runs that code, returning 0
     * where the code returns nothing; the others return 0.
     */
    private static Map<String, String> usercode(String testObject, File idb, Element midb, StringBuilder c, StringBuilder stubs)
            throws Exception {
        Map<String, String> files = new LinkedHashMap<>();
        String prefix = "ts_" + testObject;
        files.put(prefix + "_s.h", "#ifndef EXP32_SLAVE\n#define EXP32_SLAVE\ntypedef unsigned int TESSY_uint32;\n"
                + "extern TESSY_uint32 TS_CURRENT_TESTCASE, TS_CURRENT_TESTSTEP;\n#endif\n");
        c.append("#include \"").append(prefix).append("_s.h\"\nvoid exp32_stub_reset(void);\n");
        for (String name : List.of("_usr.h", "_usr.c")) {
            File template = new File(workingFolder, prefix + name + ".template");
            if (template.isFile()) {
                files.put(prefix + name, Files.readString(template.toPath(), StandardCharsets.ISO_8859_1));
            }
        }
        c.append(files.containsKey(prefix + "_usr.c") ? "#include \"" + prefix + "_usr.c\"\n" : "");
        stubs.append("#include \"").append(prefix).append("_s.h\"\nTESSY_uint32 TS_CURRENT_TESTCASE, TS_CURRENT_TESTSTEP;\n");
        File declarations = new File(workingFolder, prefix + "_declarations.stub");
        stubs.append(declarations.isFile() ? Files.readString(declarations.toPath(), StandardCharsets.ISO_8859_1) : "");
        StringBuilder reset = new StringBuilder("void exp32_stub_reset(void) {\n");
        for (Element f : elements(midb, "func")) {
            if ((Integer.parseInt("0" + f.getAttribute("scp")) & 8) == 0) {
                continue;
            }
            File file = new File(workingFolder, prefix + "_" + f.getAttribute("id") + ".stub");
            String code = file.isFile() ? Files.readString(file.toPath(), StandardCharsets.ISO_8859_1) : "";
            String signature = signature(xml(new File(idb, String.format("%08X.fidb.xml", Long.parseLong(f.getAttribute("id"))))));
            if (code.isBlank() || signature == null) {
                stubs.append("__attribute__((weak)) long long ").append(f.getAttribute("nam")).append("(void) { exp32_trace(")
                        .append(f.getAttribute("id")).append("); return 0; }\n");
                continue;
            }
            Matcher count = Pattern.compile("extern (.+) (ts_\\w+_callcount);").matcher(code);
            if (count.find()) { // the call counter the stub code counts
                stubs.append(count.group(1)).append(' ').append(count.group(2)).append(";\n");
                reset.append("  ").append(count.group(2)).append(" = 0;\n");
            }
            stubs.append("__attribute__((weak)) ").append(signature).append(" {\n  exp32_trace(").append(f.getAttribute("id")).append(");\n").append(code)
                    .append(signature.startsWith("void ") ? "" : "  return 0;\n").append("}\n");
        }
        stubs.append(reset).append("}\n");
        return files;
    }

    /** The C declaration of a function whose interface is integer and character scalars ("int f(char c)"), or null. */
    private static String signature(Element function) {
        List<String> parameters = new ArrayList<>();
        for (Element p : elements(function, "parm")) {
            String type = C_TYPES.get(Integer.parseInt("0" + p.getAttribute("tc")));
            if (type == null) {
                return null;
            }
            parameters.add(type + " " + p.getAttribute("nam"));
        }
        List<Element> ret = elements(function, "ret");
        String type = ret.isEmpty() || ret.get(0).getAttribute("tc").equals(Integer.toString(TC_VOID)) ? "void"
                : C_TYPES.get(Integer.parseInt("0" + ret.get(0).getAttribute("tc")));
        return type == null ? null : type + " " + function.getAttribute("nam") + "(" + (parameters.isEmpty() ? "void"
                : String.join(", ", parameters)) + ")";
    }

    /**
     * The statements setting the current test case and test step numbers by step id (the id the
     * test data is stored under: its foreign id, if it has one), from the test object's
     * testobject.xml; none if it is missing.
     */
    private static Map<Long, String> numbers(File folder, long testObject) throws Exception {
        Map<Long, String> result = new HashMap<>();
        File file = new File(folder, String.format(".database/.tdb/%08X/testobject.xml", testObject));
        for (Element testCase : file.isFile() ? elements(xml(file), "testcase") : List.<Element>of()) {
            List<Element> steps = elements(testCase, "teststep");
            for (int i = 0; i < steps.size(); i++) {
                long foreign = Long.parseLong("0" + steps.get(i).getAttribute("foreign_id"));
                result.put(foreign != 0 ? foreign : Long.parseLong(steps.get(i).getAttribute("id")), String.format(
                        "  TS_CURRENT_TESTCASE = %s; TS_CURRENT_TESTSTEP = %d; exp32_stub_reset();\n",
                        testCase.getAttribute("testcase_number"), i + 1));
            }
        }
        return result;
    }

    /**
     * The id in the project of each step by the id its test data is stored under (its foreign id,
     * if it has one), from the test object's testobject.xml; none if it is missing.
     */
    private static Map<Long, Long> ids(File folder, long testObject) throws Exception {
        Map<Long, Long> result = new HashMap<>();
        File file = new File(folder, String.format(".database/.tdb/%08X/testobject.xml", testObject));
        for (Element step : file.isFile() ? elements(xml(file), "teststep") : List.<Element>of()) {
            long id = Long.parseLong(step.getAttribute("id")), foreign = Long.parseLong("0" + step.getAttribute("foreign_id"));
            result.put(foreign != 0 ? foreign : id, id);
        }
        return result;
    }

    /** The variable declarations of module.midb.xml by id. */
    private static Map<Long, Element> variables(Element midb) {
        Map<Long, Element> variables = new LinkedHashMap<>();
        for (Element v : elements(midb, "var")) {
            variables.put(Long.parseLong(v.getAttribute("id")), v);
        }
        return variables;
    }

    /** The interface (NNNNNNNN.fidb.xml) of the module's function of the name, or null. */
    private static Element function(File idb, Element midb, String name) throws Exception {
        Element function = null;
        for (Element f : elements(midb, "func")) {
            if (f.getAttribute("nam").equals(name)) {
                function = xml(new File(idb, String.format("%08X.fidb.xml", Long.parseLong(f.getAttribute("id")))));
            }
        }
        return function;
    }

    /**
     * The integer and character scalars of the function's interface by id, the parameter ids in
     * order added to parameters; null if a parameter is of another type.
     */
    private static Map<Long, Scalar> objects(Element function, Map<Long, Element> variables, List<Long> parameters) {
        Map<Long, Scalar> objects = new LinkedHashMap<>();
        for (Element e : elements(function, "*")) {
            Element declared = e.getTagName().equals("var") ? variables.get(Long.parseLong(e.getAttribute("id"))) : e;
            if (!List.of("parm", "ret", "var").contains(e.getTagName()) || declared == null || e.getAttribute("pas").isEmpty()
                    || declared.getAttribute("tc").isEmpty()) { // e.g. the parameters of a plot
                continue;
            }
            long id = Long.parseLong(e.getAttribute("id"));
            int type = Integer.parseInt(declared.getAttribute("tc"));
            if (e.getTagName().equals("parm")) {
                parameters.add(id);
                if (!INTEGERS.contains(type)) {
                    return null;
                }
            }
            if (INTEGERS.contains(type)) {
                objects.put(id, new Scalar(e.getTagName().equals("ret") ? null : declared.getAttribute("nam"), type,
                        Integer.parseInt(e.getAttribute("pas"))));
            }
        }
        return objects;
    }

    /**
     * The start of a driver: the module's source files (their folders added to the compiler
     * command) and the evaluation macros, each printing one result line "M <step> <macro result>".
     */
    private static StringBuilder header(String moduleXml, List<String> command) throws Exception {
        StringBuilder c = new StringBuilder("#include <stdio.h>\n#include <string.h>\n#define main exp32_module_main\n");
        StringBuilder sources = new StringBuilder();
        Matcher source = Pattern.compile("<source [^>]*?path=\"([^\"]*)\"").matcher(moduleXml);
        while (source.find()) {
            // with C1 instrumentation the instrumented copy of the file, written beside the driver
            sources.append("#include \"").append(c1 == null ? source.group(1).replace("\\", "\\\\")
                    : c1.instrument(new File(source.group(1)))).append("\"\n");
            command.add("-I" + new File(source.group(1)).getParent());
        }
        if (c1 != null) {
            Matcher module = Pattern.compile("<module name=\"([^\"]*)\"").matcher(moduleXml);
            c1.module = module.find() ? module.group(1) : "";
            c.append(c1.counters());
        }
        c.append(sources).append("#undef main\n");
        if (c1 != null) {
            c.append(c1.dump());
        }
        c.append("static long exp32_step;\nstatic int exp32_function, exp32_position = -1;\nstatic int exp32_op(const char *o) {\n"
                + "  const char *ops[] = {\"==\", \"!=\", \">=\", \"<=\", \">\", \"<\"};\n"
                + "  for (int i = 0; i < 6; i++) if (!strcmp(o, ops[i])) return i + 1;\n  return 0;\n}\n"
                + "#define EXP32_EVAL(code, c, t, u, a, op, e) printf(\"M %ld 0 %d %d %d %d 0 %\" u \" %\" u \" %s\\n\", exp32_step, "
                + "exp32_function, exp32_position < 0 ? __LINE__ : exp32_position, code, "
                + "exp32_op(#op), (t) (c) (a), (t) (c) (e), #a \" \" #op \" \" #e)\n");
        String[][] evals = {{"S8", "8", "signed char"}, {"S16", "9", "short"}, {"S32", "10", "int"}, {"S64", "21", "long long"},
            {"U8", "5", "unsigned char"}, {"U16", "6", "unsigned short"}, {"U32", "7", "unsigned int"}, {"U64", "22", "unsigned long long"}};
        for (String[] e : evals) {
            boolean unsigned = e[0].startsWith("U");
            c.append(String.format("#define TESSY_EVAL_%s(a, op, e) EXP32_EVAL(%s, %s, %s long long, \"%s\", a, op, e)\n",
                    e[0], e[1], e[2], unsigned ? "unsigned" : "signed", unsigned ? "llu" : "lld"));
        }
        return c;
    }

    /** The C statement printing "<step> <object id> <value>" for a scalar output. */
    private static String print(long step, long object, Scalar s) {
        boolean unsigned = UNSIGNED.contains(s.type());
        return String.format("printf(\"%d %d %%%s\\n\", (%s long long) %s);\n", step, object,
                unsigned ? "llu" : "lld", unsigned ? "unsigned" : "signed", s.name() == null ? "exp32_ret" : s.name());
    }

    /** Compiles driver.c and stubs.c in the folder; false, with the compiler's messages, if they do not compile. */
    private static boolean compile(File work, CharSequence c, CharSequence stubs, List<String> command) throws Exception {
        Files.writeString(new File(work, "driver.c").toPath(), c);
        Files.writeString(new File(work, "stubs.c").toPath(), stubs);
        if (c1 != null) {
            for (Map.Entry<String, String> copy : c1.copies.entrySet()) {
                Files.writeString(new File(work, copy.getKey()).toPath(), copy.getValue(), StandardCharsets.ISO_8859_1);
            }
        }
        command.add("driver.c");
        command.add("stubs.c");
        Process gcc = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
        String messages = new String(gcc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (gcc.waitFor() != 0) {
            String message = "exp32: the test driver does not compile:\n" + messages;
            System.err.println(message);
            // also to the program's message server (its Console and problems), where it published a port
            int port = Preferences.userRoot().node("Obbebex/Tessy-31/MessageServer").getInt("Port", 0);
            if (port != 0) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    for (String line : message.split("\n")) { // a message a line: each `file:line: error:` line is a problem
                        byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
                    }
                }
            }
            return false;
        }
        return true;
    }

    /** Runs the compiled driver in the folder (30 seconds at most); its output lines. */
    private static List<String> execute(File work, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(work, "driver").getPath()));
        command.addAll(List.of(arguments));
        File output = new File(work, "output");
        Process driver = new ProcessBuilder(command).directory(work).redirectOutput(output).start();
        if (!driver.waitFor(30, TimeUnit.SECONDS)) {
            driver.destroyForcibly().waitFor();
        }
        return Files.readAllLines(output.toPath());
    }

    private static void delete(File work) {
        for (File f : work.listFiles()) {
            f.delete();
        }
        work.delete();
    }

    /**
     * Compares the expected values of a step with its outputs and appends their actual value
     * rows; whether all passed, or null if none was compared.
     */
    private static Boolean evaluate(String expected, Map<Long, String> outputs, StringBuilder actual) {
        Boolean result = null;
        for (Map.Entry<Long, String[]> e : values(expected).entrySet()) {
            String[] v = e.getValue();
            String output = outputs == null ? null : outputs.get(e.getKey());
            int mode = v[1] == null ? 1 : Integer.parseInt(v[1].split("#")[1]);
            if (output == null || (Integer.parseInt(v[2]) & 8) != 0 || mode == 8) {
                continue;
            }
            Boolean passed = compare(new BigInteger(output), mode, (v[1] + "#").split("#").length > 2
                    ? v[3] + "#" + v[1].split("#")[2] : v[3]);
            if (passed != null) {
                actual.append("V ").append(v[0]).append(' ').append(e.getKey()).append(' ').append(passed ? 16 : 0)
                        .append(' ').append(output).append('\n');
                result = (result == null || result) && passed;
            }
        }
        return result;
    }

    /** The result of the evaluation mode (TDBEvaluationMode numbers) on the value, null if not known. */
    private static Boolean compare(BigInteger value, int mode, String expected) {
        if (mode == 7) { // range: "lo:hi" or "lo#hi" items, separated by ','
            for (String item : expected.split(",")) {
                String[] bounds = item.split("[:#]");
                BigInteger low = number(bounds[0]), high = number(bounds[bounds.length - 1]);
                if (low == null || high == null) {
                    return null;
                }
                if (value.compareTo(low) >= 0 && value.compareTo(high) <= 0) {
                    return true;
                }
            }
            return false;
        }
        String[] diff = expected.split("#");
        BigInteger x = number(diff[0]);
        if (x == null) {
            return null;
        }
        int c = value.compareTo(x);
        switch (mode) {
            case 0: case 1: return c == 0;
            case 2: return c != 0;
            case 3: return c >= 0;
            case 4: return c <= 0;
            case 5: return c > 0;
            case 6: return c < 0;
            case 9: case 10: case 11:
                BigInteger tolerance = diff.length > 1 ? number(diff[1]) : BigInteger.ZERO;
                return tolerance == null ? null : value.subtract(x).abs().compareTo(tolerance) <= 0;
            default: return null;
        }
    }

    /** An integer or character literal as a number (decimal, 0x hex, 0 octal, 'c'), or null. */
    private static BigInteger number(String text) {
        String t = text.trim().replaceFirst("[uUlL]+$", "");
        Matcher m = Pattern.compile("([-+]?)(0[xX][0-9a-fA-F]+|0[0-7]*|[1-9][0-9]*|'(\\\\?.)')").matcher(t);
        if (!m.matches()) {
            return null;
        }
        String digits = m.group(2);
        BigInteger n = m.group(3) != null ? BigInteger.valueOf(m.group(3).charAt(m.group(3).length() - 1))
                : digits.matches("0[xX].*") ? new BigInteger(digits.substring(2), 16)
                : digits.length() > 1 && digits.startsWith("0") ? new BigInteger(digits.substring(1), 8) : new BigInteger(digits);
        return m.group(1).equals("-") ? n.negate() : n;
    }

    private static String literal(BigInteger value) {
        return value.signum() < 0 ? "(" + value + "LL)" : value + "ULL";
    }

    private static Element xml(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static File findDatabase(File folder, String name, int depth) {
        File[] children = folder.listFiles(File::isDirectory);
        if (children == null || depth == 0) {
            return null;
        }
        for (File child : children) {
            File database = new File(child, ".database/DERBY");
            if (child.getName().equalsIgnoreCase(name) && database.isDirectory()) {
                return database;
            }
        }
        for (File child : children) {
            File database = findDatabase(child, name, depth - 1);
            if (database != null) {
                return database;
            }
        }
        return null;
    }

    private static void send(DatagramSocket socket, InetAddress host, int port, String telegram) throws Exception {
        byte[] data = telegram.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(data, data.length, host, port));
        try {
            socket.receive(new DatagramPacket(new byte[1], 1));
        } catch (SocketTimeoutException e) {
            System.err.println("exp32: no acknowledgement for `" + telegram + "`");
        }
    }

    /**
     * The branch (C1) coverage of a run: the functions of the module's source files parsed and
     * instrumented, the counts of the test steps or scenarios, and the flow and coverage files of
     * the run for the coverage viewer (see the header).
     */
    static final class C1 {
        private static final Set<String> KEYWORDS = Set.of("if", "else", "while", "do", "for", "switch", "case", "default",
                "break", "continue", "return", "goto", "sizeof", "typedef", "struct", "union", "enum", "__attribute__");
        private static final Set<String> PUNCTUATORS = Set.of("->", "++", "--", "<<", ">>", "<=", ">=", "==", "!=", "&&", "||",
                "*=", "/=", "%=", "+=", "-=", "&=", "^=", "|=", "##");

        final File work;
        final boolean testObjectOnly;
        /** The folder of the module (module.xml, .database), the test object's function (null: the scenarios), names. */
        File folder;
        String function, name = "", module = "";
        int branches, conditions, functions;
        /** The instrumented copies of the source files by their file name in the driver's folder. */
        final Map<String, String> copies = new LinkedHashMap<>();
        /** The counts by the key of the test step (or scenario) run: "b<branch id>" / "f<function id>" -> count. */
        final Map<Long, Map<String, Long>> counts = new LinkedHashMap<>();
        private final StringBuilder flow = new StringBuilder();
        private final List<String> files = new ArrayList<>();

        // the source file and function being parsed
        private String src;
        private final List<int[]> tk = new ArrayList<>(); // tokens: start and end offset
        private int[] match; // index of the matching bracket of a bracket token, -1 for others
        private final List<Integer> lines = new ArrayList<>(); // offsets of the line starts
        private final List<Object[]> inserts = new ArrayList<>(); // {offset, text} of the function
        private final StringBuilder conds = new StringBuilder(), brs = new StringBuilder();
        private final Map<String, Integer> labels = new HashMap<>();
        private final Deque<Switch> switches = new ArrayDeque<>();

        /** A switch statement being parsed: its condition id and its case labels {label token, colon token, branch id}. */
        private record Switch(int condition, List<int[]> cases) { }

        C1(File work, boolean testObjectOnly) {
            this.work = work;
            this.testObjectOnly = testObjectOnly;
        }

        /** The file name of the instrumented copy of the source file (its function bodies as the header says). */
        String instrument(File file) throws Exception {
            src = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
            files.add(file.getAbsolutePath());
            List<Object[]> all = new ArrayList<>();
            if (tokens()) {
                int declaration = 0;
                for (int i = 0; i < tk.size(); i++) {
                    if (t(i).equals(";")) {
                        declaration = i + 1;
                    }
                    if (!t(i).equals("{") || i == 0 || t(i - 1).startsWith("\"")) { // not extern "C" {
                        continue;
                    }
                    int q = i - 1;
                    while (q > 0 && t(q).equals(")") && match[q] > 0 && t(match[q] - 1).equals("__attribute__")) {
                        q = match[q] - 2;
                    }
                    if (q >= 0 && t(q).equals(")") && name(match[q] - 1)) {
                        String f = t(match[q] - 1);
                        if (!testObjectOnly || function == null || f.equals(function)) {
                            function(f, declaration, i, file);
                            all.addAll(inserts);
                        }
                    }
                    i = match[i];
                    declaration = i + 1;
                }
            }
            all.sort((a, b) -> Integer.compare((int) a[0], (int) b[0]));
            StringBuilder copy = new StringBuilder("#line 1 \"" + file.getAbsolutePath().replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n");
            int at = 0;
            for (Object[] insert : all) {
                copy.append(src, at, (int) insert[0]).append(insert[1]);
                at = (int) insert[0];
            }
            String copyName = "exp32_c1_" + copies.size() + ".c";
            copies.put(copyName, copy.append(src.substring(at)).toString());
            return copyName;
        }

        /** Splits the source into tokens, leaving out comments and preprocessor lines; false if its brackets do not match. */
        private boolean tokens() {
            tk.clear();
            lines.clear();
            lines.add(0);
            int n = src.length();
            for (int i = 0; i < n; i++) {
                if (src.charAt(i) == '\n') {
                    lines.add(i + 1);
                }
            }
            boolean first = true; // at the first token of a line
            for (int i = 0; i < n; ) {
                char c = src.charAt(i);
                int start = i;
                if (c == '\n' || Character.isWhitespace(c)) {
                    first |= c == '\n';
                    i++;
                    continue;
                }
                if (src.startsWith("//", i)) {
                    while (i < n && src.charAt(i) != '\n') {
                        i++;
                    }
                    continue;
                }
                if (src.startsWith("/*", i)) {
                    int end = src.indexOf("*/", i + 2);
                    i = end < 0 ? n : end + 2;
                    continue;
                }
                if (c == '#' && first) { // a preprocessor line with its continuation lines
                    while (i < n && src.charAt(i) != '\n') {
                        if (src.startsWith("/*", i)) {
                            int end = src.indexOf("*/", i + 2);
                            i = end < 0 ? n : end + 2;
                        } else if (src.charAt(i) == '\\') {
                            for (i++; i < n && src.charAt(i) == '\r'; i++) { }
                            i++;
                        } else {
                            i++;
                        }
                    }
                    continue;
                }
                first = false;
                if (c == '"' || c == '\'') {
                    for (i++; i < n && src.charAt(i) != c && src.charAt(i) != '\n'; i++) {
                        if (src.charAt(i) == '\\') {
                            i++;
                        }
                    }
                    i = Math.min(i + 1, n);
                } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                    boolean number = Character.isDigit(c);
                    while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_' || src.charAt(i) == '$'
                            || (number && src.charAt(i) == '.'))) {
                        i++;
                    }
                } else {
                    i += src.startsWith("...", i) || src.startsWith("<<=", i) || src.startsWith(">>=", i) ? 3
                            : i + 1 < n && PUNCTUATORS.contains(src.substring(i, i + 2)) ? 2 : 1;
                }
                tk.add(new int[] {start, i});
            }
            match = new int[tk.size()];
            Arrays.fill(match, -1);
            Deque<Integer> open = new ArrayDeque<>();
            for (int i = 0; i < tk.size(); i++) {
                String x = t(i);
                if (x.equals("(") || x.equals("[") || x.equals("{")) {
                    open.push(i);
                } else if (x.equals(")") || x.equals("]") || x.equals("}")) {
                    if (open.isEmpty() || "([{".indexOf(t(open.peek())) != ")]}".indexOf(x)) {
                        System.err.println("exp32: unbalanced brackets (preprocessor conditionals?), not instrumented: line "
                                + position(tk.get(i)[0]));
                        return false;
                    }
                    match[i] = open.peek();
                    match[open.pop()] = i;
                }
            }
            return open.isEmpty();
        }

        /** Parses and instruments the function whose body starts at the token open; one that cannot be parsed is left out. */
        private void function(String f, int declaration, int open, File file) {
            int b = branches, c = conditions;
            inserts.clear();
            conds.setLength(0);
            brs.setLength(0);
            labels.clear();
            switches.clear();
            try {
                StringBuilder out = new StringBuilder();
                for (int q = open + 1; q < match[open]; ) {
                    q = statement(q, out);
                }
                int id = ++functions;
                insert(tk.get(open)[1], " exp32_fc[" + id + "]++;");
                flow.append(String.format("  <function id=\"%d\" name=\"%s\" file=\"%s\" from=\"%s\" to=\"%s\" body_from=\"%s\" inline=\"0\""
                        + " testobject=\"%d\" stubbed=\"0\">\n    <flow>\n", id, f, escape(file.getAbsolutePath()), from(declaration),
                        to(match[open]), from(open), function == null || f.equals(function) ? 1 : 0))
                        .append(out).append("    </flow>\n    <conditions>\n").append(conds).append("    </conditions>\n    <branches>\n")
                        .append(brs).append("    </branches>\n  </function>\n");
            } catch (RuntimeException e) {
                branches = b;
                conditions = c;
                inserts.clear();
                System.err.println("exp32: function " + f + " of " + file + " not instrumented: " + e);
            }
        }

        /** Parses the statement at the token p into flow elements and instruments it; the token after it. */
        private int statement(int p, StringBuilder out) {
            String x = t(p);
            switch (x) {
                case "{": {
                    for (int q = p + 1; q < match[p]; ) {
                        q = statement(q, out);
                    }
                    return match[p] + 1;
                }
                case ";":
                    return p + 1;
                case "if": {
                    int close = match[p + 1], condition = condition(p + 2, close - 1, null);
                    int then = ++branches, otherwise = ++branches;
                    decision(p + 1, close, then, otherwise);
                    StringBuilder a = new StringBuilder(), b = new StringBuilder();
                    int q = statement(close + 1, a), thenTo = q - 1, elseFrom = thenTo, elseTo = thenTo;
                    if (t(q).equals("else")) {
                        elseFrom = q + 1;
                        q = statement(q + 1, b);
                        elseTo = q - 1;
                    }
                    out.append(String.format("<if condition_id=\"%d\" from=\"%s\" to=\"%s\">\n<then from=\"%s\" to=\"%s\">\n%s</then>\n"
                            + "<else from=\"%s\" to=\"%s\">\n%s</else>\n</if>\n", condition, from(p), to(q - 1), from(close + 1), to(thenTo),
                            a, from(elseFrom), to(elseTo), b));
                    branch(then, "then", condition, null, close + 1, thenTo);
                    branch(otherwise, "else", condition, null, elseFrom, elseTo);
                    return q;
                }
                case "while": {
                    int close = match[p + 1], condition = condition(p + 2, close - 1, null), body = ++branches, exit = ++branches;
                    decision(p + 1, close, body, exit);
                    StringBuilder a = new StringBuilder();
                    int q = statement(close + 1, a);
                    loop(out, condition, false, p, q - 1, a, body, exit, close + 1, p + 2, close - 1);
                    return q;
                }
                case "do": {
                    StringBuilder a = new StringBuilder();
                    int q = statement(p + 1, a), close = match[q + 1];
                    if (!t(q).equals("while")) {
                        throw new IllegalStateException("do without while at " + from(q));
                    }
                    int condition = condition(q + 2, close - 1, null), body = ++branches, exit = ++branches;
                    decision(q + 1, close, body, exit);
                    loop(out, condition, true, p, close + 1, a, body, exit, p + 1, q + 2, close - 1);
                    return close + 2;
                }
                case "for": {
                    int open = p + 1, close = match[open], first = semicolon(open + 1), second = semicolon(first + 1);
                    if (first > open + 1) {
                        out.append(String.format("<statement text=\"%s;\" from=\"%s\" to=\"%s\"/>\n", text(open + 1, first - 1), from(open + 1),
                                to(first)));
                    }
                    boolean always = second == first + 1; // for (...; ; ...): only the body is a branch
                    int condition = condition(always ? first : first + 1, always ? second : second - 1, always ? "1" : null);
                    int body = ++branches, exit = always ? 0 : ++branches;
                    if (always) {
                        insert(tk.get(first)[1], " (exp32_c1[" + body + "]++, 1)");
                    } else {
                        decision(first, second, body, exit);
                    }
                    StringBuilder a = new StringBuilder();
                    int q = statement(close + 1, a);
                    if (second + 1 < close) {
                        a.append(String.format("<statement text=\"%s\" from=\"%s\" to=\"%s\"/>\n", text(second + 1, close - 1), from(second + 1),
                                to(close - 1)));
                    }
                    loop(out, condition, false, p, q - 1, a, body, exit, close + 1, first + 1, second - 1);
                    return q;
                }
                case "switch": {
                    int open = p + 1, close = match[open], condition = condition(open + 1, close - 1, null);
                    Switch s = new Switch(condition, new ArrayList<>());
                    switches.push(s);
                    StringBuilder a = new StringBuilder();
                    int q = close + 1;
                    if (t(q).equals("{")) {
                        String group = null; // the case or default element open
                        for (q++; q < match[close + 1]; ) {
                            if (t(q).equals("case") || t(q).equals("default")) {
                                a.append(group == null ? "" : "</" + group + ">\n");
                                group = t(q);
                                int colon = label(q, s);
                                a.append(String.format("<%s case_id=\"%d\" from=\"%s\" to=\"%s\">\n", group, s.cases().size(), from(q), to(colon)));
                                q = colon + 1;
                            } else {
                                q = statement(q, a);
                            }
                        }
                        a.append(group == null ? "" : "</" + group + ">\n");
                        q++;
                    } else {
                        q = statement(q, a);
                    }
                    switches.pop();
                    // the switch expression, evaluated once, counts the case it jumps to (or default / none)
                    StringBuilder dispatch = new StringBuilder("); ");
                    int otherwise = 0;
                    for (int[] k : s.cases()) {
                        if (t(k[0]).equals("default")) {
                            otherwise = k[2];
                            continue;
                        }
                        int range = k[0] + 1;
                        while (range < k[1] && !t(range).equals("...")) {
                            range++;
                        }
                        dispatch.append("if (").append(range == k[1] ? "exp32_v == (" + code(k[0] + 1, k[1] - 1) + ")"
                                : "exp32_v >= (" + code(k[0] + 1, range - 1) + ") && exp32_v <= (" + code(range + 1, k[1] - 1) + ")")
                                .append(") exp32_c1[").append(k[2]).append("]++; else ");
                    }
                    if (otherwise == 0) {
                        otherwise = ++branches;
                        branch(otherwise, "switch", condition, null, p, q - 1);
                    }
                    insert(tk.get(open)[1], "({ __auto_type exp32_v = +(");
                    insert(tk.get(close)[0], dispatch.append("exp32_c1[").append(otherwise).append("]++; exp32_v; })").toString());
                    out.append(String.format("<switch condition_id=\"%d\" text=\"%s\" from=\"%s\" to=\"%s\">\n%s</switch>\n", condition,
                            text(open + 1, close - 1), from(p), to(q - 1), a));
                    return q;
                }
                case "case":
                case "default": { // a case label inside a statement of the switch body
                    if (switches.isEmpty()) {
                        throw new IllegalStateException(x + " outside a switch at " + from(p));
                    }
                    int colon = label(p, switches.peek());
                    out.append(String.format("<%s case_id=\"%d\" from=\"%s\" to=\"%s\"/>\n", x, switches.peek().cases().size(), from(p), to(colon)));
                    return t(colon + 1).equals("}") ? colon + 1 : statement(colon + 1, out);
                }
                case "break":
                case "continue":
                    out.append(String.format("<%s from=\"%s\" to=\"%s\"/>\n", x, from(p), to(p + 1)));
                    return p + 2;
                case "goto":
                    out.append(String.format("<goto label_id=\"%d\" from=\"%s\" to=\"%s\"/>\n", labels.computeIfAbsent(t(p + 1), k -> labels.size() + 1),
                            from(p), to(p + 2)));
                    return p + 3;
                case "return": {
                    int end = semicolon(p);
                    out.append(String.format("<return from=\"%s\" to=\"%s\"><statement text=\"%s\" from=\"%1$s\" to=\"%2$s\"/></return>\n",
                            from(p), to(end), text(p, end)));
                    return end + 1;
                }
                default: {
                    if (name(p) && t(p + 1).equals(":")) {
                        out.append(String.format("<label label_id=\"%d\" from=\"%s\" to=\"%s\"/>\n", labels.computeIfAbsent(x, k -> labels.size() + 1),
                                from(p), to(p + 1)));
                        return t(p + 2).equals("}") ? p + 2 : statement(p + 2, out);
                    }
                    int end = semicolon(p); // an expression statement or a declaration
                    out.append(String.format("<statement text=\"%s\" from=\"%s\" to=\"%s\"/>\n", text(p, end), from(p), to(end)));
                    return end + 1;
                }
            }
        }

        /** Appends a loop element and its body and exit branches (exit 0: none). */
        private void loop(StringBuilder out, int condition, boolean postcheck, int from, int to, CharSequence body, int bodyBranch,
                int exitBranch, int bodyFrom, int conditionFrom, int conditionTo) {
            out.append(String.format("<loop condition_id=\"%d\" postcheck=\"%s\" from=\"%s\" to=\"%s\">\n%s</loop>\n", condition, postcheck,
                    from(from), to(to), body));
            branch(bodyBranch, "loop_body", condition, null, bodyFrom, postcheck ? conditionTo : to);
            if (exitBranch != 0) {
                branch(exitBranch, "loop_exit", condition, null, conditionFrom, conditionTo);
            }
        }

        /** Counts the outcome of the condition in the parentheses (tokens open, close): true the first branch, false the second. */
        private void decision(int open, int close, int yes, int no) {
            insert(tk.get(open)[1], "((");
            insert(tk.get(close)[0], ") ? (exp32_c1[" + yes + "]++, 1) : (exp32_c1[" + no + "]++, 0))");
        }

        /** Registers the case or default label at the token p with the switch and gives it a branch; the token of its colon. */
        private int label(int p, Switch s) {
            int q = p + 1, conditional = 0;
            for (; !t(q).equals(":") || conditional-- > 0; q++) {
                conditional += t(q).equals("?") ? 1 : 0;
                q = match[q] > q ? match[q] : q;
            }
            int id = ++branches;
            s.cases().add(new int[] {p, q, id});
            branch(id, "case", s.condition(), s.cases().size(), p, q);
            return q;
        }

        private int condition(int first, int last, String text) {
            conds.append(String.format("      <condition id=\"%d\" text=\"%s\" from=\"%s\" to=\"%s\"/>\n", ++conditions,
                    text == null ? text(first, last) : text, from(first), to(last)));
            return conditions;
        }

        private void branch(int id, String type, int condition, Integer caseId, int first, int last) {
            brs.append(String.format("      <branch id=\"%d\" type=\"%s\" condition_id=\"%d\"%s from=\"%s\" to=\"%s\"/>\n", id, type, condition,
                    caseId == null ? "" : " case_id=\"" + caseId + "\"", from(first), to(last)));
        }

        private void insert(int offset, String text) {
            inserts.add(new Object[] {offset, text});
        }

        /** The token of the next semicolon from the token p on, outside brackets. */
        private int semicolon(int p) {
            for (; !t(p).equals(";"); p++) {
                if (match[p] > p) {
                    p = match[p];
                } else if (t(p).equals("}")) {
                    throw new IllegalStateException("no ; before } at " + from(p));
                }
            }
            return p;
        }

        private String t(int i) {
            if (i < 0 || i >= tk.size()) {
                throw new IllegalStateException("unexpected end of the source");
            }
            return src.substring(tk.get(i)[0], tk.get(i)[1]);
        }

        private boolean name(int i) {
            String x = i < 0 ? "" : t(i);
            return x.matches("[A-Za-z_$][A-Za-z0-9_$]*") && !KEYWORDS.contains(x);
        }

        /** The source of the tokens first to last as XML text on one line. */
        private String text(int first, int last) {
            return last < first ? "" : escape(src.substring(tk.get(first)[0], tk.get(last)[1]).replaceAll("\\s+", " "));
        }

        /** The tokens first to last as C code on one line. */
        private String code(int first, int last) {
            StringBuilder code = new StringBuilder();
            for (int i = first; i <= last; i++) {
                code.append(t(i)).append(' ');
            }
            return code.toString();
        }

        private String position(int offset) {
            int line = Collections.binarySearch(lines, offset);
            line = line < 0 ? -line - 2 : line;
            return (line + 1) + "," + (offset - lines.get(line) + 1);
        }

        private String from(int i) {
            return position(tk.get(i)[0]);
        }

        private String to(int i) {
            return position(tk.get(i)[1] - 1);
        }

        /** The C declarations of the counters, before the instrumented sources. */
        String counters() {
            return String.format("static unsigned long long exp32_c1[%d], exp32_fc[%d];\n", branches + 1, functions + 1);
        }

        /** The C function printing the counts of a step ("C <step> s 0 0", then "C <step> b|f <id> <count>") and clearing them. */
        String dump() {
            return "static void exp32_c1_dump(long long step) {\n  printf(\"C %lld s 0 0\\n\", step);\n"
                    + "  for (int i = 1; i < sizeof exp32_c1 / sizeof *exp32_c1; i++) if (exp32_c1[i]) printf(\"C %lld b %d %llu\\n\", step, i, exp32_c1[i]);\n"
                    + "  for (int i = 1; i < sizeof exp32_fc / sizeof *exp32_fc; i++) if (exp32_fc[i]) printf(\"C %lld f %d %llu\\n\", step, i, exp32_fc[i]);\n"
                    + "  memset(exp32_c1, 0, sizeof exp32_c1);\n  memset(exp32_fc, 0, sizeof exp32_fc);\n}\n";
        }

        /** Takes a count line of the driver's output; false for other lines. */
        boolean count(String[] f) {
            if (f.length != 5 || !f[0].equals("C")) {
                return false;
            }
            Map<String, Long> step = counts.computeIfAbsent(Long.parseLong(f[1]), k -> new LinkedHashMap<>());
            if (!f[2].equals("s")) {
                step.merge(f[2] + f[3], Long.parseLong(f[4]), Long::sum);
            }
            return true;
        }

        /**
         * Writes the flow and coverage files of the run into the working folder and hands them to the
         * coverage viewer if it is listening.
         */
        void write(long testObject) throws Exception {
            // the test step ids as the program shows them: "<test case number>.<test step number>"
            Map<Long, String> ids = new HashMap<>();
            File items = new File(folder, String.format(".database/.tdb/%08X/testobject.xml", testObject));
            if (items.isFile()) {
                List<Element> testCases = elements(xml(items), "testcase");
                for (Element testCase : testCases) {
                    String number = testCase.getAttribute("testcase_number"); // scenarios are numbered in their order
                    number = number.isEmpty() ? Integer.toString(testCases.indexOf(testCase) + 1) : number;
                    ids.put(Long.parseLong(testCase.getAttribute("id")), number + ".1"); // a scenario
                    int position = 0;
                    for (Element step : elements(testCase, "teststep")) {
                        String id = number + "." + ++position;
                        ids.put(Long.parseLong(step.getAttribute("id")), id);
                        ids.put(Long.parseLong("0" + step.getAttribute("foreign_id")), id);
                    }
                }
            }
            StringBuilder steps = new StringBuilder();
            Set<String> reached = new HashSet<>();
            for (Map.Entry<Long, Map<String, Long>> step : counts.entrySet()) {
                steps.append(String.format("    <teststep id=\"%s\">\n", ids.getOrDefault(step.getKey(), "1." + step.getKey())));
                for (Map.Entry<String, Long> count : step.getValue().entrySet()) {
                    boolean branch = count.getKey().startsWith("b");
                    steps.append(String.format("      <%s id=\"%s\" count=\"%d\"/>\n", branch ? "branch" : "function",
                            count.getKey().substring(1), count.getValue()));
                    if (branch) {
                        reached.add(count.getKey());
                    }
                }
                steps.append("    </teststep>\n");
            }
            Matcher version = Pattern.compile("<version value=\"([^\"]*)\"").matcher(Files.readString(new File(folder, "module.xml").toPath()));
            StringBuilder flowXml = new StringBuilder(String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<flowfile tessy_version=\"%s\" tessy_patch_version=\"0\" mode=\"C1\">\n  <files>\n", version.find() ? version.group(1) : ""));
            for (String file : files) {
                flowXml.append("    <file name=\"").append(escape(file)).append("\"/>\n");
            }
            flowXml.append("  </files>\n").append(flow).append("</flowfile>\n");
            File flowFile = new File(work, name + "_flow.xml"), coverageFile = new File(work, name + "_coverage.xml");
            Files.writeString(flowFile.toPath(), flowXml);
            Files.writeString(coverageFile.toPath(), String.format(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<coverage mode=\"C1\">\n"
                    + "  <c1_data coverage=\"%.2f\" number_branches=\"%d\" reached_branches=\"%d\">\n%s  </c1_data>\n</coverage>\n",
                    branches == 0 ? 100.0 : 100.0 * reached.size() / branches, branches, reached.size(), steps));
            // the coverage viewer publishes the port of its server (loopback) in the Java preferences
            int port = Preferences.userRoot().node("Obbebex/Tessy/Coverage-Viewer").getInt("ServerPort", 0);
            if (port != 0) {
                try (Socket viewer = new Socket()) {
                    viewer.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
                    Writer out = new OutputStreamWriter(viewer.getOutputStream(), StandardCharsets.UTF_8);
                    out.write(String.format("DATAFLOW\n<data><flow file=\"%s\"/><coverage file=\"%s\"/><modulepath path=\"%s/\"/>"
                            + "<module name=\"%s\"/><testobject name=\"%s\"/></data>\n.\n", escape(flowFile.getPath()),
                            escape(coverageFile.getPath()), escape(work.getPath()), escape(module), escape(name)));
                    out.flush();
                } catch (IOException e) {
                    System.err.println("exp32: no coverage viewer at port " + port);
                }
            }
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                    .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", " ");
        }
    }
}
