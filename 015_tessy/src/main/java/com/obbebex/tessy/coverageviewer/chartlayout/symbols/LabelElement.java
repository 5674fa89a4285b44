package com.obbebex.tessy.coverageviewer.chartlayout.symbols;

import com.obbebex.tessy.coverageviewer.chartlayout.ChartElement;
import com.obbebex.tessy.coverageviewer.managers.FontManager;
import com.obbebex.tessy.coverageviewer.misc.SysWrap;

import java.awt.Dimension;
import java.awt.Point;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * LabelElement.
 */
public class LabelElement extends ChartElement {
  private Font font;
  private Point position;
  private Dimension bounds;
  private String[] textLines;
  private boolean isHighlighted = false;
  private int[] lineWidths;

  private int iFontsize = 12;

  public LabelElement(String text, int fontSize, float fontStyle) {
    this(splitLines(text), fontSize, fontStyle);
  }

  public LabelElement(String lines[], int fontSize, float fontStyle) {
    this.textLines = lines;
    // The style float is truncated to an int to use as the SWT style bits.
    font = FontManager.getInstance().getFont("Arial", (int) fontStyle, fontSize);
    this.position = new Point(0, 0);
    this.bounds = new Dimension(0, 0);

  }

  public void dispose() {
  }

  private static String[] splitLines(String text) {
    if (text == null) {
      // A null text becomes a one-element array holding null, so the lines array is never null
      // here; null lines are skipped when measuring and drawing.
      return new String[] { text };
    }
    return text.split("\n");
  }

  private static String mergeLines(String[] lines) {
    // Lines are joined with '\n'; this is the reverse of splitLines for texts that do not end in
    // newlines.
    StringBuffer text = new StringBuffer();
    boolean isFirstLine = true;
    for (String line : lines) {
      if (!isFirstLine) {
        text.append('\n');
      } else {
        isFirstLine = false;
      }
      text.append(line);
    }
    return text.toString();
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font font) {
    this.font = font;
    setDirty(true);
  }

  public String[] getMultiLineText() {
    return textLines;
  }

  /**
   * Sets the text as a single line.
   * 
   * @param text the text
   */
  public void setSingleLineText(String text) {
    setMultiLineText(new String[] { text });
  }

  /**
   * Returns the Text lines joined by a linebreak.
   * 
   * @return the text
   */
  public String getSingleLineText() {
    return mergeLines(textLines);
  }

  /**
   * Set the text to be displayed by this Element.
   * 
   * @param text the (multiline) text. Lines are separated using \n.
   */
  public void setMultiLineText(String text) {
    this.textLines = splitLines(text);
    setDirty(true);
  }

  /**
   * Set the text to be displayed by this Element as lines array.
   * 
   * @param text the (multiline) text as array of lines.
   */
  public void setMultiLineText(String[] text) {
    this.textLines = text;
    setDirty(true);
  }

  /**
   * Calculates the bounds of this element.
   */
  protected void calculateBounds() {
    // A 100x100 scratch image provides a GC for measuring text; both are disposed at the end of
    // the method.
    Image img = new Image(Display.getCurrent(), 100, 100);
    GC gc = new GC(img);
    gc.setFont(this.font);
    FontMetrics metrics = gc.getFontMetrics();
    int width = 0;
    int height = 0;
    // Line widths are cached here so renderElement can centre each line without measuring it
    // again.
    this.lineWidths = new int[this.textLines.length];
    for (int i = 0; i < this.textLines.length; i++) {

      int lineWidth;
      if (this.textLines[i] != null) {
        lineWidth = gc.textExtent(this.textLines[i]).x;
        width = Math.max(width, lineWidth);
      } else {
        lineWidth = 0;
      }
      this.lineWidths[i] = lineWidth;
      // Each line adds the font height plus 2 pixels, null lines included, so empty rows still
      // take space.
      height = height + metrics.getHeight() + 2;
    }
    this.bounds = new Dimension(width, height);
    gc.dispose();
    img.dispose();

  }

  public Dimension getBounds() {
    // Bounds are measured lazily; setPosition does not mark the label dirty, so only the
    // setters that call setDirty cause a re-measure.
    if (isDirty()) {
      calculateBounds();
      setDirty(false);
    }
    return bounds;
  }

  public Point getPosition() {
    return position;
  }

  public void setPosition(Point pos) {
    this.position = pos;
  }

  public void setPosition(int x, int y) {
    this.position = new Point(x, y);
  }

  public void setHighlighted(boolean highlighted) {
    isHighlighted = highlighted;
  }

  protected void layoutElement() {
    if (isDirty()) {
      calculateBounds();
    }
  }

  protected void renderElement(GC renderer) {
    if (this.textLines == null) {
      return;
    }
    if (this.textLines.length <= 0) {
      return;
    }
    if (isHighlighted) {
      renderer.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    } else {
      renderer.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
    }
    // Rendering uses the measured font, so drawn widths match lineWidths.
    Font currentFont = new Font(SysWrap.DISPLAY, this.font.getFontData());
    renderer.setFont(currentFont);
    FontMetrics metrics = renderer.getFontMetrics();

    int y = metrics.getHeight() - metrics.getDescent();
    int lineHeight = metrics.getHeight();
    int maxWidth = getBounds().width;
    String line;
    for (int i = 0; i < this.textLines.length; i++) {
      line = this.textLines[i];
      if (line != null) {
        // This equals (maxWidth - lineWidth)/2, which centres the line; e.g. a width of 100 and a
        // line of 60 gives x = 20.
        int x = maxWidth - (maxWidth + this.lineWidths[i]) / 2;
        // The 10-pixel upward shift is applied to every line.
        renderer.drawString(line, x, y - 10, true);
      }
      y = y + lineHeight;
    }
    // The font is created on every render, so it is disposed here to free the native handle.
    currentFont.dispose();
  }

  /**
   * @param text the text to set
   */
  public void setText(String text) {
    // With several lines the array is replaced by one slot; with a single line the existing array
    // is written in place.
    if (textLines.length > 1) {
      textLines = new String[1];
    }
    textLines[0] = text;
    setDirty(true);
  }

  public int getFontsize() {
    return iFontsize;
  }

  public void setFontsize(int iFontsize) {
    this.iFontsize = iFontsize;
  }

}
