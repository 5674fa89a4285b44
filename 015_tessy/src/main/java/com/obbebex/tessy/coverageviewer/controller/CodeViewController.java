package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.views.SourceCodeView;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class CodeViewController
{
    private SourceCodeArea sourceCodeArea;
    /**
     * Set by the constructor, so the last view to be created becomes the target of getInstance.
     */
    private static CodeViewController instance;
    private SourceCodeView sourceCodeView;
    private boolean bFilefound = false;
    private String sourcefile = null;

    public CodeViewController(SourceCodeView sourceCodeView)
    {
        this.sourceCodeView = sourceCodeView;
        this.sourceCodeArea = sourceCodeView.getSourceCodeArea();
        instance = this;
    }

    public static CodeViewController getInstance()
    {
        if (instance != null) return instance;
        else throw new NullPointerException("Code View Controller: Create instance first!");
    }

    public void setText(String text)
    {
        sourceCodeArea.setText(text);
    }

    public String getText()
    {
        return sourceCodeArea.getText();
    }

    /**
     * Opens the content of a source code file in this source code view <br/>
     * fills the text area and updates the windows title and tooltip<br/>
     *
     * if the given sourceCodefile is null or the file could not be opened, an "File
     * not found!" is set. <br/>
     * If the sourceCodefile is already shown the content will not be updated <br/>
     *
     * @param sourceCodefile
     *            full path to the sourcecode file or null
     */
    public void openSourceFile(String sourceCodefile)
    {
        if (sourceCodefile == null)
        {
            setText("File not found!");
            bFilefound = false;
            sourcefile = null;
            return;
        }

        // Reloading is skipped only when the same path is already shown and the text is not empty,
        // so clearing the text forces a re-read.
        if (sourcefile != null && sourcefile.equals(sourceCodefile) && sourceCodeArea.getText().length() != 0)
        {
            return;
        }

        // The path is remembered before reading; on failure it is reset, so the next call tries
        // again.
        sourcefile = sourceCodefile;
        String content = Helper.openFileAsString(sourceCodefile);
        if (content == null)
        {
            setText("File not found!");
            bFilefound = false;
            sourcefile = null;
        }
        else
        {
            setText(content);
            bFilefound = true;
        }

        // Only backslashes are treated as separators; for a path with forward slashes, the whole
        // path becomes the title. Even after a failed read, the title shows the requested name.
        String[] path = sourceCodefile.split("\\\\");
        sourceCodeView.setViewTitle(path[path.length - 1]);
        sourceCodeView.setViewTitleToolTip(sourceCodefile);
    }

    public void setViewTitle(String title)
    {
        sourceCodeView.setViewTitle(title);
    }

    public void setViewTitleToolTip(String toolTip)
    {
        sourceCodeView.setViewTitleToolTip(toolTip);
    }

    /**
     * Update selection to a single position <br/>
     * will do nothing if no file is opened in the source view <br/>
     *
     * @param line
     *            the line of the first character
     * @param column
     *            the column of the first character
     */
    public void updateSelection(int line, int column)
    {
        // After a failed open, selection requests are ignored, so a "File not found!" text never
        // gets a highlight.
        if (bFilefound) sourceCodeArea.updateSelection(line, column);
    }

    /**
     * Update selection to a selection between start position and end position <br/>
     * will do nothing if no file is opened in the source view <br/>
     *
     * @param lineBegin
     *            the line of the first character
     * @param columnBegin
     *            the column of the first character
     * @param lineEnd
     *            the line of the last character
     * @param columnEnd
     *            the column of the last character
     */
    public void updateSelection(int lineBegin, int columnBegin, int lineEnd, int columnEnd)
    {
        if (bFilefound) sourceCodeArea.updateSelection(lineBegin, columnBegin, lineEnd, columnEnd);
    }

    /**
     * Update selection to a selection between start position and end position <br/>
     * will do nothing if no file is opened in the source view <br/>
     * will do nothing if start position or end position is null <br/>
     *
     * @param from
     *            the position of the first character
     * @param to
     *            the position of the last character
     */
    public void updateSelection(Point from, Point to)
    {
        if (from != null && to != null)
        {
            // SWT Point holds x as the column and y as the line, which is why the order is swapped
            // here.
            updateSelection(from.y, from.x, to.y, to.x);
        }
    }

    public void showView()
    {
        try
        {
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.obbebex.tessy.coverageviewer.SimpleCodeView");

        }
        catch (PartInitException e)
        {
            e.printStackTrace();
        }
    }

    public void clearSourcefile()
    {
        // Clearing leaves bFilefound unchanged, so selections still reach the now-empty area.
        sourcefile = null;
        setText("");
        setViewTitle("Code");
        setViewTitleToolTip("");
    }
}
