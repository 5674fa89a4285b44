package com.obbebex.swing.jedit;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Properties;

import javax.swing.text.PlainDocument;

import com.obbebex.swing.jedit.tokenmarker.CTokenMarker;
import com.obbebex.swing.jedit.tokenmarker.PracticeTokenMarker;

/**
 * The editor's text area: the jEdit syntax package's JEditTextArea (net.sf.jedit-syntax 2.2.2)
 * showing this package's documents in a language, with the highlighting scheme the user chose
 * for it.
 */
public class JEditTextArea extends org.syntax.jedit.JEditTextArea {

    /** The language of the text (0 Python, 1 C, 2 HiScript, 3 Practice), which picks the
     * highlighting scheme and token marker. */
    protected int type;
    /** The word completion popup, set by subclasses that offer one. */
    protected JEditCompletionPopup completionPopup;

    /** A text area for a language, with the highlighting scheme the user chose for it. */
    public JEditTextArea(int type, boolean readOnly) {
        // reInit sets the language, the editability, the document, the marker and the scheme.
        this.reInit(type, readOnly, new SyntaxDocument());
    }

    /** A text area for a language, shown with the given highlighting scheme (the preview). */
    public JEditTextArea(Properties scheme, int type) {
        // The preview uses the scheme it is given, not the one saved for the language.
        this.type = type;
        this.setDocument(new SyntaxDocument());
        // A new document has no marker yet, so one is set here without checking.
        this.getDocument().setTokenMarker(JEditTextArea.newTokenMarker(type));
        this.applyScheme(scheme);
    }

    /** Shows another document, for the language kind, read-only or editable. */
    public void reInit(int kind, boolean readOnly, SyntaxDocument doc) {
        this.type = kind;
        this.setEditable(!readOnly);
        this.setDocument(doc);
        // A document that already has a marker keeps it, so keywords set on that marker survive
        // being shown again.
        if (doc.getTokenMarker() == null) {
            doc.setTokenMarker(JEditTextArea.newTokenMarker(kind));
        }
        // The scheme is reloaded on each reInit, so changes to the scheme file take effect with
        // the next document.
        this.applyScheme(JEditTextArea.loadScheme(kind));
    }

    /** Shows a document of this package (undo handler, variable names). */
    public void setDocument(SyntaxDocument document) {
        super.setDocument(document);
    }

    /** Practice scripts have their own keywords; the other languages are marked by the C rules. */
    private static CTokenMarker newTokenMarker(int type) {
        return type == 3 ? new PracticeTokenMarker() : new CTokenMarker();
    }

    /** Colours, font, tab size, line and bracket highlight of a scheme. */
    private void applyScheme(Properties scheme) {
        // Styles are always applied. The font is changed only when both face and size are given.
        this.painter.setStyles(SyntaxUtilities.getSpecificSyntaxStyles(scheme));
        String face = scheme.getProperty("fontface");
        String size = scheme.getProperty("fontsize");
        if (face != null && size != null) {
            // A size that is not a number throws NumberFormatException, which is not caught here.
            this.painter.setFont(new Font(face, Font.PLAIN, Integer.parseInt(size.trim())));
        }
        if (scheme.getProperty("tabsize") != null) {
            this.getDocument().putProperty(PlainDocument.tabSizeAttribute, Integer.valueOf(scheme.getProperty("tabsize").trim()));
        }
        if (scheme.getProperty("showline") != null) {
            // parseBoolean gives false for any value other than "true" (case ignored).
            this.painter.setLineHighlightEnabled(Boolean.parseBoolean(scheme.getProperty("showline")));
        }
        if (scheme.getProperty("bracematch") != null) {
            this.painter.setBracketHighlightEnabled(Boolean.parseBoolean(scheme.getProperty("bracematch")));
        }
    }

    /**
     * The scheme of a language: the ".default" scheme file of that language in the folder
     * of the system property jedit.configdir, which is written from the built-in scheme when it
     * is missing, so the configuration dialog finds a file to edit.
     */
    private static Properties loadScheme(int type) {
        String[] languages = { ".python", ".c", ".hiscript", ".practice" };
        // A type outside 0 to 3 is treated as C.
        String language = type >= 0 && type < languages.length ? languages[type] : ".c";
        Properties scheme = new Properties();
        String builtIn = type == 0 ? SyntaxUtilities.getDefaultPythonSchemeString()
                : type == 2 ? SyntaxUtilities.getDefaultHiScriptSchemeString()
                : type == 3 ? SyntaxUtilities.getDefaultPracticeSchemeString()
                : SyntaxUtilities.getDefaultCSchemeString();
        try {
            // The built-in scheme is loaded first, so it is what is returned when no folder is
            // configured or reading fails.
            scheme.load(new StringReader(builtIn));
            String configDir = System.getProperty("jedit.configdir");
            if (configDir == null) {
                return scheme;
            }
            File dir = new File(configDir);
            // listFiles returns null when the folder is missing or is not a folder, hence the null
            // check in the loop.
            File[] files = dir.listFiles(new SchemeFilter(language, false));
            for (int i = 0; files != null && i < files.length; i++) {
                // The filter also passes other schemes of the language, such as "x.c.dark". Only a
                // ".default" file is loaded, and the first one in listing order wins.
                if (files[i].getName().endsWith(".default")) {
                    Properties saved = new Properties();
                    try (InputStream in = new FileInputStream(files[i])) {
                        saved.load(in);
                    }
                    // The saved file replaces the built-in scheme whole. Keys missing from it are
                    // not filled in from the built-in one.
                    return saved;
                }
            }
            dir.mkdirs();
            // The file "scheme.c.default" (for C) matches both the filter and the ".default" check
            // on the next load.
            try (OutputStream out = new FileOutputStream(new File(dir, "scheme" + language + ".default"))) {
                scheme.store(out, "scheme properties; don`t edit");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return scheme;
    }
}
