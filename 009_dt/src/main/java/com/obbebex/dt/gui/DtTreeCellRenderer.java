/*
 * Tree cell renderer that picks each node's icon from its type and its diff state. The default
 * renderer first sets the selection and focus look, then this method resets the text, font and
 * enabled flag and replaces the icon. Test steps choose only by state, and the type-less top node
 * always gets the small top icon. Every other type chooses by state and then by type, using the
 * error icon for any unmatched state or type. All icons are loaded once per renderer from
 * classpath "pictures/" resources.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.pdbobjects.TsElement;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DtTreeCellRenderer extends DefaultTreeCellRenderer
{

	private static final long serialVersionUID = 3546647590096418866L;

	// images
	
	
	// Teststep
	
	private final Icon icTeststepDefault = 	new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_ts_default.png"));
	
	/**
	 * Test steps and test cases load the same image files, so both look alike in the tree.
	 */
	private final Icon icTeststepDifferences = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_ts_differences.png"));
	
	private final Icon icTeststepRefMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_ts_reference_missing.png"));

	private final Icon icTeststepCompMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_ts_compare_missing.png"));

	/**
	 * Each "DiffFixed" icon reuses that group's default icon, so a fixed difference looks like an
	 * unchanged node.
	 */
	private final Icon icTeststepDiffFixed = icTeststepDefault;
	
	
	// Testcase

	private final Icon icTestcaseDefault = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_ts_default.png"));
	
	private final Icon icTestcaseDifferences = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_ts_differences.png"));
	
	private final Icon icTestcaseRefMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_ts_reference_missing.png"));
	
	private final Icon icTestcaseCompMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_ts_compare_missing.png"));
	
	private final Icon icTestcaseDiffFixed = icTestcaseDefault;
	
	
	// Testobject
	
	private final Icon icTestobjectDefault = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_testobject_default.png"));
	
	private final Icon icTestobjectDifferences = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_testobject_differences.png"));
	
	private final Icon icTestobjectRefMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_testobject_reference_missing.png"));
	
	private final Icon icTestobjectCompMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_testobject_compare_missing.png"));
	
	private final Icon icTestobjectDiffFixed = icTestobjectDefault;
	
	
	// Module
	
	private final Icon icModuleDefault = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_module_default.png"));
	
	private final Icon icModuleDifferences = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_module_differences.png"));
	
	private final Icon icModuleRefMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_module_reference_missing.png"));
	
	private final Icon icModuleCompMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_module_compare_missing.png"));
	
	private final Icon icModuleDiffFixed = icModuleDefault;
	
	
	// Project
	
	private final Icon icProjectDefault = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_project_default.png"));
	
	private final Icon icProjectDifferences = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_project_differences.png"));
	
	private final Icon icProjectRefMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_project_reference_missing.png"));
	
	private final Icon icProjectCompMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_project_compare_missing.png"));
	
	private final Icon icProjectDiffFixed = icProjectDefault;
	
	
	// Pdb
	
	private final Icon icPdbDefault = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_pdb_default.png"));
	
	private final Icon icPdbDifferences = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_pdb_differences.png"));
	
	private final Icon icPdbRefMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_pdb_reference_missing.png"));
	
	private final Icon icPdbCompMissing = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_pdb_compare_missing.png"));
	
	private final Icon icPdbDiffFixed = icPdbDefault;
	
	
	// Error
	
	private final Icon icError = new ImageIcon
	(ClassLoader.getSystemResource("pictures/icon_error.png"));
	

	// for top node

	private final Icon icTop = new ImageIcon
	(ClassLoader.getSystemResource("pictures/tessy_small.png"));
	
	
	@Override
	public Component getTreeCellRendererComponent
	(JTree tree, 
	 Object value, 
	 boolean sel, 
	 boolean expanded,
	 boolean leaf, 
	 int row, 
	 boolean hasFocus)
	{
		// The super call applies the default selection colors and borders, which the lines below
		// keep while they replace text, font and icon.
		super.getTreeCellRendererComponent(tree, value, sel, 
				expanded, leaf, row, hasFocus);
				String stringValue = tree.convertValueToText(value, sel,
				expanded, leaf, row, hasFocus);
				setEnabled(tree.isEnabled());
				setFont(tree.getFont());
				setText(stringValue);
				
				// Every value passed in must be a DtTreeNode, or this cast throws.
				DtTreeNode node = (DtTreeNode) value;
				
				//set state icon
				if (node.getType() == DtTreeNode.TESTSTEP)
				{
					// For test steps, STATE_OK and any unknown state fall to the default icon
					// rather than the error icon.
					switch (node.getState())
					{
					case TsElement.STATE_REF_MISS:
						setIcon(icTeststepRefMissing);
						break;
					case TsElement.STATE_COMP_MISS:
						setIcon(icTeststepCompMissing);
						break;
					case TsElement.STATE_DIFFERENCES:
						setIcon(icTeststepDifferences);
						break;
					case TsElement.STATE_DIFF_FIXED:
						setIcon(icTeststepDiffFixed);
						break;
					default:
						setIcon(icTeststepDefault);
						break;
					}
				}//if
				else if (node.getType() == -1)
				{
					// Type -1 is the value DtTreeNode's no-argument constructor gives the top
					// node.
					setIcon(icTop);
				}
				else
				{
					// Picks the state first, then the type inside it, so each state has its own
					// five-type switch.
					switch (node.getState())
					{
					case TsElement.STATE_REF_MISS:
		
						switch (node.getType())
						{
						case DtTreeNode.PDB:
							setIcon(icPdbRefMissing);
							break;
						case DtTreeNode.PROJECT:
							setIcon(icProjectRefMissing);
							break;
						case DtTreeNode.MODULE:
							setIcon(icModuleRefMissing);
							break;
						case DtTreeNode.TESTOBJECT:
							setIcon(icTestobjectRefMissing);
							break;
						case DtTreeNode.TESTCASE:
							setIcon(icTestcaseRefMissing);
							break;
						default:
							setIcon(icError);
							break;
						}
						break;
					case TsElement.STATE_COMP_MISS:
						switch (node.getType())
						{
						case DtTreeNode.PDB:
							setIcon(icPdbCompMissing);
							break;
						case DtTreeNode.PROJECT:
							setIcon(icProjectCompMissing);
							break;
						case DtTreeNode.MODULE:
							setIcon(icModuleCompMissing);
							break;
						case DtTreeNode.TESTOBJECT:
							setIcon(icTestobjectCompMissing);
							break;
						case DtTreeNode.TESTCASE:
							setIcon(icTestcaseCompMissing);
							break;
						default:
							setIcon(icError);
							break;
						}
						break;
					case TsElement.STATE_DIFFERENCES:
						switch (node.getType())
						{
						case DtTreeNode.PDB:
							setIcon(icPdbDifferences);
							break;
						case DtTreeNode.PROJECT:
							setIcon(icProjectDifferences);
							break;
						case DtTreeNode.MODULE:
							setIcon(icModuleDifferences);
							break;
						case DtTreeNode.TESTOBJECT:
							setIcon(icTestobjectDifferences);
							break;
						case DtTreeNode.TESTCASE:
							setIcon(icTestcaseDifferences);
							break;
						default:
							setIcon(icError);
							break;
						}
						break;
					// STATE_OK and STATE_DIFF_FIXED share the same icons, which are the default
					// icons of each type.
					case TsElement.STATE_OK:
					case TsElement.STATE_DIFF_FIXED:
						switch (node.getType())
						{
						case DtTreeNode.PDB:
							setIcon(icPdbDiffFixed);
							break;
						case DtTreeNode.PROJECT:
							setIcon(icProjectDiffFixed);
							break;
						case DtTreeNode.MODULE:
							setIcon(icModuleDiffFixed);
							break;
						case DtTreeNode.TESTOBJECT:
							setIcon(icTestobjectDiffFixed);
							break;
						case DtTreeNode.TESTCASE:
							setIcon(icTestcaseDiffFixed);
							break;
						default:
							setIcon(icError);
							break;
						}
						break;
					default:
						// Any other state, such as STATE_UNKNOWN, shows the error icon for every
						// type except test steps.
						setIcon(icError);
						break;
	
					}// switch
				}

		
	return this;
	}//getTreeCellRendererComponent


}
