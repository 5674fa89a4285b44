/*
 * Merges one or more jars into one output jar whose manifest comes from the first input and is
 * amended by header arguments. main builds the manifest, then copies each input's entries in
 * argument order. exports builds an Export-Package value from the class packages of all inputs,
 * and optional rewrites the Import-Package clauses. An entry name already written is never
 * overwritten by a later input, and the inputs' manifests and META-INF .SF and .RSA files are left
 * out.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Copies library jars from Maven Central into one jar with its OSGi manifest amended, for the
 * launcher: {@code java Rebundle.java in.jar[:more.jar...] out.jar [Header=value]... [optional=prefix,prefix]}.
 * A header argument sets that header ({@code Export-Package=auto} exports every package of the
 * jars at the Bundle-Version); {@code optional=} marks the Import-Package entries that start
 * with one of the prefixes as optional (imports the platform never uses at run time).
 */
public class Rebundle {
	public static void main(String[] args) throws IOException {
		// Inputs are separated by colons; only the first supplies the starting manifest.
		String[] inputs = args[0].split(":");
		try (JarFile in = new JarFile(inputs[0])) {
			Manifest manifest = in.getManifest() != null ? new Manifest(in.getManifest()) : new Manifest();
			Attributes main = manifest.getMainAttributes();
			main.putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
			// Header arguments follow the two paths and apply in order, so a later value for a key
			// wins and optional rewrites the Import-Package present at that point; an argument
			// without '=' makes indexOf -1 and substring throws.
			for (int i = 2; i < args.length; i++) {
				String key = args[i].substring(0, args[i].indexOf('='));
				String value = args[i].substring(key.length() + 1);
				if (key.equals("Export-Package") && value.equals("auto")) {
					// Reads the Bundle-Version set so far, so a Bundle-Version argument has to
					// come before Export-Package=auto.
					value = exports(inputs, main.getValue("Bundle-Version"));
				}
				if (key.equals("optional")) {
					main.putValue("Import-Package", optional(main.getValue("Import-Package"), value.split(",")));
				} else {
					main.putValue(key, value);
				}
			}
			Set<String> written = new HashSet<>();
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]), manifest)) {
				for (String input : inputs) {
					try (JarFile jar = new JarFile(input)) {
						for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
							JarEntry entry = e.nextElement();
							String name = entry.getName();
							// Skips each input manifest, since the JarOutputStream constructor
							// already writes the amended one, plus META-INF .SF and .RSA files and
							// any name already written; e.g. a class present in both jars comes
							// from the first.
							if (name.equalsIgnoreCase("META-INF/MANIFEST.MF") || name.startsWith("META-INF/") && (name.endsWith(".SF") || name.endsWith(".RSA"))
									|| !written.add(name)) {
								continue;
							}
							// A new JarEntry carries only the name, not the size or time of the
							// source entry.
							out.putNextEntry(new JarEntry(name));
							try (InputStream data = jar.getInputStream(entry)) {
								data.transferTo(out);
							}
							out.closeEntry();
						}
					}
				}
			}
		}
	}

	private static String exports(String[] inputs, String version) throws IOException {
		Set<String> packages = new TreeSet<>();
		for (String input : inputs) {
			try (JarFile jar = new JarFile(input)) {
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
					String name = e.nextElement().getName();
					// Only classes in a named package count: indexOf > 0 leaves out the default
					// package.
					if (name.endsWith(".class") && name.indexOf('/') > 0 && !name.startsWith("META-INF/")) {
						// e.g. org/a/b/C.class gives org.a.b; the TreeSet drops duplicates and
						// sorts.
						packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
					}
				}
			}
		}
		StringBuilder result = new StringBuilder();
		for (String p : packages) {
			// With version 1.2, packages org.a and org.b give
			// org.a;version="1.2",org.b;version="1.2".
			result.append(result.length() > 0 ? "," : "").append(p).append(";version=\"").append(version).append('"');
		}
		return result.toString();
	}

	private static String optional(String imports, String[] prefixes) {
		StringBuilder result = new StringBuilder();
		// split on commas outside quotes
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (char c : (imports + ",").toCharArray()) {
			// Commas inside quotes do not split: a;version="[1,2)",b gives the clauses
			// a;version="[1,2)" and b.
			if (c == '"') {
				quoted = !quoted;
			}
			if (c == ',' && !quoted) {
				String clause = part.toString().trim();
				for (String prefix : prefixes) {
					// A plain text prefix test, so the prefix org.x also matches org.xyz; the
					// first matching prefix adds the directive once.
					if (clause.startsWith(prefix)) {
						clause += ";resolution:=optional";
						break;
					}
				}
				// Clauses are rejoined with bare commas, their surrounding spaces trimmed.
				result.append(result.length() > 0 ? "," : "").append(clause);
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		return result.toString();
	}
}
