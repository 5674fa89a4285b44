import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Copies a library jar from Maven Central with its OSGi manifest amended, for the launcher:
 * {@code java Rebundle.java in.jar out.jar [Header=value]... [optional=prefix,prefix]}.
 * A header argument sets that header; {@code optional=} marks the Import-Package entries that
 * start with one of the prefixes as optional (imports the platform never uses at run time).
 */
public class Rebundle {
	public static void main(String[] args) throws IOException {
		try (JarFile in = new JarFile(args[0])) {
			Manifest manifest = in.getManifest() != null ? new Manifest(in.getManifest()) : new Manifest();
			Attributes main = manifest.getMainAttributes();
			main.putIfAbsent(Attributes.Name.MANIFEST_VERSION, "1.0");
			for (int i = 2; i < args.length; i++) {
				String key = args[i].substring(0, args[i].indexOf('='));
				String value = args[i].substring(key.length() + 1);
				if (key.equals("optional")) {
					main.putValue("Import-Package", optional(main.getValue("Import-Package"), value.split(",")));
				} else {
					main.putValue(key, value);
				}
			}
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(args[1]), manifest)) {
				for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
					JarEntry entry = e.nextElement();
					if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF") || entry.getName().startsWith("META-INF/") && (entry.getName().endsWith(".SF") || entry.getName().endsWith(".RSA"))) {
						continue;
					}
					out.putNextEntry(new JarEntry(entry.getName()));
					try (InputStream data = in.getInputStream(entry)) {
						data.transferTo(out);
					}
					out.closeEntry();
				}
			}
		}
	}

	private static String optional(String imports, String[] prefixes) {
		StringBuilder result = new StringBuilder();
		// split on commas outside quotes
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (char c : (imports + ",").toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			}
			if (c == ',' && !quoted) {
				String clause = part.toString().trim();
				for (String prefix : prefixes) {
					if (clause.startsWith(prefix)) {
						clause += ";resolution:=optional";
						break;
					}
				}
				result.append(result.length() > 0 ? "," : "").append(clause);
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		return result.toString();
	}
}
