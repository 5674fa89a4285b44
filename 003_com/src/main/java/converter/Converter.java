/*
 * Command-line entry point that takes exactly one path. For a plain file, or for each .xml/.tcx
 * entry directly inside a directory, it constructs an XMLConverter on it between progress
 * messages.
 */
package converter;

import com.obbebex.tessy.impex.modellothek.XMLConverter;

import java.io.File;

public class Converter {

	public static void main(String[] args) {
		try {
			if (args.length != 1) {
				System.out.println("usage: tcx-convert <file|directory>");
			} else {
				File file = new File(args[0]);
				if (file.exists()) {
					if (file.isDirectory()) {
						handleFolder(file);
					} else {
						handleFile(file);
					}
				} else {
					System.err.printf("File `%s` not found\n", args[0]);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private static void handleFile(File file) {
		System.out.printf("Converting %s ...\n", file.getAbsoluteFile());
		// The conversion is driven entirely by the constructor; the created object is not kept.
		new XMLConverter(file);
		System.out.println("Done\n");
	}

	private static void handleFolder(File folder) {
		File[] files = folder.listFiles();
		if (files.length != 0) {
			for (File file : files) {
				// Uppercasing makes the extension test case-insensitive, so "ride.Tcx" matches;
				// subdirectories are not descended into.
				String tmp = file.getName().toUpperCase();
				if (tmp.endsWith(".XML") || tmp.endsWith(".TCX")) {
					handleFile(file);
				}
			}
		} else {
			System.out.printf("Directory `%s` is empty", folder.getAbsoluteFile());
		}
	}

}
