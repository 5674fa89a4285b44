/*
 * Copies the file named by the first argument to that name plus ".out", keeping only characters 1
 * to 127, decoded with the platform default charset.
 */
package converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class CvtUDos2ASCII {

	public static void main(String[] args) {
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(args[0]));
			FileWriter fw = new FileWriter(new File(args[0] + ".out"));
			char[] c = new char[2048];
			int nbytes;
			while (-1 != (nbytes = isr.read(c, 0, c.length))) {
				for (int i = 0; i < nbytes; i++) {
					// keep only characters in the positive ASCII range
					byte b = (byte) c[i];
					// Both checks are needed: the byte cast alone would let through characters
					// whose low 8 bits fall in 1 to 127, such as 0x0141.
					if (b > 0 && c[i] < 128) {
						int v = b;
						fw.write(v);
					}
				}
			}
			isr.close();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
