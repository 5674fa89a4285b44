/*
 * Picks a tree icon for a prolog or epilog leaf from the code bits of its parent's
 * PrologEpilogObject, which the node also borrows as its own user object. getIndex folds the code
 * into a mask, tests combined masks before single ones, and caches the chosen slot in fIndex until
 * invalidate() clears it. The static icon table is shared by all nodes, and setScriptLanguage
 * rewrites its script slots in place, so one call changes the icons of every node. The parent must
 * be a DefaultMutableTreeNode whose user object is a PrologEpilogObject.
 */
package com.obbebex.uce.tree;

import com.obbebex.uce.model.PrologEpilogObject;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node representing a prolog or epilog of its parent node's object.
 */
public class PrologEpilogNode extends UCETreeNode
{   

    /** HiScript script language. */
    public static final int SCRIPT_HISCRIPT = 1;
    /** Practice script language. */
    public static final int SCRIPT_PRACTICE = 2;

    
    /**
     * Slots in fIcons, which getIndex returns: 0 to 6 cover prolog combinations of source, script
     * and python, and 7 to 13 cover the same combinations for epilogs in the same order.
     */
    private static final int PROLOG_SOURCE_INDEX = 0;
    private static final int PROLOG_SCRIPT_INDEX = 1; 
    private static final int PROLOG_PYTHON_INDEX = 2;
    private static final int PROLOG_SOURCE_SCRIPT_INDEX = 3;
    private static final int PROLOG_SOURCE_PYTHON_INDEX = 4;
    private static final int PROLOG_SCRIPT_PYTHON_INDEX = 5;
    private static final int PROLOG_SOURCE_SCRIPT_PYTHON_INDEX = 6;
    private static final int EPILOG_SOURCE_INDEX = 7;
    private static final int EPILOG_SCRIPT_INDEX = 8;
    private static final int EPILOG_PYTHON_INDEX = 9;
    private static final int EPILOG_SOURCE_SCRIPT_INDEX = 10;
    private static final int EPILOG_SOURCE_PYTHON_INDEX = 11;
    private static final int EPILOG_SCRIPT_PYTHON_INDEX = 12;
    private static final int EPILOG_SOURCE_SCRIPT_PYTHON_INDEX = 13;
    
    /**
     * Indexed by the *_INDEX constants; shared by every instance and changed by setScriptLanguage.
     */
    private static Icon[] fIcons;
    /**
     * Two blocks of four: 0 to 3 for HiScript and 4 to 7 for Practice, each in the order script,
     * source+script, script+python, source+script+python.
     */
    private static Icon[] fScriptIcons;
    private static int fScriptLanguage = PrologEpilogNode.SCRIPT_HISCRIPT;

    private boolean fEpilog;
    /**
     * Cached result of getIndex; -1 means not yet computed or no valid combination.
     */
    private int fIndex = -1;

    static
    {
        fScriptIcons = new Icon[8];
        fScriptIcons[0] = loadIcon("hiscript_node.png");
        fScriptIcons[1] = loadIcon("source_hiscript_node.png");
        fScriptIcons[2] = loadIcon("hiscript_python_node.png");
        fScriptIcons[3] = loadIcon("source_hiscript_python_node.png");
        fScriptIcons[4] = loadIcon("practice_node.png");
        fScriptIcons[5] = loadIcon("source_practice_node.png");
        fScriptIcons[6] = loadIcon("practice_python_node.png");
        fScriptIcons[7] = loadIcon("source_practice_python_node.png");

        // Fills the script slots with the HiScript icons, so HiScript is in effect until
        // setScriptLanguage is called.
        fIcons = new Icon[17];
        fIcons[0] = loadIcon("source_node.png");
        fIcons[1] = fScriptIcons[0];
        fIcons[2] = loadIcon("python_node.png");
        fIcons[3] = fScriptIcons[1];
        fIcons[4] = loadIcon("source_python_node.png");
        fIcons[5] = fScriptIcons[2];
        fIcons[6] = fScriptIcons[3];
        // Epilog slots reuse the prolog icons, so a prolog and an epilog with the same combination
        // look alike.
        fIcons[7] = fIcons[0];
        fIcons[8] = fIcons[1];
        fIcons[9] = fIcons[2];
        fIcons[10] = fIcons[3];
        fIcons[11] = fIcons[4];
        fIcons[12] = fIcons[5];
        fIcons[13] = fIcons[6];
    }
    
    /**
     * Creates a new prolog/epilog node.
     * @param name The tree node label.
     * @param epilog If true, this is an epilog.
     */
    public PrologEpilogNode(String name, boolean epilog)
    {
        super(name);
        fEpilog = epilog;
        this.allowsChildren = false;
    }
    
    /**
     * @return True if this is an epilog.
     */
    public boolean isEpilog()
    {
        return fEpilog;
    }
    
    /**
     * Selects the script icons for the given script language.
     * @param scriptLanguage One of {@link #SCRIPT_HISCRIPT} or
     *            {@link #SCRIPT_PRACTICE}.
     */
    public static void setScriptLanguage(int scriptLanguage)
    {
        // An unknown language leaves the prolog script slots as they are, but the epilog copies
        // below are still refreshed from them.
        if (SCRIPT_HISCRIPT == scriptLanguage) {
            fIcons[PROLOG_SCRIPT_INDEX] = fScriptIcons[0];
            fIcons[PROLOG_SOURCE_SCRIPT_INDEX] = fScriptIcons[1];
            fIcons[PROLOG_SCRIPT_PYTHON_INDEX] = fScriptIcons[2];
            fIcons[PROLOG_SOURCE_SCRIPT_PYTHON_INDEX] = fScriptIcons[3];
        } else if (SCRIPT_PRACTICE == scriptLanguage) {
            fIcons[PROLOG_SCRIPT_INDEX] = fScriptIcons[4];
            fIcons[PROLOG_SOURCE_SCRIPT_INDEX] = fScriptIcons[5];
            fIcons[PROLOG_SCRIPT_PYTHON_INDEX] = fScriptIcons[6];
            fIcons[PROLOG_SOURCE_SCRIPT_PYTHON_INDEX] = fScriptIcons[7];
        }
        // Epilog slots must be re-copied, because the static initializer filled them from the old
        // prolog values.
        fIcons[EPILOG_SCRIPT_INDEX] = fIcons[PROLOG_SCRIPT_INDEX];
        fIcons[EPILOG_SOURCE_SCRIPT_INDEX] = fIcons[PROLOG_SOURCE_SCRIPT_INDEX];
        fIcons[EPILOG_SCRIPT_PYTHON_INDEX] = fIcons[PROLOG_SCRIPT_PYTHON_INDEX];
        fIcons[EPILOG_SOURCE_SCRIPT_PYTHON_INDEX] = fIcons[PROLOG_SOURCE_SCRIPT_PYTHON_INDEX];
    }
    
    /**
     * Clears the cached icon index of this node.
     */
    public void invalidate()
    {
        // Call this after the parent's code changes, or the node keeps showing the icon chosen
        // from the old code.
        fIndex = -1;
    }
    
    private Icon getIcon()
    {
        int index = getIndex();
        // A failed lookup yields -1, which gives a null icon.
        if (index < 0 || index >= fIcons.length) return null;
        return fIcons[index];
    }

    public Icon getClosedIcon()
    {
        return getIcon();
    }

    public Icon getLeafIcon()
    {
        return getIcon();
    }

    public Icon getOpenIcon()
    {
        return getIcon();
    }
    
    /**
     * @return The test case number of the parent object of this node.
     */
    public int getTestCaseNumber()
    {
        // Throws NullPointerException if the node has no parent, and ClassCastException if the
        // parent's user object is not a PrologEpilogObject.
        PrologEpilogObject object = (PrologEpilogObject)((DefaultMutableTreeNode)getParent()).getUserObject();
        return object.getTestCaseNumber();
    }
    
    /**
     * @return The test step number of the parent object of this node.
     */
    public int getTestStepNumber()
    {
        PrologEpilogObject object = (PrologEpilogObject)((DefaultMutableTreeNode)getParent()).getUserObject();
        return object.getTestStepNumber();
    }
    
    public Object getUserObject()
    {
        // The node has no user object of its own; it always reports its parent's.
        return ((DefaultMutableTreeNode)getParent()).getUserObject();
    }
    
    //--------------------------------------------------------------------------
    // Derives the icon index from the code of the parent object. The epilog
    // indices are the prolog indices offset by 7 (index 7...13).
    //--------------------------------------------------------------------------
    private int getIndex()
    {
        // An invalid combination never sets fIndex, so it is recomputed and reprinted on every
        // call.
        if (fIndex != -1) return fIndex;
        
        int codeMask =
            ((PrologEpilogObject)((DefaultMutableTreeNode)getParent()).getUserObject()).getCode();
        if (fEpilog)
        {   
            // Epilog bits are all bits outside ANY_PROLOG_MASK.
            int epilogMask = codeMask & ~PrologEpilogObject.ANY_PROLOG_MASK;
            int userMask = epilogMask & PrologEpilogObject.ANY_USER_MASK;
            int generatedMask = epilogMask & ~PrologEpilogObject.ANY_USER_MASK;
            // Each user bit is copied GENERATED_SHIFT places left and each bit outside
            // ANY_USER_MASK is copied the same distance right. A bit set in either place then
            // appears in both, so the masks below match user and generated variants alike.
            int shiftedUserMask = userMask << PrologEpilogObject.GENERATED_SHIFT;
            int shiftedGeneratedMask = generatedMask >> PrologEpilogObject.GENERATED_SHIFT;
            int mask = userMask | shiftedUserMask | generatedMask | shiftedGeneratedMask;
        
            // Three-way masks are tested first, then pairs, then single kinds, so a code matching
            // both a combined mask and a single mask gets the combined slot.
            if ((mask & PrologEpilogObject.EPILOG_SOURCE_SCRIPT_PYTHON_MASK) == PrologEpilogObject.EPILOG_SOURCE_SCRIPT_PYTHON_MASK)
            {
                fIndex = EPILOG_SOURCE_SCRIPT_PYTHON_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.EPILOG_SOURCE_SCRIPT_MASK) == PrologEpilogObject.EPILOG_SOURCE_SCRIPT_MASK)
            {
                fIndex = EPILOG_SOURCE_SCRIPT_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.EPILOG_SOURCE_PYTHON_MASK) == PrologEpilogObject.EPILOG_SOURCE_PYTHON_MASK)
            {
                fIndex = EPILOG_SOURCE_PYTHON_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.EPILOG_SCRIPT_PYTHON_MASK) == PrologEpilogObject.EPILOG_SCRIPT_PYTHON_MASK)
            {
                fIndex = EPILOG_SCRIPT_PYTHON_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.EPILOG_PYTHON_MASK) == PrologEpilogObject.EPILOG_PYTHON_MASK) {
                fIndex = EPILOG_PYTHON_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.EPILOG_SCRIPT_MASK) == PrologEpilogObject.EPILOG_SCRIPT_MASK)
            {
                fIndex = EPILOG_SCRIPT_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.EPILOG_SOURCE_MASK) == PrologEpilogObject.EPILOG_SOURCE_MASK)
            {
                fIndex = EPILOG_SOURCE_INDEX;
            }
            else
            {  // invalid combination
                // No mask matched, so every intermediate value is printed to standard output for
                // diagnosis and -1 is returned without caching.
                System.out.println("codeMask.............: " + hexString(codeMask));
                System.out.println("epilogMask...........: " + hexString(epilogMask));
                System.out.println("userMask.............: " + hexString(userMask));
                System.out.println("shifteduserMask......: " + hexString(shiftedUserMask));
                System.out.println("generatedMask........: " + hexString(generatedMask));
                System.out.println("shiftedGeneratedMask.: " + hexString(shiftedGeneratedMask));
                System.out.println("mask.................: " + hexString(mask));
                return -1;
            }
        }
        else
        { // Prolog
            // Same folding as the epilog branch, but only on the bits inside ANY_PROLOG_MASK.
            int prologMask = codeMask & PrologEpilogObject.ANY_PROLOG_MASK;
            int userMask = prologMask & PrologEpilogObject.ANY_USER_MASK;
            int generatedMask = prologMask & ~PrologEpilogObject.ANY_USER_MASK;
            int shiftedUserMask = userMask << PrologEpilogObject.GENERATED_SHIFT;
            int shiftedGeneratedMask = generatedMask >> PrologEpilogObject.GENERATED_SHIFT;
            int mask = userMask | shiftedUserMask | generatedMask | shiftedGeneratedMask;
            if ((mask & PrologEpilogObject.PROLOG_SOURCE_SCRIPT_PYTHON_MASK) == PrologEpilogObject.PROLOG_SOURCE_SCRIPT_PYTHON_MASK)
            {
                fIndex = PROLOG_SOURCE_SCRIPT_PYTHON_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.PROLOG_SOURCE_SCRIPT_MASK) == PrologEpilogObject.PROLOG_SOURCE_SCRIPT_MASK)
            {
                fIndex = PROLOG_SOURCE_SCRIPT_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.PROLOG_SOURCE_PYTHON_MASK) == PrologEpilogObject.PROLOG_SOURCE_PYTHON_MASK)
            {
                fIndex = PROLOG_SOURCE_PYTHON_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.PROLOG_SCRIPT_PYTHON_MASK) == PrologEpilogObject.PROLOG_SCRIPT_PYTHON_MASK)
            {
                fIndex = PROLOG_SCRIPT_PYTHON_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.PROLOG_PYTHON_MASK) == PrologEpilogObject.PROLOG_PYTHON_MASK) {
                fIndex = PROLOG_PYTHON_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.PROLOG_SCRIPT_MASK) == PrologEpilogObject.PROLOG_SCRIPT_MASK)
            {
                fIndex = PROLOG_SCRIPT_INDEX;
            }
            else
            if ((mask & PrologEpilogObject.PROLOG_SOURCE_MASK) == PrologEpilogObject.PROLOG_SOURCE_MASK)
            {
                fIndex = PROLOG_SOURCE_INDEX;
            }
            else
            {  // invalid combination
                // No prolog mask matched, so the intermediate values are printed and -1 is
                // returned without caching.
                System.out.println("codeMask.............: " + hexString(codeMask));
                System.out.println("prologMask...........: " + hexString(prologMask));
                System.out.println("userMask.............: " + hexString(userMask));
                System.out.println("shifteduserMask......: " + hexString(shiftedUserMask));
                System.out.println("generatedMask........: " + hexString(generatedMask));
                System.out.println("shiftedGeneratedMask.: " + hexString(shiftedGeneratedMask));
                System.out.println("mask.................: " + hexString(mask));
                return -1;
            }
        }
        // Reached only after one of the branches has stored a slot in fIndex.
        return fIndex;
    }

    /**
     * Formats as 0x plus exactly eight hex digits: 0x1f gives "00000001f", whose last eight
     * characters produce "0x0000001f". Negative values already have eight digits and are
     * unchanged.
     */
    private static String hexString(int i) {
        String s = "0000000" + Integer.toHexString(i);
        return "0x" + s.substring(s.length() - 8);
    }
}
