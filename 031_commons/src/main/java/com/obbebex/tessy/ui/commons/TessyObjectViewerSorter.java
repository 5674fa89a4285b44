/*
 * Orders viewer elements by a fixed type rank (projects, then Documents, folders, modules, test
 * objects and test runs, with anything else last) and, within the same rank, by name when both are
 * TessyObjects.
 */
package com.obbebex.tessy.ui.commons;

import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * A sorter for Tessy objects. Sorts the objects by category, then by name
 * 
 */
public class TessyObjectViewerSorter extends ViewerSorter {
    private static final int PROJECT_CATEGORY = 0;
    private static final int TESTCOLLECTION_CATEGORY = 1;
    private static final int FOLDER_CATEGORY = 2;
    private static final int MODULE_CATEGORY = 3;
    private static final int TESTOBJECT_CATEGORY = 4;
    private static final int TESTRUN_CATEGORY = 5;
    private static final int UNKNOWN_CATEGORY = Integer.MAX_VALUE;


    @Override
    public int category(Object element) {
        
        // Checks run in this order and the first match wins, so an element that is an instance of
        // several of these types takes the earliest rank.
        if(element instanceof Project){
            return PROJECT_CATEGORY;
        }
        
        if(element instanceof Document){
            return TESTCOLLECTION_CATEGORY;
        }
        if(element instanceof Folder){
            return FOLDER_CATEGORY;
        }
        if(element instanceof Module){
            return MODULE_CATEGORY;
        }
        if(element instanceof TestObject){
            return TESTOBJECT_CATEGORY;
        }
        if(element instanceof TestRun){
            return TESTRUN_CATEGORY;
        }
        return UNKNOWN_CATEGORY;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        int cat1 = category(e1);
        int cat2 = category(e2);

        // Subtraction cannot overflow here, as ranks run 0 to 5 or MAX_VALUE; a Folder (2) against
        // a TestRun (5) gives -3, and 0 minus MAX_VALUE stays in range.
        int result = cat1 - cat2;

        if (result != 0) {
            return result;
        }

        if (e1 instanceof TessyObject && e2 instanceof TessyObject) {
            TessyObject<?> tessyObject1 = (TessyObject) e1;
            TessyObject<?> tessyObject2 = (TessyObject) e2;

            return tessyObject1.getName().compareTo(tessyObject2.getName());
        }

        // Elements of the same rank that are not both TessyObjects compare as equal and keep no
        // defined order between them.
        return result;
    }


}
