/*
 * Stand-in for the Windows program idbmake.exe, the C analyzer that 027 ModuleAnalyzer runs as
 *   idbmake.exe [--crc] [--iso99] [--force-reuse] [--force-make] [--with-reset] [--makefile F] <root> <project id> <module id>
 * It is no C compiler front end: it reads the makefiles ModuleAnalyzer wrote into the module's
 * .idbbuild folder, runs each source file through the C preprocessor (cpp on PATH, else the raw
 * text), and finds the top-level function definitions and variables of scalar, pointer-to-scalar
 * and array-of-scalar types. It writes them as the interface database that 022 IDBDatabaseImpl
 * reads (module.midb.xml plus one NNNNNNNN.fidb.xml per function) into <work>/.database/.idb, where
 * the caller takes it from. With --crc it only answers whether the sources changed since the last
 * run (exit 0: unchanged); without --force-make or --with-reset an unchanged module is not written again.
 * Variables, functions, return values and parameters that the module's interface database (the one
 * the program keeps beside its module.xml) names keep their ids, so that test data and scenarios
 * stay bound to what did not change; new ones are numbered above, and "lid" is the next free id.
 * For a component test module (its module.xml below <root>, in the folder named by the module id
 * as 8 hex digits, which the caller saves right before, has the property "Component Test" true and
 * "Unit Test" not true) it also writes the pseudo-function "Scenarios", the one test object of such
 * a module: it calls the module's non-static defined functions (component functions, use 0) and the
 * external functions that any of them calls (called functions, stubbed: use 1 there and in
 * module.midb.xml), and uses each variable a defined function uses (passing in and out). A change
 * of the test type also counts as a change for --crc.
 * Its errors (a source file that is missing, the diagnostics of cpp) go as "file:line: error: text"
 * to the program's message server, whose UDP port is in the preferences Obbebex/Tessy-31/MessageServer.
 */
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

public class IdbMake {

    /** SACC type codes (022 IFType) and sizes of the scalar C types, for a 32-bit target. */
    private static final Map<String, int[]> SCALARS = new LinkedHashMap<>();
    static {
        SCALARS.put("void", new int[] {0x23, 0});
        SCALARS.put("char", new int[] {0x04, 1});
        SCALARS.put("signed char", new int[] {0x08, 1});
        SCALARS.put("unsigned char", new int[] {0x05, 1});
        SCALARS.put("short", new int[] {0x09, 2});
        SCALARS.put("unsigned short", new int[] {0x06, 2});
        SCALARS.put("int", new int[] {0x0A, 4});
        SCALARS.put("unsigned int", new int[] {0x07, 4});
        SCALARS.put("long", new int[] {0x0A, 4});
        SCALARS.put("unsigned long", new int[] {0x07, 4});
        SCALARS.put("long long", new int[] {0x15, 8});
        SCALARS.put("unsigned long long", new int[] {0x16, 8});
        SCALARS.put("float", new int[] {0x0B, 4});
        SCALARS.put("double", new int[] {0x0C, 8});
        SCALARS.put("long double", new int[] {0x0C, 8});
        SCALARS.put("_Bool", new int[] {0x18, 1});
    }
    private static final int TC_POINTER = 0x21, TC_ARRAY = 0x14;
    private static final int SCOPE_GLOBAL = 2, SCOPE_STATIC = 4, SCOPE_EXTERN = 8;
    private static final int PASS_IRRELEVANT = 1, PASS_IN = 2, PASS_OUT = 4, PASS_INOUT = 8;

    /** A C type the stand-in understands: a scalar, possibly behind one pointer or in one array. */
    record Type(String scalar, boolean pointer, int elements) { }

    record Variable(String name, Type type, int scope, int id) { }

    record Function(String name, Type result, List<Variable> parameters, int scope, int id, String body) { }

    private final Map<String, String> fTypedefs = new LinkedHashMap<>();
    private final List<Function> fFunctions = new ArrayList<>();
    private final List<Variable> fVariables = new ArrayList<>();
    private int fLastId;
    private final Map<String, Integer> fIds = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        boolean crc = false, force = false;
        List<String> positional = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--crc")) {
                crc = true;
            } else if (args[i].equals("--force-make") || args[i].equals("--with-reset")) {
                force = true;
            } else if (args[i].equals("--makefile")) {
                i++;
            } else if (!args[i].startsWith("--")) {
                positional.add(args[i]);
            }
        }
        if (positional.size() != 3) {
            System.err.println("usage: idbmake.exe [--crc] [options] <root> <project id> <module id>");
            System.exit(2);
        }
        File work = findWorkFolder(new File(positional.get(0)), positional.get(1), positional.get(2));
        if (work == null) {
            System.err.printf("idbmake: no analyzed module %s of project %s under %s%n", positional.get(2), positional.get(1), positional.get(0));
            System.exit(1);
        }
        File idbbuild = new File(work, ".idbbuild");
        List<File> sources = sources(idbbuild);
        File database = moduleFolder(new File(positional.get(0)), positional.get(2));
        String moduleXml = database == null ? "" : read(new File(database, "module.xml"));
        boolean component = property(moduleXml, "Component Test") && !property(moduleXml, "Unit Test");
        String checksum = checksum(idbbuild, sources) + (component ? " component" : "");
        File crcFile = new File(idbbuild, "idbmake.crc");
        File idb = new File(work, ".database/.idb");
        boolean same = crcFile.isFile() && Files.readString(crcFile.toPath()).equals(checksum)
                && (new File(idb, "module.midb.xml").isFile() // or the module's own, once set up from this one (which the program then removes)
                    || database != null && new File(database, ".database/.idb/module.midb.xml").isFile());
        if (crc || same && !force) {
            System.exit(same ? 0 : 1); // an unchanged module keeps its interface database (and its date)
        }
        IdbMake make = new IdbMake();
        for (File source : sources) {
            String text = source.isFile() ? preprocess(idbbuild, source) : null;
            if (text == null) {
                if (!source.isFile()) {
                    report(source + ":0: error: source file not found");
                }
                System.exit(1);
            }
            make.parse(text);
            System.out.printf("idbmake: analyzed %s%n", source);
        }
        make.write(idb, component, database == null ? null : new File(database, ".database/.idb"));
        Files.writeString(crcFile.toPath(), checksum);
        System.out.printf("idbmake: %d function(s), %d variable(s)%n", make.fFunctions.size(), make.fVariables.size());
    }

    /** The module's working folder: the one whose .idbbuild/modcontrol.makefile names project and module. */
    static File findWorkFolder(File root, String project, String module) throws IOException {
        try (Stream<Path> paths = Files.walk(root.toPath(), 12)) {
            return paths.filter(p -> p.endsWith(".idbbuild/modcontrol.makefile")).filter(p -> {
                String text = read(p.toFile());
                return value(text, "Project").equals(project) && value(text, "Module").equals(module);
            }).map(p -> p.getParent().getParent().toFile()).findFirst().orElse(null);
        }
    }

    static String read(File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return "";
        }
    }

    /** The value of a "Name := value" line of a makefile, or "". */
    static String value(String makefile, String name) {
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(name) + "[ \\t]*:?=[ \\t]*(.*)$").matcher(makefile);
        return m.find() ? m.group(1).trim() : "";
    }

    /** The folder below root whose module.xml describes the module (its database folder), or null. */
    static File moduleFolder(File root, String module) throws IOException {
        Pattern id = Pattern.compile("<module [^>]*?\\bid=\"" + Pattern.quote(module) + "\"");
        String folder = String.format("%08x", Long.parseLong(module));
        try (Stream<Path> paths = Files.walk(root.toPath(), 12)) {
            return paths.filter(p -> p.endsWith(folder + "/module.xml")).filter(p -> id.matcher(read(p.toFile())).find())
                    .map(p -> p.getParent().toFile()).findFirst().orElse(null);
        }
    }

    /** Whether the first property of the name in a module.xml is true. */
    static boolean property(String moduleXml, String name) {
        Matcher m = Pattern.compile("<property name=\"" + Pattern.quote(name) + "\"[^>]*? value=\"([^\"]*)\"").matcher(moduleXml);
        return m.find() && m.group(1).equals("true");
    }

    /** The source files of Mod_src_files; copies under .idbbuild stand for the file they copy (srcdeps.makefile). */
    static List<File> sources(File idbbuild) {
        String deps = read(new File(idbbuild, "srcdeps.makefile"));
        List<File> result = new ArrayList<>();
        for (String name : value(read(new File(idbbuild, "modcontrol.makefile")), "Mod_src_files").split("\\s+")) {
            if (name.isEmpty()) {
                continue;
            }
            Matcher copy = Pattern.compile("(?m)^" + Pattern.quote(name) + " : (\\S+)$").matcher(deps);
            result.add(name.startsWith(".idbbuild/") && copy.find() ? new File(copy.group(1))
                    : new File(name).isAbsolute() ? new File(name) : new File(idbbuild.getParentFile(), name));
        }
        return result;
    }

    static String checksum(File idbbuild, List<File> sources) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(read(new File(idbbuild, "modcontrol.makefile")).getBytes(StandardCharsets.ISO_8859_1));
        for (File source : sources) {
            crc.update(source.getPath().getBytes(StandardCharsets.UTF_8));
            if (source.isFile()) {
                crc.update(Files.readAllBytes(source.toPath()));
            }
        }
        return Long.toHexString(crc.getValue());
    }

    /** Prints the message and sends it to the program's message server, if it published a port. */
    static void report(String message) {
        System.err.println(message);
        int port = Preferences.userRoot().node("Obbebex/Tessy-31/MessageServer").getInt("Port", 0);
        if (port != 0) {
            try (DatagramSocket socket = new DatagramSocket()) {
                byte[] data = (message + "\n").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            } catch (IOException e) {
                System.err.println("idbmake: no message server; " + e.getMessage());
            }
        }
    }

    /**
     * The source after the C preprocessor, with the include folders and defines of its _spec.makefile;
     * null when cpp rejects it (its diagnostics reported).
     */
    static String preprocess(File idbbuild, File source) throws Exception {
        String base = source.getName().replaceFirst("\\.[^.]*$", "");
        String spec = read(new File(idbbuild, base + "_spec.makefile"));
        List<String> command = new ArrayList<>(List.of("cpp", "-P"));
        for (String include : value(spec, "Src_include_" + base).split("\\s+")) {
            if (!include.isEmpty()) {
                command.add("-I" + include);
            }
        }
        for (String define : value(spec, "Src_cppflags_" + base).split("[\\s,]+")) {
            if (!define.isEmpty()) {
                command.add(define.startsWith("-D") ? define : "-D" + define);
            }
        }
        command.add(source.getPath());
        try {
            Process cpp = new ProcessBuilder(command).start();
            String text = new String(cpp.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String line : new String(cpp.getErrorStream().readAllBytes(), StandardCharsets.ISO_8859_1).split("\n")) {
                Matcher diagnostic = Pattern.compile("(.+?:\\d+:(?:\\d+:)?) (?:fatal )?(error|warning): (.*)").matcher(line);
                if (diagnostic.matches()) {
                    report(diagnostic.group(1) + " " + diagnostic.group(2) + ": " + diagnostic.group(3));
                } else if (!line.isEmpty()) {
                    System.err.println(line);
                }
            }
            return cpp.waitFor() == 0 ? text : null;
        } catch (IOException noPreprocessor) {
            // no cpp here: the raw text, without comments and directives
        }
        return read(source).replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\n]*", "").replaceAll("(?m)^\\s*#.*$", "");
    }

    /** Finds the top-level typedefs, function definitions and variable declarations. */
    void parse(String text) {
        text = text.replaceAll("\"(\\\\.|[^\"\\\\])*\"", "\"\"").replaceAll("'(\\\\.|[^'\\\\])*'", "0");
        int start = 0, i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == ';') {
                declaration(text.substring(start, i).trim());
                start = ++i;
            } else if (c == '{') {
                int end = matching(text, i);
                String head = text.substring(start, i).trim();
                if (head.matches("(?s).*\\)\\s*") && !head.matches("(?s)(typedef|struct|union|enum)\\b.*")) {
                    definition(head, text.substring(i + 1, end));
                    start = i = end + 1;
                } else {
                    i = end + 1; // struct, union or enum body: the declaration goes on to its ';'
                }
            } else {
                i++;
            }
        }
    }

    static int matching(String text, int open) {
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            if (text.charAt(i) == '{') {
                depth++;
            } else if (text.charAt(i) == '}' && --depth == 0) {
                return i;
            }
        }
        return text.length() - 1;
    }

    private void declaration(String decl) {
        decl = decl.replaceAll("\\s+", " ").replaceAll("=\\s*\\{.*\\}", "");
        if (decl.isEmpty() || decl.contains("{")) {
            return; // struct/union/enum declarations and their variables are not analyzed
        }
        if (decl.startsWith("typedef ")) {
            Matcher m = Pattern.compile("typedef (.+?) (\\w+)$").matcher(decl);
            if (m.find() && scalar(m.group(1)) != null) {
                fTypedefs.put(m.group(2), scalar(m.group(1)));
            }
            return;
        }
        if (decl.contains("(")) {
            definition(decl, null); // a prototype: an external function unless defined here
            return;
        }
        int scope = decl.matches("extern\\b.*") ? SCOPE_EXTERN : decl.matches("static\\b.*") ? SCOPE_STATIC : SCOPE_GLOBAL;
        String[] parts = decl.split(",");
        Matcher first = Pattern.compile("^(.*?)([*\\s]*)(\\w+)\\s*(\\[[^\\]]*\\])?\\s*(=.*)?$").matcher(parts[0]);
        if (!first.find()) {
            return;
        }
        String base = first.group(1);
        for (int i = 0; i < parts.length; i++) {
            String declarator = i == 0 ? parts[0].substring(base.length()) : parts[i];
            Variable v = variable(base, declarator, scope);
            if (v != null && fVariables.stream().noneMatch(o -> o.name().equals(v.name()))) {
                fVariables.add(v);
            }
        }
    }

    private Variable variable(String base, String declarator, int scope) {
        Matcher m = Pattern.compile("^\\s*(\\*?)\\s*(\\w+)\\s*(?:\\[\\s*(\\d*)\\s*\\])?\\s*(=.*)?$").matcher(declarator.trim());
        String scalar = scalar(base);
        if (!m.find() || scalar == null) {
            return null;
        }
        int elements = m.group(3) == null ? 0 : m.group(3).isEmpty() ? 1 : Integer.parseInt(m.group(3));
        return new Variable(m.group(2), new Type(scalar, !m.group(1).isEmpty(), elements), scope, ++fLastId);
    }

    private void definition(String head, String body) {
        head = head.replaceAll("\\s+", " ");
        Matcher m = Pattern.compile("^(.*?)([\\s*]+)(\\w+) ?\\((.*)\\)$").matcher(head);
        if (!m.find()) {
            return;
        }
        String resultScalar = scalar(m.group(1));
        if (resultScalar == null) {
            System.err.printf("idbmake: function %s skipped (return type %s)%n", m.group(3), m.group(1));
            return;
        }
        int scope = body == null ? SCOPE_EXTERN : m.group(1).matches("(.*\\s)?static\\b.*") ? SCOPE_STATIC : SCOPE_GLOBAL;
        fFunctions.removeIf(f -> f.name().equals(m.group(3)) && f.body() == null);
        if (body == null && fFunctions.stream().anyMatch(f -> f.name().equals(m.group(3)))) {
            return;
        }
        List<Variable> parameters = new ArrayList<>();
        String list = m.group(4).trim();
        if (!list.isEmpty() && !list.equals("void")) {
            for (String parameter : list.split(",")) {
                Matcher p = Pattern.compile("^(.*?)([\\s*]+)(\\w+)\\s*(\\[\\s*\\d*\\s*\\])?$").matcher(parameter.trim());
                Variable v = p.find() && !p.group(2).contains("**") ? variable(p.group(1), (p.group(2).contains("*") || p.group(4) != null ? "*" : "") + p.group(3), 0) : null;
                if (v == null) {
                    System.err.printf("idbmake: function %s skipped (parameter %s)%n", m.group(3), parameter.trim());
                    return;
                }
                parameters.add(v);
            }
        }
        Type result = new Type(resultScalar, m.group(2).contains("*"), 0);
        fFunctions.add(new Function(m.group(3), result, parameters, scope, 0, body));
    }

    /** The scalar a type spelling stands for (qualifiers and storage classes dropped), or null. */
    private String scalar(String spelling) {
        List<String> words = new ArrayList<>();
        for (String word : spelling.replace("*", " ").trim().split("\\s+")) {
            if (!word.isEmpty() && !List.of("const", "volatile", "static", "extern", "register", "inline", "auto", "typedef").contains(word)) {
                words.add(word);
            }
        }
        boolean unsigned = words.remove("unsigned");
        boolean signed = words.remove("signed");
        if (words.size() > 1 || unsigned || signed) {
            words.remove("int");
        }
        String s = String.join(" ", words);
        if (s.isEmpty()) {
            s = "int";
        }
        if (words.size() == 1 && fTypedefs.containsKey(s) && !unsigned && !signed) {
            return fTypedefs.get(s);
        }
        s = (unsigned ? "unsigned " : signed && s.equals("char") ? "signed " : "") + s;
        return SCALARS.containsKey(s) ? s : null;
    }

    /**
     * The ids of the interface database the program keeps for the module (kept: its folder, or
     * null) by "var name", "func name", "ret function" and "parm function name"; new objects are
     * numbered above its highest id and its lid.
     */
    void keep(File kept) {
        String module = kept == null ? "" : read(new File(kept, "module.midb.xml"));
        Matcher mod = Pattern.compile("<mod [^>]*?\\blid=\"(\\d+)\"").matcher(module);
        fLastId = mod.find() ? Integer.parseInt(mod.group(1)) - 1 : 0;
        Matcher tags = Pattern.compile("<(func|var) [^>]*>").matcher(module);
        while (tags.find()) {
            String name = attribute(tags.group(), "nam"), id = attribute(tags.group(), "id");
            if (!name.isEmpty() && !id.isEmpty()) {
                keep(tags.group(1) + " " + name, Integer.parseInt(id));
                if (tags.group(1).equals("func")) {
                    Matcher f = Pattern.compile("<(ret|parm) [^>]*>").matcher(read(new File(kept, String.format("%08X.fidb.xml", Integer.parseInt(id)))));
                    while (f.find()) {
                        keep(f.group(1) + " " + name + (f.group(1).equals("parm") ? " " + attribute(f.group(), "nam") : ""), Integer.parseInt(attribute(f.group(), "id")));
                    }
                }
            }
        }
    }

    private void keep(String key, int id) {
        fIds.put(key, id);
        fLastId = Math.max(fLastId, id);
    }

    /** The kept id of the key, else the next new one. */
    private int id(String key) {
        return fIds.computeIfAbsent(key, k -> ++fLastId);
    }

    static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : "";
    }

    /** Writes module.midb.xml and the function files into folder; for a component module with "Scenarios". */
    void write(File folder, boolean component, File kept) throws IOException {
        folder.mkdirs();
        keep(kept);
        fVariables.replaceAll(v -> new Variable(v.name(), v.type(), v.scope(), id("var " + v.name())));
        List<Function> functions = new ArrayList<>();
        for (Function f : fFunctions) {
            functions.add(new Function(f.name(), f.result(), f.parameters(), f.scope(), id("func " + f.name()), f.body()));
        }
        Function scenarios = component ? new Function("Scenarios", new Type("void", false, 0), List.of(), SCOPE_GLOBAL, id("func Scenarios"), null) : null;
        List<Function> defined = functions.stream().filter(f -> f.body() != null).toList();
        if (component) {
            functions.add(scenarios);
        }
        for (Function f : functions) {
            id("ret " + f.name());
            f.parameters().forEach(p -> id("parm " + f.name() + " " + p.name()));
        }
        int lid = fLastId + 1; // the next free id, where the interface database numbers what it adds
        StringBuilder module = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        module.append(String.format("<mod ver=\"18\" opt=\"7\" id=\"%s\" lid=\"%d\">\n<funcs>\n", UUID.randomUUID(), lid));
        for (Function f : functions) {
            module.append(String.format("<func nam=\"%s\" id=\"%d\" scp=\"%d\" src=\"0\"%s/>\n", f.name(), f.id(), f.scope(),
                    component && f.scope() == SCOPE_EXTERN ? " use=\"1\"" : ""));
        }
        module.append("</funcs>\n<vars>\n");
        for (Variable v : fVariables) {
            module.append(element("var", v, null, v.scope(), true));
        }
        module.append("</vars>\n</mod>\n");
        Files.writeString(new File(folder, "module.midb.xml").toPath(), module);
        for (Function f : functions) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append(String.format("<func nam=\"%s\" id=\"%d\">\n", f.name(), f.id()));
            List<Function> called = f == scenarios
                    ? functions.stream().filter(c -> c.body() != null && c.scope() == SCOPE_GLOBAL
                            || c.scope() == SCOPE_EXTERN && defined.stream().anyMatch(d -> calls(d, c))).toList()
                    : functions.stream().filter(c -> c != f && calls(f, c)).toList();
            if (!called.isEmpty()) {
                xml.append("<calls>\n");
                called.forEach(c -> xml.append(String.format("<call id=\"%d\" use=\"%d\"/>\n", c.id(),
                        f != scenarios ? 272 : c.scope() == SCOPE_EXTERN ? 1 : 0)));
                xml.append("</calls>\n");
            }
            xml.append(element("ret", new Variable(null, f.result(), 0, id("ret " + f.name())), f.result().scalar().equals("void") && !f.result().pointer() ? null : PASS_OUT, 0, true));
            if (!f.parameters().isEmpty()) {
                xml.append("<parms>\n");
                for (Variable p : f.parameters()) {
                    xml.append(element("parm", new Variable(p.name(), p.type(), 0, id("parm " + f.name() + " " + p.name())), PASS_IN, 0, true));
                }
                xml.append("</parms>\n");
            }
            StringBuilder vars = new StringBuilder();
            for (Variable v : fVariables) {
                Integer passing = f == scenarios ? (defined.stream().anyMatch(d -> passing(d.body(), v.name()) != null) ? PASS_INOUT : null)
                        : f.body() == null ? null : passing(f.body(), v.name());
                if (passing != null) {
                    vars.append(element("var", v, passing, v.scope(), false));
                }
            }
            if (vars.length() > 0) {
                xml.append("<vars>\n").append(vars).append("</vars>\n");
            }
            xml.append("</func>\n");
            Files.writeString(new File(folder, String.format("%08X.fidb.xml", f.id())).toPath(), xml);
        }
    }

    /** Whether the body of f calls c. */
    static boolean calls(Function f, Function c) {
        return f.body() != null && f.body().matches("(?s).*\\b" + c.name() + "\\s*\\(.*");
    }

    /** IN if the body only reads the variable, OUT if it only writes it, INOUT for both, null if unused. */
    static Integer passing(String body, String name) {
        String n = "\\b" + Pattern.quote(name) + "\\b";
        Matcher uses = Pattern.compile(n).matcher(body);
        int all = 0;
        while (uses.find()) {
            all++;
        }
        if (all == 0) {
            return null;
        }
        Matcher writes = Pattern.compile(n + "\\s*(\\[[^\\]]*\\])?\\s*(=(?!=)|\\+\\+|--|[-+*/%&|^]=|<<=|>>=)|(\\+\\+|--)\\s*" + n).matcher(body);
        int written = 0;
        boolean reads = false;
        while (writes.find()) {
            written++;
            reads |= writes.group(2) != null && !writes.group(2).equals("=");
        }
        return written == 0 ? PASS_IN : (reads || written < all) ? PASS_INOUT : PASS_OUT;
    }

    /** One variable element; type information only where the module declares it (withType). */
    static String element(String tag, Variable v, Integer passing, int scope, boolean withType) {
        StringBuilder e = new StringBuilder("<").append(tag);
        if (scope != 0) {
            e.append(" scp=\"").append(scope).append('"');
        }
        e.append(" id=\"").append(v.id()).append('"');
        Type t = v.type();
        int[] scalar = SCALARS.get(t.scalar());
        if (withType) {
            if (v.name() != null) {
                e.append(" nam=\"").append(v.name()).append('"');
            }
            e.append(" tc=\"").append(t.pointer() ? TC_POINTER : t.elements() > 0 ? TC_ARRAY : scalar[0]).append('"');
            if (tag.equals("var")) {
                e.append(" src=\"0\"");
            }
            if (!t.pointer() && t.elements() > 0) {
                e.append(" hix=\"").append(t.elements() - 1).append('"');
            }
        }
        if (passing != null) {
            int own = t.pointer() && tag.equals("parm") ? PASS_IN : passing;
            e.append(" pas=\"").append(own).append("\" ips=\"").append(own).append('"');
        }
        if (!t.pointer() && t.elements() == 0) {
            return e.append("/>\n").toString();
        }
        e.append(">\n<type");
        if (withType) {
            e.append(" tc=\"").append(scalar[0]).append('"');
        }
        if (passing != null) {
            int target = t.scalar().equals("void") ? PASS_IRRELEVANT : t.pointer() && tag.equals("parm") ? PASS_INOUT : passing;
            e.append(" pas=\"").append(target).append("\" ips=\"").append(target).append('"');
        }
        return e.append("/>\n</").append(tag).append(">\n").toString();
    }
}
