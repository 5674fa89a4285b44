/*
 * Sets up one message console, shared through static fields by every ConsoleAccess instance, and
 * writes text to it on the UI thread. Each change to the console's document is scanned line by
 * line for an absolute C file path followed by a line number, and an existing file becomes a
 * clickable link over the path text. Activating a link opens the file either with an external
 * editor command read from settings or in an IDE editor, where the given line is selected.
 * initConsole must have run before log, since log prints to the static stream it creates.
 */
package com.obbebex.tessy.ui.commons;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.ui.commons.UI;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Convenience wrapper around the console; also creates hyper links for the IDE.
 * 
 */
public class ConsoleAccess {

    /**
     * Static, so the first initConsole call creates the console for all instances and hasConsole
     * turns true everywhere once any instance has run it.
     */
    private static MessageConsole fMessageConsole;
    private static MessageConsoleStream fConsoleStream = null;

    public void initConsole() {
        // Makes initConsole a no-op after the first call, so there is only one console and only
        // one listener attached to it.
        if (fMessageConsole != null) {
            return;
        }
        fMessageConsole = new MessageConsole("Messages", null);

        // Once the console text grows past the high mark (100,000,000 characters) it is trimmed
        // back to about the low mark (1,000,000).
        int lowWaterMark = 1 * 1000 * 1000;
        int highWaterMark = 100 * 1000 * 1000;
        fMessageConsole.setWaterMarks(lowWaterMark, highWaterMark);

        fConsoleStream = fMessageConsole.newMessageStream();

        // The listener is attached before the console is registered, so text written to it from
        // then on is scanned for links.
        fMessageConsole.getDocument().addDocumentListener(new DocumentListener());

        ConsolePlugin.getDefault().getConsoleManager().addConsoles(new MessageConsole[] { fMessageConsole });
    }

    public boolean hasConsole() {
        if (fConsoleStream != null) {
            return true;
        }
        return false;
    }

    public MessageConsole getConsole() {
        return fMessageConsole;
    }

    /**
     * Returns before anything is printed: the write is queued with asyncExec to run on the UI
     * thread, and nothing is queued once the display is disposed. No line break is added, so
     * callers supply their own.
     */
    public void log(final String message) {
        Display display = PlatformUI.getWorkbench().getDisplay();
        if (!display.isDisposed()) {
            try {
                display.asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // When a console view is open it is switched to show this console
                            // before the text is written.
                            IConsoleView cv = UI.findView("org.eclipse.ui.console.ConsoleView", IConsoleView.class);
                            if (cv != null) {
                                cv.display(fMessageConsole);
                            }
                            fConsoleStream.print(message);
                            fConsoleStream.flush();
                        } catch (IOException e) {
                        }
                    }
                });
            } catch (Throwable t) {
                //Silently ignore
            }
        }
    }

    /**
     * A {@link DocumentListener} that detects '... path.c ...line: ...\n' or '... path.c ...\n'
     * in all lines and creates an {@link IHyperlink} to be able to jump into the corresponding C
     * file.
     */
    private static final class DocumentListener implements IDocumentListener {

        // Canonicalized variables, to make the complex pattern more readable.

        private static final String LINE_BREAK = "(\\r?\\n)"; //$NON-NLS-1$
        /**
         * Matches any run of characters plus an optional line break, so each find in
         * documentChanged yields one line with its terminator.
         */
        private static final String LINE = String.format("(.*%s?)", LINE_BREAK); //$NON-NLS-1$

        /**
         * Only drive-letter roots are accepted, so a path such as C:\src\a.c can become a link but
         * a relative path cannot.
         */
        private static final String FILE_ROOT = "([A-Z]:)"; //$NON-NLS-1$
        /**
         * Accepts a single slash or backslash, or a doubled backslash as printed in escaped
         * strings.
         */
        private static final String FILE_DELIMITER = "([/\\\\]|(\\\\\\\\))"; //$NON-NLS-1$
        /**
         * Characters never allowed inside an unquoted or quoted path; one of them may also stand
         * between the path and its line number.
         */
        private static final String FILE_EXCLUDED_CHARS = ",<>:|?*'\""; //$NON-NLS-1$
        private static final String FILE_BEGIN = String.format("(%s%s)", FILE_ROOT, FILE_DELIMITER); //$NON-NLS-1$
        /**
         * Quoted forms may contain spaces, while the unquoted form stops at whitespace; every form
         * must end in ".c".
         */
        private static final String FILE_SINGLE_QUOTED = String.format("('%s[^%s\\r\\t\\n]+[.]c')", FILE_BEGIN, FILE_EXCLUDED_CHARS); //$NON-NLS-1$
        private static final String FILE_DOUBLE_QUOTED = String.format("(\"%s[^%s\\r\\t\\n]+[.]c\")", FILE_BEGIN, FILE_EXCLUDED_CHARS); //$NON-NLS-1$
        private static final String FILE_UNQUOTED = String.format("(%s[^%s\\s]+[.]c)", FILE_BEGIN, FILE_EXCLUDED_CHARS); //$NON-NLS-1$
        private static final String FILE = String.format("(%s|%s|%s)", FILE_SINGLE_QUOTED, FILE_DOUBLE_QUOTED, FILE_UNQUOTED); //$NON-NLS-1$

        private static final String NUMBER = "(\\d+)"; //$NON-NLS-1$
        /**
         * Covers text such as "C:\a.c, line: 12", where the comma, space, colon and single
         * whitespace are each optional.
         */
        private static final String LINE_NUMBER_1 = String.format("([%s]?[ \\t]?line:?\\s?%s)", FILE_EXCLUDED_CHARS, NUMBER); //$NON-NLS-1$
        /**
         * Covers a bare number after the path, as in "C:\a.c:12" or "C:\a.c 12".
         */
        private static final String LINE_NUMBER_2 = String.format("([%s]?[ \\t]?%s)", FILE_EXCLUDED_CHARS, NUMBER); //$NON-NLS-1$
        private static final String LINE_NUMBER = String.format("(%s|%s)", LINE_NUMBER_1, LINE_NUMBER_2); //$NON-NLS-1$
        /**
         * The line number part is required, so a path with no number right after it gives no link.
         * Without MULTILINE, ^ matches only at index 0 of the line string, so the path must start
         * the line and each line yields at most one link.
         */
        private static final String LINK = String.format("^(%s%s)", FILE, LINE_NUMBER); //$NON-NLS-1$

        // Compiled patterns.

        private static final Pattern LINE_PATTERN = Pattern.compile(LINE);
        private static final Pattern FILE_PATTERN = Pattern.compile(FILE);
        private static final Pattern LINK_PATTERN = Pattern.compile(LINK);
        private static final Pattern NUMBER_PATTERN = Pattern.compile(NUMBER);

        @Override
        public void documentAboutToBeChanged(final DocumentEvent event) {
        }

        @Override
        public void documentChanged(final DocumentEvent event) {
            // event.fText holds only the inserted text, so matching sees just this one change and
            // offsets are relative to event.fOffset.
            Matcher lineMatcher = LINE_PATTERN.matcher(event.fText);

            while (lineMatcher.find()) {
                String line = lineMatcher.group();

                trace("line", line.replaceAll(LINE_BREAK, "")); //$NON-NLS-1$ //$NON-NLS-2$

                Matcher linkMatcher = LINK_PATTERN.matcher(line);

                while (linkMatcher.find()) {
                    String link = linkMatcher.group();

                    trace("link", link); //$NON-NLS-1$

                    // The file pattern is run again on the link to get the path alone and where it
                    // ends, which locates the line number part.
                    Matcher fileMatcher = FILE_PATTERN.matcher(link);

                    if (fileMatcher.find()) {
                        String filePath = fileMatcher.group();
                        // Doubled backslashes are collapsed and quotes removed, so a printed
                        // "C:\\src\\a.c" in double quotes becomes C:\src\a.c.
                        File file = new File(filePath.replaceAll("\\\\\\\\", "\\\\").replaceAll("[\"']", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

                        trace("file", file); //$NON-NLS-1$

                        // Only paths naming an existing file get a link; any other match is
                        // dropped.
                        if (file.isFile()) {
                            // The number is searched only after the path, so digits inside the
                            // path, as in C:\v2\a.c, are not taken as the line.
                            Matcher numberMatcher = NUMBER_PATTERN.matcher(link.substring(fileMatcher.end()));
                            // -1 means no line; a digit run too long for an int throws
                            // NumberFormatException and also leaves -1, and FileLink then opens
                            // the file without selecting a line.
                            int lineNumber = -1;

                            if (numberMatcher.find()) {
                                try {
                                    lineNumber = Integer.parseInt(numberMatcher.group());
                                } catch (NumberFormatException nfe) {
                                }
                            }

                            trace("line number", lineNumber); //$NON-NLS-1$

                            // Document position of the link: insert offset plus line start within
                            // the insert plus link start within the line, which is 0 because of
                            // the anchor; an insert at 500 with the line at 40 gives 540.
                            int offset = event.fOffset + lineMatcher.start() + linkMatcher.start();
                            // The link covers the path text, quotes included, but not the line
                            // number that follows it.
                            int length = filePath.length();

                            try {
                                fMessageConsole.addHyperlink(new FileLink(file, lineNumber), offset, length);
                            } catch (BadLocationException e) {
                                Activator
                                        .getDefault()
                                        .getLog()
                                        .log(new Status(IStatus.ERROR, "com.obbebex.tessy.ui.commons", "Error updating console view", e));
                            }
                        }
                    }
                }
            }
        }

        private void trace(final String label, final Object value) {
        }

        /**
         * Holds the file and its 1-based line, where a value of 0 or less means open without
         * moving to a line.
         */
        private static final class FileLink implements IHyperlink {

            private final File file;
            private final int line;

            public FileLink(final File file, final int line) {
                this.file = file;
                this.line = line;
            }

            @Override
            public void linkEntered() {
            }

            @Override
            public void linkExited() {
            }

            @Override
            public void linkActivated() {
                openEditor(this.file);
            }

            private void openEditor(File file) {

                // A non-empty editor setting is run as a command with the absolute path as its
                // only argument; the line number is not passed to it.
                String editor = FileUtilities.getTessySettingsString("Options", "Editor", "");
                if (editor.length() > 0) {
                    String[] command = { editor, file.getAbsoluteFile().toString() };
                    try {
                        Runtime.getRuntime().exec(command);
                    } catch (IOException ioe) {
                        FileUtilities.trace("Failed to start editor; %s\n", ioe.getMessage());
                    }
                } else {
                    // Switches to the C perspective first, then opens the file through a local
                    // file store, which accepts paths outside the workspace.
                    UI.showPerspective("org.eclipse.cdt.ui.CPerspective");
                    IFileStore fileStore = EFS.getLocalFileSystem().getStore(file.toURI());
                    IWorkbenchPage page = UI.getActivePage();

                    try {
                        IEditorPart editorPart = IDE.openEditorOnFileStore(page, fileStore);

                        if (line > 0) {
                            if (editorPart instanceof ITextEditor) {
                                ITextEditor textEditor = (ITextEditor) editorPart;
                                IDocument document = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
                                IRegion lineInformation;
                                try {
                                    lineInformation = document.getLineInformation(line - 1);
                                } catch (BadLocationException e) {
                                    lineInformation = null;
                                }

                                if (lineInformation != null) {
                                    // Selects the whole line and scrolls it into view.
                                    textEditor.selectAndReveal(lineInformation.getOffset(), lineInformation.getLength());
                                }
                            }
                        }
                    } catch (PartInitException e) {
                        FileUtilities.trace("Failed to open editor; %s\n", e.getMessage());
                    }
                }
            }
        }
    }
}
