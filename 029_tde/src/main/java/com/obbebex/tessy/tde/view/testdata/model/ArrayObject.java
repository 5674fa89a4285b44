/*
 * Tree node for an array that shows only a chosen subset of its elements. The selection is held in
 * fShowAllElements and fElementsToShow and is applied lazily when getChildren rebuilds the cached
 * fChildren. Each selection method clears or refills that cache, so the next getChildren call
 * reflects it. Without any explicit selection only elements that already hold data are shown, and
 * the selections that can match nothing fall back to the first element.
 */
package com.obbebex.tessy.tde.view.testdata.model;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBUnion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ArrayObject extends TreeParent {

    /**
     * False by default, so a fresh node uses the data-based selection in getChildren.
     */
    private boolean fShowAllElements;
    /**
     * Positions in the array's child list; null until showElements is called, and once set it is
     * used instead of the data-based selection whenever fShowAllElements is false.
     */
    private Set<Integer> fElementsToShow;

    ArrayObject(IFPass passing, String name) {
        super(passing, name);
    }

    ArrayObject(TreeParent parent, TDBObject tdb_object) {
        super(parent, tdb_object);
    }

    public void showAllElements() {
        fShowAllElements = true;
        // Dropping the cache makes the next getChildren list every element.
        fChildren = null;
    }

    public void showElements(Set<Integer> elements) {        
        // A null or empty set is ignored and leaves the current selection unchanged.
        if (elements!=null && elements.isEmpty()==false) {
            fShowAllElements = false;
            fElementsToShow = new HashSet<Integer>(elements);        
            if (fChildren==null) {
                return;
            }
            // Elements already shown are merged into the requested set by their position, so the
            // selection only grows: with elements 0 and 2 shown, showElements({5}) leaves 0, 2 and
            // 5 visible.
            TDBObjectList children = getArray().getChildren();
            for (TreeObject i:fChildren) {
                int index = children.indexOf(i.getObject());
                if (-1!=index) {
                    fElementsToShow.add(index);
                }
            }
            fChildren = null;
        }
    }

    @Override
    public TreeObject[] getChildren() {

        if (fChildren==null) {
            fChildren = new ArrayList<TreeObject>();

            TDBObjectList children = getArray().getChildren();
            
            if (children!=null) {
                if (fShowAllElements==true) {
                    for (TDBObject o:children) {
                        addChild(o);
                    }
                } else {

                    // Specific elements of a dynamic
                    if (fElementsToShow!=null) { 
                        // index follows the position in the array's child list, matching the
                        // positions stored in fElementsToShow; positions beyond the array size are
                        // simply never matched.
                        int index = 0;
                        boolean foundElement = false;
                        for (TDBObject o:children) {
                            if (fElementsToShow.contains(index)) {
                                addChild(o);
                                foundElement = true;
                            }
                            index++;
                        }
                        if (foundElement==false) {
                            // none of the requested elements exists, show the first element instead
                            addChild(children.get(0));
                        }
                        // Returning here skips the data-based selection below whenever explicit
                        // positions are set.
                        return fChildren.toArray(new TreeObject[fChildren.size()]);
                    }

                    // Default selection keeps only elements whose hasData is true, or the first
                    // element if none has data.
                    for (TDBObject o:children) {
                        if (((TDBInterfaceObject)o).hasData()) {
                            addChild(o);
                        }
                    }
                    if (fChildren.isEmpty()) {
                        addChild(children.get(0));
                    }
                }
            }
        }

        return fChildren.toArray(new TreeObject[fChildren.size()]);
    }

    public void showDefinedElements(List<TDBTestStep> teststeps) {

        // fChildren is filled directly below, so getChildren returns this list without rebuilding
        // until the cache is cleared; a later rebuild uses fElementsToShow if showElements set it
        // earlier.
        fShowAllElements = false;
        fChildren = null;

        // The set is ordered by TDBArrayElement.compareTo, which also decides duplicates, so rows
        // appear in that order whichever test step contributed them.
        Set<TDBArrayElement> elements = new TreeSet<TDBArrayElement>(new Comparator<TDBArrayElement>() {
            @Override
            public int compare(TDBArrayElement first, TDBArrayElement second) {
                return first.compareTo(second);
            }
        });

        ArrayElementVisitor visitor = new ArrayElementVisitor();

        for (TDBObject i: getArray().getChildren()) {

            TDBArrayElement tdb_array_element = (TDBArrayElement)i;
            // An element is kept as soon as any one of the given test steps gives it a value.
            for (TDBTestStep j: teststeps) {
                if (visitor.hasData(j, tdb_array_element)==true && elements.contains(tdb_array_element)==false) {
                    elements.add(tdb_array_element);
                }
            }
        }

        fChildren = new ArrayList<TreeObject>(elements.size());

        if (elements.isEmpty()==false) {
            for (TDBArrayElement i:elements) {
                addChild(i);
            }
        } else {
            // With no values in any step, the first element is shown so the array still has a row.
            addChild(getArray().getChildren().get(0));
        }
    }

    /**
     * Check if ArrayElement type(TDBScalar, TDBEnum or TDBPointer) contains data or not.
     *
     */
    private class ArrayElementVisitor implements TDBNodeVisitor {

        private TDBTestStep fTDBTestStep;
        private boolean fHasData;

        ArrayElementVisitor() {
            ;
        }

        /**
         * Resets the per-call state so one visitor serves every element and step; only the
         * element's type tree is visited, not the element object itself.
         */
        boolean hasData(TDBTestStep tdb_teststep, TDBArrayElement tdb_array_element) {

            fTDBTestStep = tdb_teststep;
            fHasData = false;

            tdb_array_element.getArrayType().accept(this);

            return fHasData;
        }

        @Override 
        public boolean visit(TDBObject o) {

            // Once a value has been found, returning false stops further descent.
            if (fHasData==true) {
                return false;
            }
            if (o instanceof TDBUnion) {
                // Only the union component selected in this test step is followed, not every
                // member.
                TDBObject union_member = fTDBTestStep.getComponentObject((TDBUnion)o);
                union_member.accept(this);
            } else
            // set fHasData to true, if leaf node(TDBScalar, TDBEnum or TDBPointer) has a value
            if (o instanceof TDBScalar || o instanceof TDBEnum || o instanceof TDBPointer) {
                if (fTDBTestStep.getValue((TDBInterfaceObject)o)!=null) {
                    fHasData = true;
                }
            }
            // True while nothing has been found, so traversal goes on; false once a value is seen.
            return fHasData==false;
        }
    }

    /**
     * The cast relies on the node having been created for a TDBArray, as TreeParent.addChild does.
     */
    public TDBArray getArray() {
        return (TDBArray)fTDBObject;
    }
}
