package com.obbebex.tessy.impex.modellothek;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts a test case file of format version 3.3 in place into version 3.5.1, the one the export
 * writes: the evaluation mode of an output (eachCycle or absCycle) moves from the Signal element
 * to its Operation elements, and the Test element of the Versions gets version 3.5.1. A file of
 * another version is left as it is.
 */
public class XMLConverter
{
  private static final String OLD_VERSION = "3.3";
  private static final String NEW_VERSION = "3.5.1";

  public XMLConverter(File file)
  {
    Document document;

    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Neither the DTD the file names nor its entities are loaded, so parsing needs only the file
      // itself.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      document = factory.newDocumentBuilder().parse(file);
      // With this set, the written declaration carries no standalone="no".
      document.setXmlStandalone(true);
    } catch (Throwable t) {
      throw new RuntimeException("error while parsing `" + file.getAbsolutePath() + "`; " + t.getMessage());
    }

    // Only the first Test element is looked at.
    Element test = (Element) document.getElementsByTagName(ModellothekImpExHandler.XML_Tag_Test).item(0);

    if (test == null)
      throw new RuntimeException("no `Test` element found in `" + file.getAbsolutePath() + "`");
    // Any version other than 3.3 returns before writing, so the file is not touched.
    if (!OLD_VERSION.equals(test.getAttribute(ModellothekImpExHandler.XML_Attr_version))) {
      System.out.printf("`%s` has version %s, nothing to convert\n", file.getAbsolutePath(),
                        test.getAttribute(ModellothekImpExHandler.XML_Attr_version));
      return;
    }
    test.setAttribute(ModellothekImpExHandler.XML_Attr_version, NEW_VERSION);

    NodeList outputs = document.getElementsByTagName(ModellothekImpExHandler.XML_Tag_Output);

    for (int i = 0; i < outputs.getLength(); i++)
      moveEvaluate((Element) outputs.item(i), null);

    try {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      // The result is written over the file it was read from.
      transformer.transform(new DOMSource(document), new StreamResult(file));
    } catch (Throwable t) {
      throw new RuntimeException("error while writing `" + file.getAbsolutePath() + "`; " + t.getMessage());
    }
  }

  /**
   * Hands the evaluate attribute of an element down to the Operation elements below it.
   */
  private void moveEvaluate(Element element, String evaluate)
  {
    // An Operation that already has its own evaluate keeps it, and its subtree is not visited.
    if (element.hasAttribute(ModellothekImpExHandler.XML_Attr_evaluate)) {
      if (ModellothekImpExHandler.XML_Tag_Operation.equals(element.getTagName()))
        return;
      // A nearer element's attribute replaces the inherited one. It is removed from any element
      // that is not an Operation.
      evaluate = element.getAttribute(ModellothekImpExHandler.XML_Attr_evaluate);
      element.removeAttribute(ModellothekImpExHandler.XML_Attr_evaluate);
    }
    if ((evaluate != null) && ModellothekImpExHandler.XML_Tag_Operation.equals(element.getTagName()))
      element.setAttribute(ModellothekImpExHandler.XML_Attr_evaluate, evaluate);

    // Recurses once per level of element nesting.
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        moveEvaluate((Element) child, evaluate);
    }
  }
}
