/*
 * Base for every node of the usercode tree: each subclass supplies three icons that the renderer
 * installs before painting, and the name passed to the constructor is returned by toString, which
 * becomes the row label and, for stub rows, the name the renderer looks up.
 */
package com.obbebex.uce.tree;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class UCETreeNode
    extends DefaultMutableTreeNode {

  public static Class DECLARATION_NODE_CLASS = DeclarationNode.class;
  public static Class SECTION_NODE_CLASS = SectionNode.class;
  public static Class DEFINITION_NODE_CLASS = DefinitionNode.class;
  public static Class EPILOG_NODE_CLASS = EpilogNode.class;
  public static Class PROLOG_NODE_CLASS = PrologNode.class;
  public static Class STUBFUNCTION_NODE_CLASS = StubfunctionNode.class;
  public static Class TESTOBJECT_NODE_CLASS = TestObjectNode.class;
  public static Class TESTCASE_NODE_CLASS = TestCaseNode.class;
  public static Class TESTSTEP_NODE_CLASS = TestStepNode.class;
  public static Class CALLTRACE_NODE_CLASS = CallTraceNode.class;

  private String fName;

  public UCETreeNode(String name) {
    fName = name;
  }

  public abstract Icon getClosedIcon();

  public abstract Icon getLeafIcon();

  public abstract Icon getOpenIcon();

  public String toString() {
    return fName;
  }

  /**
   * Resolves the image through the system class loader under "pictures/", so the icon files must
   * be on the application class path.
   */
  protected static Icon loadIcon(String name) {
    return new ImageIcon(ClassLoader.getSystemResource("pictures/" + name));
  }

}
