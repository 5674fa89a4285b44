/*
 * Holds a read-only list of named attributes and converts between paths and $(NAME) forms.
 * Expansion replaces $(NAME) references with values taken from caller pairs, attributes, system
 * properties or environment variables. Collapsing goes the other way: it turns an existing
 * absolute path into $(NAME) plus a remainder, or optionally into a path relative to a project
 * root. Both constructors fill an unmodifiable list and a name-to-attribute map, and every getter,
 * expansion and collapse reads that map. A static short-path cache is shared by all instances
 * under its own lock. Behaviour switches are read once from system properties when the class
 * loads.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.library.kernel32.Kernel32;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeList;
import com.obbebex.tessy.model.attributes.BooleanAttribute;
import com.obbebex.tessy.model.attributes.IntegerAttribute;
import com.obbebex.tessy.model.attributes.RealAttribute;
import com.obbebex.tessy.model.attributes.URLAttribute;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every mutating List method throws UnsupportedOperationException, so fList and fMap always
 * describe the same attributes; read methods delegate to fList.
 */
public class AttributeListImpl implements AttributeList {
    /**
     * Unmodifiable view in the original order; the first constructor wraps the caller's list
     * without copying it, so later changes to that list show through here but not in fMap.
     */
    private final List<Attribute<?>> fList;
    /**
     * Name-to-attribute index behind every lookup; when two attributes share a name, the later one
     * in fList wins because put overwrites.
     */
    private Map<String, Attribute<?>> fMap;
    /**
     * Only the first character, the drive letter, is used, to decide in doCollapse whether
     * TESSY_TESTAREA is a candidate.
     */
    private final static String fTestArea;

    static {
        fTestArea = FileUtilities.getTestArea().toUpperCase();
    }
    /**
     * Turns on trace output and, with it, the timing measurements around file-system calls.
     */
    private final static boolean fTrace;

    static {
        fTrace = Boolean.parseBoolean(System.getProperty("com.obbebex.model.AttributeList.Trace", "false"));
    }
    /**
     * With tracing on, logs every timing instead of only those above fTimeThreshold; on its own it
     * still times the FileUtilities.getShortPath call in getShortPath.
     */
    private final static boolean fTraceTimes;

    static {
        fTraceTimes = Boolean.parseBoolean(System.getProperty("com.obbebex.model.AttributeList.TraceTimes", "false"));
    }
    /**
     * Defaults to true, which limits collapse(filename, flags) to attributes of type FOLDER.
     */
    private final static boolean fCollapseFolderOnly;

    static {
        fCollapseFolderOnly = Boolean.parseBoolean(System.getProperty("com.obbebex.model.AttributeList.CollapseFolderOnly", "true"));
    }
    /**
     * Milliseconds; with the default of 50, a traced step is logged only when it takes more than
     * 50 ms, unless fTraceTimes is set.
     */
    private final static long fTimeThreshold;

    static {
        fTimeThreshold = Long.parseLong(System.getProperty("com.obbebex.model.AttributeList.TimeThreshold", "50"));
    }
    /**
     * When false (the default), environment variables whose value is a bare drive such as "D:" or
     * "D:\" are not used for collapsing.
     */
    private final static boolean fUseDriveOnlyVariables;

    static {
        fUseDriveOnlyVariables = Boolean.parseBoolean(System.getProperty("com.obbebex.model.AttributeList.UseDriveOnlyVaribles", "false"));
    }
    /**
     * When true, getShortPath returns paths on drives other than the fixed type unchanged instead
     * of shortening them.
     */
    private final static boolean fDontCollapseNetworkDrives;

    static {
        fDontCollapseNetworkDrives = Boolean.parseBoolean(System.getProperty("com.obbebex.model.AttributeList.DontCollapseNetworkDrives", "false"));
    }
    // cache of shortpath using long filenames
    final private static Map<String, String> fShortPathCache = new HashMap<String, String>();

    /**
     * Builds fMap from each attribute's own name, with the list size as the capacity hint.
     */
    AttributeListImpl(final List<Attribute<?>> list) {
        fList = Collections.unmodifiableList(list);

        fMap = new HashMap<String, Attribute<?>>(fList.size());

        for (Attribute<?> i : fList) {
            fMap.put(i.getName(), i);
        }
    }

    /**
     * The list order is whatever order the map's values iterate in.
     */
    AttributeListImpl(final Map<String, Attribute<?>> map) {

        final List<Attribute<?>> list = new ArrayList<Attribute<?>>();
        list.addAll(map.values());
        fList = Collections.unmodifiableList(list);
        fMap = new HashMap<String, Attribute<?>>(map);

        // Each attribute is re-added under its own getName(), so a map key that differs from the
        // name leaves both keys pointing at the same attribute.
        for (Attribute<?> i : fList) {
            fMap.put(i.getName(), i);
        }
    }

    /**
     * Returns the cached short form of path, computing it with FileUtilities.getShortPath on a
     * miss, and falls back to the input when that yields null.
     */
    private String getShortPath(final String path) {
        long now = 0L;
        if (fTrace) {
            now = System.currentTimeMillis();
        }

        // Inputs like "C:" or "" return unchanged, which also guarantees the two characters needed
        // by substring(0, 2) below.
        if (path.length() < 3) {
            return path;
        }
        // For "C:\\work", the drive type of "C:" is checked.
        if (fDontCollapseNetworkDrives) {
            // 3 = fixed drive
            if (3 != Kernel32.getDriveType(path.substring(0, 2))) {
                if (fTrace) {
                    FileUtilities.trace("collapse.shortpath(%s) not a fixed drive", path);
                }
                return path;
            }
        }

        // The lookup, computation and store happen under one lock, so concurrent callers wait on
        // each other's file-system calls but never compute into the cache at the same moment.
        synchronized (fShortPathCache) {
            String result = fShortPathCache.get(path);

            if (null == result) {
                long t = 0L;
                if (fTraceTimes) {
                    t = System.currentTimeMillis();
                }
                result = FileUtilities.getShortPath(path);
                fShortPathCache.put(path, result);
                // t is non-zero only when fTraceTimes is set, so this line is logged only then.
                if (0L != t) {
                    FileUtilities.trace("FileUtilities.getShortPath(%s) %d\n", path,
                                        System.currentTimeMillis() - t);
                }
            }

            if (fTrace) {
                long t = System.currentTimeMillis() - now;

                if (fTraceTimes || t > fTimeThreshold) {
                    FileUtilities.trace("collapse.shortpath(%s) %d\n", path, t);
                }
            }
            return null == result ? path : result;
        }
    }

    @Override
    public String collapse(final String filename, final int flags) {
        final Map<String, String> map = new HashMap<String, String>();

        if (null != filename && !filename.isEmpty() && null != fMap) {

            // The first character of filename is taken as its drive; candidates whose absolute
            // path starts with a different letter are ignored.
            final char drive = Character.toUpperCase(filename.charAt(0));

            for (Map.Entry<String, Attribute<?>> i : fMap.entrySet()) {
                final String key = i.getKey();
                final String value = i.getValue().toString();

                // Attributes flagged LIST are never collapse candidates.
                if (i.getValue().getFlag(Attribute.Flag.LIST)) {
                    continue;
                }
                if (fCollapseFolderOnly && Attribute.Type.FOLDER != i.getValue().getType()) {
                    continue;
                }

                if (!value.isEmpty()) {
                    // Values beginning with two backslashes, as UNC paths do, are skipped.
                    if (value.startsWith("\\\\")) {
                        continue;
                    }
                    long now = 0L;
                    if (fTrace) {
                        now = System.currentTimeMillis();
                    }

                    // IS THIS WRITTEN AS DIRECTORY??!
                    final File dir = new File(doExpand(value, null));

                    // This touches the file system once per attribute, which is why it is timed
                    // under trace; a candidate must exist as a directory and be absolute.
                    final boolean f = dir.isDirectory() && dir.isAbsolute();

                    if (fTrace) {
                        final long t = System.currentTimeMillis() - now;

                        if (fTraceTimes || t > fTimeThreshold) {
                            FileUtilities.trace("collapse.checkEnvironmentPath(%s, %s) %d\n", key, dir.getAbsoluteFile(), t);
                        }
                    }

                    if (f && drive == Character.toUpperCase(dir.getAbsolutePath().charAt(0))) {
                        // A directory equal to filename itself, ignoring case, is not added as a
                        // candidate.
                        if (!filename.equalsIgnoreCase(dir.getAbsolutePath())) {
                            // use short path from here
                            map.put(key, getShortPath(dir.getAbsolutePath()).toUpperCase());
                        }
                    }
                }
            }

            // map environment variables, but exclude some
            // system-related ones and those without directory path or
            // with a drive letter only.
            for (Map.Entry<String, String> i : System.getenv().entrySet()) {
                // Environment entries are added after attribute entries, so an environment
                // variable with the same name as an attribute replaces that attribute's path in
                // the map.
                final String key = i.getKey();
                final String value = i.getValue();

                if (key.isEmpty()) {
                    continue;
                }

                // Skips keys starting with '=' or '_' and keys whose second character is '!'.
                if (key.charAt(0) == '=' || key.charAt(0) == '_' || (key.length() > 1 && key.charAt(1) == '!')) {
                    continue;
                }

                if (!fUseDriveOnlyVariables) {
                    // skip drive-only values
                    if (value.length() > 1 && value.length() <= 3 && value.charAt(1) == ':') {
                        continue;
                    }
                }

                if (!value.isEmpty()) {
                    if (value.startsWith("\\\\")) {
                        continue;
                    }

                    long now = 0L;
                    if (fTrace) {
                        now = System.currentTimeMillis();
                    }

                    // IS THIS WRITTEN AS DIRECTORY??

                    final File dir = new File(value);

                    final boolean f = dir.isAbsolute() && dir.isDirectory();

                    if (fTrace) {
                        final long t = System.currentTimeMillis() - now;

                        if (fTraceTimes || t > fTimeThreshold) {
                            FileUtilities.trace("collapse.checkAttributePath(%s, %s) %d\n", key, dir.getAbsoluteFile(), t);
                        }
                    }

                    if (f && drive == Character.toUpperCase(dir.getAbsolutePath().charAt(0))) {
                        if (!filename.equalsIgnoreCase(dir.getAbsolutePath())) {
                            // use short path from here as environment variables
                            // may have long directory names
                            map.put(key, getShortPath(dir.getAbsolutePath()).toUpperCase());
                        }
                    }
                }
            }

            return doCollapse(filename, map, flags);
        }

        // Null or empty filenames come back unchanged.
        return filename;
    }

    @Override
    public String collapse(final String filename) {
        // Flags of 0 leave out the relative-path fallback in doCollapse.
        return collapse(filename, 0);
    }

    @Override
    public String collapse(final String filename, final String... keyValues) {
        final Map<String, String> map = new HashMap<String, String>();

        final int length = keyValues.length;
        final int odd = length % 2;

        for (int i = 0; i < length - odd; i += 2) {
            final String key = keyValues[i];
            final String value = keyValues[i + 1];

            map.put(key, value);
        }

        return doCollapse(filename, map, 0);
    }

    @Override
    public String expand(final String keyOrValue) {
        // Expands with no extra pairs, so references resolve only through the test area,
        // attributes, system properties and the environment.
        return doExpand(keyOrValue, null);
    }

    @Override
    public String expand(final String keyOrValue, final String... keyValues) {
        final Map<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < keyValues.length; i += 2) {
            final String key = keyValues[i];
            final String value = keyValues[i + 1];

            map.put(key, value);
        }

        return doExpand(keyOrValue, map);
    }

    /**
     * Input without '$' is treated as a possible attribute name: a plain attribute value is
     * returned directly, a value containing '$' is expanded, and an unknown name is returned as
     * is. Input with '$' is itself expanded. Null or empty input yields "".
     */
    private String doExpand(final String keyOrValue, final Map<String, String> map) {
        String result = "";

        if (null != keyOrValue && !keyOrValue.isEmpty()) {

            final Map<String, String> m = new HashMap<String, String>();
            String s = null;

            result = keyOrValue;

            // add tessy test area
            m.put("TESSY_TESTAREA", FileUtilities.getTestArea());

            // check for variable
            if (-1 == keyOrValue.indexOf('$')) {
                // is this defined?
                Attribute<?> attribute;
                if (null != (attribute = fMap.get(keyOrValue))) {
                    final String v = attribute.toString();

                    if (-1 != v.indexOf('$')) {
                        s = v;
                    }
                    else {
                        result = v;
                    }
                }
            }
            else {
                s = keyOrValue;
            }

            // nothing to expand
            if (null == s) {
                return result;
            }

            if (null != map) {
                m.putAll(map);
            }

            final StringBuilder builder = new StringBuilder(s);
            final Pattern findPattern = Pattern.compile("\\$\\([^\\)]+\\)");
            Matcher matcher;

            // The matcher is rebuilt on the current text each pass because replacements change the
            // positions, and each pass again finds the first remaining reference.
            while ((matcher = findPattern.matcher(builder.toString())).find()) {
                final String variable = builder.substring(matcher.start() + 2, matcher.end() - 1);
                // A new visited set for each reference means cycle detection covers only one chain
                // of nested references at a time.
                final String value = lookup(variable, new HashSet<String>(), m);

                if (null != value) {
                    // Matches exactly "$(" + variable + ")", so the inner loop replaces every
                    // occurrence of this one reference before the outer loop moves on.
                    final String replacement = String.format("\\$\\(%s\\)", variable);
                    final Pattern replacePattern = Pattern.compile(replacement);

                    do
                    {
                        // The first replacement uses the outer matcher's positions. A value that
                        // itself contains $(...) is inserted literally and expanded on a later
                        // outer pass.
                        builder.replace(matcher.start(), matcher.end(), value);

                    }
                    while((matcher = replacePattern.matcher(builder.toString())).find());
                }
                else {
                    // Stops at the first unresolved reference, leaving it and everything after it
                    // unexpanded; for example "$(UNKNOWN)$(A)" comes back unchanged.
                    break;
                }
            }

            result = builder.toString();
        }

        return result;
    }

    /**
     * Resolves one name in this order: the working map (caller pairs, test area, earlier results),
     * an attribute, a system property, then an environment variable. Each hit is stored in the map
     * for reuse. The first reference inside the found value is followed recursively only to detect
     * cycles and pre-fill the map. The raw, unexpanded value is returned. For example, A="$(B)x"
     * and B="$(A)" visits A and then B, and throws on reaching A again.
     */
    String lookup(final String variable, final Set<String> visited, final Map<String, String> map) {
        if (visited.contains(variable)) {
            throw new RuntimeException(String.format("Unable to expand recursive defined variable `%s`", variable));
        }

        String value;
        if (null == (value = map.get(variable))) {
            Attribute<?> attribute;
            if (null != (attribute = fMap.get(variable))) {
                value = attribute.toString();
                map.put(variable, value);
            }
            else if ((value = System.getProperty(variable)) != null) {
                map.put(variable, value);
            }
            else if ((value = System.getenv(variable)) != null) {
                map.put(variable, value);
            }
        }

        // Marks the name before recursing, so a value that refers to itself, such as A="$(A)",
        // throws at once.
        visited.add(variable);

        final String v = extractVariable(value);

        if (null != v) {
            final String val = lookup(v, visited, map);

            if (null != val) {
                map.put(v, val);
            }
        }

        return value;
    }

    /**
     * Returns the name inside the first $(...) in s, or null. For "x$(A)y$(B)" it returns "A";
     * "$()" does not match because the name needs at least one character that is not ')'.
     */
    String extractVariable(final String s) {
        if (null == s) {
            return null;
        }

        final Pattern findPattern = Pattern.compile("\\$\\([^\\)]+\\)");
        final Matcher matcher;

        if ((matcher = findPattern.matcher(s)).find()) {
            return s.substring(matcher.start() + 2, matcher.end() - 1);
        }

        return null;
    }

    /**
     * Builds candidate roots: SOURCEROOT if such an attribute exists, otherwise PROJECTROOT, plus
     * every name listed in the comma-separated "Relative Path Variables" attribute that has a
     * non-empty value. Each candidate is expanded. Among those that are existing directories, it
     * keeps the shortest path FileUtilities.pathRelativeTo reports and returns "$(KEY)/" followed
     * by that path, or path unchanged when none qualifies.
     */
    private String doCollapseRelative(final String path) {
        String result = path;

        final Map<String, String> map = new HashMap<String, String>();

        if (null != fMap.get("SOURCEROOT")) {
            map.put("SOURCEROOT", expand("SOURCEROOT"));
        }
        else {
            map.put("PROJECTROOT", expand("PROJECTROOT"));
        }

        final String names = getString("Relative Path Variables");

        if (null != names && !names.isEmpty()) {
            // The names are split on commas without trimming, so "A, B" yields the keys "A" and "
            // B".
            final String[] keys = names.split(",");

            for (String key : keys) {
                // A key with no attribute, or one whose raw value is null, gives "" and is
                // skipped.
                final Object o = getValue(key, "");
                final String s = null == o ? "" : o.toString();

                if (!s.isEmpty()) {
                    map.put(key, expand(s));
                }
            }
        }

        final File dir = new File(path);

        String key = null;
        String relativePath = null;

        for (Map.Entry<String, String> i : map.entrySet()) {
            final String extension = i.getKey();
            final String s = i.getValue();

            if (null != s && !s.isEmpty()) {
                // Values still holding '$' after expansion have an unresolved reference and are
                // not treated as directories.
                if (-1 == s.indexOf('$')) {
                    final File reference = new File(s);

                    if (reference.exists()) {
                        if (reference.isDirectory()) {
                            final String relativeDir = FileUtilities.pathRelativeTo(reference, dir);

                            // Strictly shorter wins, so on equal lengths the first candidate in
                            // HashMap iteration order stays.
                            if (null != relativeDir && (null == relativePath || relativeDir.length() < relativePath.length())) {
                                relativePath = relativeDir;
                                key = extension;
                            }

                        }
                    }
                }
            }
        }

        if (null != relativePath) {
            result = String.format("$(%s)/%s", key, relativePath);
        }

        return result;
    }

    /**
     * Collapses an existing file using the candidates in map, trying longer short paths first.
     * Each candidate is matched as a prefix of the file's upper-cased short absolute path. If none
     * matches and COLLAPSE_FLAGS_RELATIVE is set, relative collapsing is tried. A file that does
     * not exist is returned unchanged. The map argument is modified (test area added), so callers
     * pass a fresh map.
     */
    String doCollapse(final String filename, final Map<String, String> map, final int flags) {
        String result = "";

        if (null != filename && !filename.isEmpty()) {
            if (!new File(filename).exists()) {
                return filename;
            }

            result = filename;

            final String fn = getShortPath((new File(filename)).getAbsolutePath()).toUpperCase();

            long now = 0L;
            if (fTrace) {
                FileUtilities.trace("collapse.input(%s)\n", fn);
            }

            // add the test area
            if (Character.toUpperCase(fTestArea.charAt(0)) == Character.toUpperCase(fn.charAt(0))) {
                map.put("TESSY_TESTAREA", FileUtilities.getTestArea().toUpperCase());
            }

            // Orders candidates by short-path length, longest first, then by text, so the most
            // specific folder is matched before its parents. Entries whose short paths are
            // identical compare as equal, and the TreeSet keeps only one of them.
            final TreeSet<Map.Entry<String, String>> entrySet = new TreeSet<Map.Entry<String, String>>(
            new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    final String e1 = o1.getValue().toUpperCase();
                    final String e2 = o2.getValue().toUpperCase();

                    long now = 0L;
                    if (fTrace) {
                        now = System.currentTimeMillis();
                    }
                    // Each comparison shortens both values; the static cache keeps repeated
                    // comparisons from hitting the file system again.
                    final String s1 = getShortPath(e1);
                    if (fTrace) {
                        final long t = System.currentTimeMillis() - now;

                        if (fTraceTimes || t > fTimeThreshold) {
                            FileUtilities.trace("collapse.shortpath(%s) %d\n", e1, t);
                        }
                    }

                    if (fTrace) {
                        now = System.currentTimeMillis();
                    }
                    final String s2 = getShortPath(e2);
                    if (fTrace) {
                        final long t = System.currentTimeMillis() - now;

                        if (fTraceTimes || t > fTimeThreshold) {
                            FileUtilities.trace("collapse.shortpath(%s) %d\n", e2, t);
                        }
                    }

                    final int l1 = s1.length();
                    final int l2 = s2.length();

                    if (l1 != l2) {
                        return l2 - l1;
                    }

                    return s1.compareTo(s2);
                }
            });

            if (fTrace) {
                now = System.currentTimeMillis();
            }

            entrySet.addAll(map.entrySet());

            if (fTrace) {
                FileUtilities.trace("collapse.setup(%d)\n", System.currentTimeMillis() - now);
                for (Map.Entry<String, String> i : entrySet) {
                    final String key = i.getKey();
                    final String value = getShortPath(i.getValue().toUpperCase());

                    FileUtilities.trace("collapse.mapping(%s,%s)\n", key, value);
                }
            }

            // do the mapping
            for (Map.Entry<String, String> i : entrySet) {
                final String key = i.getKey();
                String value = getShortPath(i.getValue().toUpperCase());

                // A key containing ')' could not be read back from $(key), because a reference
                // name ends at the first ')'.
                if (-1 != key.indexOf(')')) {
                    continue;
                }

                if (fTrace) {
                    FileUtilities.trace("collapse.matching(%s,%s)\n", key, value);
                }

                // ensure that the mapped path ends with a backslash
                if (!value.endsWith("\\")) {
                    value += "\\";
                }

                if (fn.equals(value)) {
                    result = String.format("$(%s)", key);

                    if (fTrace) {
                        FileUtilities.trace("collapse.result(%s)\n", result);
                    }

                    return result;
                }
                else if (fn.startsWith(value)) {
                    // get the n-th separator, so that we can extract the rest of the string
                    final int amount = value.split("\\\\").length;
                    final String absolute = new File(filename).getAbsolutePath();
                    int n = 0;

                    for (int j = 0; j < absolute.length(); ++j) {
                        if ('\\' == absolute.charAt(j)) {
                            ++n;

                            if (n == amount) {
                                result = String.format("$(%s)%s", key, absolute.substring(j));

                                if (fTrace) {
                                    FileUtilities.trace("collapse.result(%s)\n", result);
                                }

                                return result;
                            }
                        }
                    }
                }
            }

            // try collapsing relative to standard locations
            if ((COLLAPSE_FLAGS_RELATIVE & flags) == COLLAPSE_FLAGS_RELATIVE) {
                if (result.charAt(0) != '$') {
                    String t = result;

                    if (fTrace) {
                        now = System.currentTimeMillis();
                    }

                    result = doCollapseRelative(result);

                    if (fTrace) {
                        FileUtilities.trace("collapse.relative(%s->%s) %d\n", t, result,
                                            System.currentTimeMillis() - now);
                    }
                }
            }
            if (fTrace) {
                FileUtilities.trace("collapse.result(%s)\n", result);
            }
        }

        return result;
    }

    @Override
    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        final Attribute<?> attribute = fMap.get(key);
        Boolean result = defaultValue;

        if (null != attribute) {
            if (attribute instanceof BooleanAttribute) {
                Boolean value = ((BooleanAttribute) attribute).getValue();

                if (null != value) {
                    result = new Boolean(value);
                }
            }
            else {
                try {
                    result = Boolean.parseBoolean(attribute.toString());
                }
                catch (Throwable ex) {
                    result = null;
                }
            }
        }

        return result;
    }

    @Override
    public File getFile(String key) {
        return getFile(key, null);
    }

    @Override
    public File getFile(String key, File defaultValue) {
        return doGetFile(key, defaultValue);
    }

    @Override
    public String getFilename(String key) {
        return getFilename(key, null);
    }

    @Override
    public String getFilename(String key, String defaultValue) {
        final Attribute<?> attribute = fMap.get(key);
        String result = defaultValue;

        if (null != attribute) {
            final String value = attribute.toString();

            if (null != value) {
                result = value;
            }
        }

        return result;
    }

    /**
     * Expands the attribute's text and returns the default when the result is empty or still
     * contains '$', meaning a reference could not be resolved.
     */
    private File doGetFile(final String key, final File defaultValue) {
        final Attribute<?> attribute = fMap.get(key);
        File result = defaultValue;

        if (null != attribute) {
            if (attribute instanceof FileOrFolderAttributeImpl) {
                File value = doGetFile(key);

                if (null != value) {
                    result = value;
                }
            }
            else {
                final String path = expand(attribute.toString());

                if (null != path && !path.isEmpty() && !path.contains("$")) {
                    result = new File(path);
                }
            }
        }
        return result;
    }

    /**
     * Returns null instead of a default; the caller above turns that into its default value.
     */
    private File doGetFile(final String key) {
        final Attribute<?> attribute = fMap.get(key);
        File result = null;

        if (null != attribute) {
            final String path = expand(attribute.toString());

            if (null != path && !path.isEmpty() && !path.contains("$")) {
                result = new File(path);
            }
        }
        return result;
    }

    @Override
    public Long getInteger(String key) {
        return getInteger(key, null);
    }

    @Override
    public Long getInteger(String key, Long defaultValue) {
        final Attribute<?> attribute = fMap.get(key);
        Long result = defaultValue;

        if (null != attribute) {
            if (attribute instanceof IntegerAttribute) {
                Long value = ((IntegerAttribute) attribute).getValue();

                if (null != value) {
                    result = new Long(value);
                }
            }
            else {
                try {
                    result = Long.parseLong(attribute.toString());
                }
                catch (Throwable ex) {
                    result = null;
                }
            }
        }

        return result;
    }

    @Override
    public Double getReal(String key) {
        return getReal(key, null);
    }

    @Override
    public Double getReal(String key, Double defaultValue) {
        final Attribute<?> attribute = fMap.get(key);
        Double result = defaultValue;

        if (null != attribute) {
            if (attribute instanceof RealAttribute) {
                Double value = ((RealAttribute) attribute).getValue();

                if (null != value) {
                    result = new Double(value);
                }
            }
            else {
                try {
                    result = Double.parseDouble(attribute.toString());
                }
                catch (Throwable ex) {
                    result = null;
                }
            }
        }

        return result;
    }

    @Override
    public String getString(final String key) {
        return getString(key, null);
    }

    @Override
    public String getString(String key, String defaultValue) {
        final Attribute<?> attribute = fMap.get(key);
        String result = defaultValue;

        if (null != attribute) {
            final String value = attribute.toString();

            if (null != value) {
                result = value;
            }
        }

        return result;
    }

    @Override
    public URL getURL(String key) {
        return getURL(key, null);
    }

    @Override
    public URL getURL(String key, URL defaultValue) {
        final Attribute<?> attribute = fMap.get(key);
        URL result = defaultValue;

        if (null != attribute) {
            if (attribute instanceof URLAttribute) {
                URL value = ((URLAttribute) attribute).getValue();

                if (null != value) {
                    try {
                        result = new URL(value.toString());
                    }
                    catch (MalformedURLException ex) {
                        result = null;
                    }
                }
            }
            else {
                try {
                    result = new URL(attribute.toString());
                }
                catch (Throwable ex) {
                    result = null;
                }
            }
        }

        return result;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, null);
    }

    @Override
    public Object getValue(String key, Object defaultValue) {
        final Attribute<?> attribute = fMap.get(key);
        Object result = defaultValue;

        if (null != attribute) {
            result = attribute.getValue();
        }

        return result;
    }

    @Override
    public boolean add(Attribute<?> e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(int index, Attribute<?> element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends Attribute<?>> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(int index, Collection<? extends Attribute<?>> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Object o) {
        // Membership is decided by Attribute.equals over fList, not by name through fMap.
        return fList.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return fList.containsAll(c);
    }

    @Override
    public Attribute<?> get(int index) {
        return fList.get(index);
    }

    @Override
    public int indexOf(Object o) {
        return fList.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return fList.isEmpty();
    }

    @Override
    public Iterator<Attribute<?>> iterator() {
        // The iterator comes from the unmodifiable view, so its remove throws as well.
        return fList.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return fList.lastIndexOf(o);
    }

    @Override
    public ListIterator<Attribute<?>> listIterator() {
        return fList.listIterator();
    }

    @Override
    public ListIterator<Attribute<?>> listIterator(int index) {
        return fList.listIterator(index);
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Attribute<?> remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Attribute<?> set(int index, Attribute<?> element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return fList.size();
    }

    @Override
    public List<Attribute<?>> subList(int fromIndex, int toIndex) {
        // should be readonly per se
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray() {
        return fList.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return fList.toArray(a);
    }
}
