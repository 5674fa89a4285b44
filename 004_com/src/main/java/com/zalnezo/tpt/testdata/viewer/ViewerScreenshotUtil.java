package com.zalnezo.tpt.testdata.viewer;

import com.keypoint.PngEncoder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utility to generate snapshots/screenshots of viewer classes in different formats.
 */
public final class ViewerScreenshotUtil {

  /**
   * Created on first use by getInstance.
   */
  private static ViewerScreenshotUtil instance;

  private ViewerScreenshotUtil() {

  }

  public static ViewerScreenshotUtil getInstance() {
    if (instance == null) {
      instance = new ViewerScreenshotUtil();
    }
    return instance;
  }

  /**
   * Creates a screenshot from the specified viewer in PNG format.
   * 
   * @param viewer
   *          viewer
   * @return the screenshot data
   */
  public byte[] getPNGScreenshot(AbstractDiagramViewer viewer) {
    boolean doubleBuffered = viewer.isDoubleBuffered();
    // Double buffering is turned off so paint draws straight into the given Graphics. The previous
    // setting is restored afterwards.
    viewer.setDoubleBuffered(false);
    BufferedImage bufferedImage =
        new BufferedImage(viewer.getWidth(), viewer.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics g = bufferedImage.getGraphics();
    // TYPE_INT_RGB has no alpha channel and starts out black, so areas the viewer leaves unpainted
    // would come out black without this white fill.
    g.setColor(Color.white);
    g.fillRect(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());

    viewer.paint(g);
    byte[] png = new PngEncoder(bufferedImage, true, PngEncoder.FILTER_NONE, 9).pngEncode();
    viewer.setDoubleBuffered(doubleBuffered);
    return png;
  }

  /**
   * Creates a screenshot from the specified viewer in SVG format.
   * 
   * @param viewer
   *          viewer
   * @return the SVG root element
   */
  public Element getSVGScreenshot(AbstractDiagramViewer viewer) {
    boolean doubleBuffered = viewer.isDoubleBuffered();
    viewer.setDoubleBuffered(false);
    PrintStream out = System.out;
    PrintStream err = System.err;
    // mute Batik console log
    System.setOut(new PrintStream(new ByteArrayOutputStream()));
    System.setErr(new PrintStream(new ByteArrayOutputStream()));
    // Get a DOMImplementation
    DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
    // Create an instance of org.w3c.dom.Document
    Document document = domImpl.createDocument(null, "document", null);

    // Create an instance of the SVG Generator
    SVGGraphics2D svgGenerator = new SVGGraphics2D(document);
    // Paints a white background first, as in the PNG path.
    svgGenerator.setColor(Color.white);
    svgGenerator.fillRect(0, 0, viewer.getWidth(), viewer.getHeight());
    // Render the viewer into the SVG Graphics2D implementation
    viewer.paint(svgGenerator);

    // The streams and the double-buffering flag are restored only after painting has finished.
    System.setOut(out);
    System.setErr(err);
    viewer.setDoubleBuffered(doubleBuffered);
    return svgGenerator.getRoot();
  }
}
