package com.obbebex.tessy.scenarioeditor.tree;

/**
 * Tree node for project treeviewer.
 *
 */
public class ProjectTreeNode extends SCETreeNode {

  /** the type of this {@link ProjectTreeNode}.  */
  NodeType type;
  
  /** position numer of testcase.  */
  private int number     = 0;
  
  /** indicate that this is a CTE Testcase or not.  */
  private boolean isCTETestcase = false;
  
  /** name of this {@link ProjectTreeNode}.  */
  private String name;
  
  /**
   * The type of the node.
   * 
   */
  public enum NodeType {
    /** declaration file of a module */
    DEC,
    /** definition file of a module */
    DEF,
    /** static node for ALL stubs */
    STUB_PARENT,
    /** static node for all scenarios */
    SCENARIO_PARENT,
    /** a stub function */
    STUB,
    /** the scenario */
    SCENARIO
  }
  
  /**
   * Creates this {@link ProjectTreeNode}.
   * @param parent parent of this node
   */
  public ProjectTreeNode(SCETreeNode parent) {
    super(parent);
  }
  
  /**
   * Creates this {@link ProjectTreeNode}.
   */
  public ProjectTreeNode() {
    super();
  }
  
  /**
   * Set the number of testcase.
   * @param number to set
   */
  public void setTestcaseNumber(final int number) {
    // Stored as is; no range check, so negative numbers are shown as given.
    this.number = number;
  }
  
  /**
   * Check if this node is a CTE node.
   * @return True -> CTE Testcase, False -> non CTE Testcase
   */
  public boolean isCTETestcase() {
    return isCTETestcase;
  }
  
  /**
   * Indicate that this is a CTE testcase of not.
   * @param b value to set.
   */
  public void setCTETestcase(boolean b) {
    // Selects the CTE icon set for SCENARIO nodes in the label provider.
    isCTETestcase = b;
  }
  /**
   * Get the test case index.
   * @return index of this Testcase
   */
  public String getTestcaseNumber() {
    // Returned as text for labels; the default of 0 shows as "0" when no number was set.
    return Integer.toString(number);
  }
  
  /**
   * Set the name of this {@link ProjectTreeNode}.
   * @param name to set.
   */
  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Get the name of this {@link ProjectTreeNode}.
   * @return the name of this node.
   */
  public String getName() {
    return name;
  }

  /**
   * Get this type of this project tree node.
   * @return the current type of this node
   */
  public NodeType getType() {
    // May be null until setType is called; the label provider then falls back to the default
    // scenario icon.
    return type;
  }

  /**
   * Set the type of this project tree node.
   * @param type to set
   */
  public void setType(NodeType type) {
    this.type = type;
  }
}
