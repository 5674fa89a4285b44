/*
 * Runs two command-line converters on temporary files and checks what they write: each test writes
 * its input, calls the converter's main with a path, reads the result back and deletes the files
 * it made.
 */
package converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The command line converters: test case files of format 3.3 in a folder turned into 3.5.1, and a
 * text file stripped to ASCII.
 */
public class ConverterTest {

    @Test
    public void testCaseFilesOfAFolderAreConvertedToTheCurrentFormat() throws Exception {
        // The converter is given the folder, not the file, so the converted file must be found
        // inside it.
        File folder = Files.createTempDirectory("convert").toFile();
        File file = new File(folder, "add.tcx");
        // The one Signal carries evaluate on itself, the 3.3 layout; afterwards the version must
        // read 3.5.1 and the attribute must sit on the Operation with its value unchanged, no
        // longer on the Signal.
        Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Testcases><Versions><Test version=\"3.3\"/></Versions>"
                + "<Testcase name=\"t1\" id=\"1\"><Timestamp absCycle=\"0\"><Output>"
                + "<Signal name=\"add()\" type=\"int\" evaluate=\"absCycle\"><Operation type=\"EQUAL\"><Operand type=\"VALUE\" value=\"3\"/></Operation></Signal>"
                + "</Output></Timestamp></Testcase></Testcases>");

        Converter.main(new String[] { folder.getAbsolutePath() });

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        assertEquals("3.5.1", ((Element) document.getElementsByTagName("Test").item(0)).getAttribute("version"));
        assertFalse(((Element) document.getElementsByTagName("Signal").item(0)).hasAttribute("evaluate"));
        assertEquals("absCycle", ((Element) document.getElementsByTagName("Operation").item(0)).getAttribute("evaluate"));
        file.delete();
        folder.delete();
    }

    @Test
    public void textIsStrippedToAscii() throws Exception {
        File file = File.createTempFile("dos", ".txt");
        // The byte above 127 between a and b is expected to vanish while the CR LF line end stays,
        // giving "ab\r\n".
        Files.write(file.toPath(), new byte[] { 'a', (byte) 0x84, 'b', '\r', '\n' });

        CvtUDos2ASCII.main(new String[] { file.getAbsolutePath() });

        // The input is left in place and the result is expected next to it, under the same name
        // plus ".out".
        File out = new File(file.getPath() + ".out");
        // ISO-8859-1 maps each byte to one character, so any leftover non-ASCII byte would show in
        // the comparison.
        assertEquals("ab\r\n", Files.readString(out.toPath(), StandardCharsets.ISO_8859_1));
        file.delete();
        out.delete();
    }
}
