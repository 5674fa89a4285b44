/*
 * Decides which assignment commands are enabled for a compare-view tree item. Everything is
 * rejected unless a compare view is visible and its composite reports isAssigned. After that the
 * answer depends on the property name, the item's side, whether it is a root, and the kind of
 * interface object behind it. forceTest makes the workbench test each property again once an
 * assignment has changed.
 */
package com.obbebex.tessy.ida.view.commands;

import com.obbebex.tessy.ida.view.CompareView;
import com.obbebex.tessy.ida.view.Observer;
import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IFCmpDefine;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.idb.api.types.IFStructure;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;

public class AssignVariableTester extends PropertyTester {

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        CompareView view = Observer.findActiveCompareView();
        if (view == null) {
            return false;
        }

        if (!view.getViewer().isAssigned()) {
            return false;
        }

        if (receiver instanceof IDATreeItem) {
            IDATreeItem treeobject = (IDATreeItem) receiver;
            // expandAll is decided before the side check, so it is the only property an old-side
            // item can pass.
            if ("expandAll".equals(property)) {
                return treeobject.hasChildren();
            }
            else if (!treeobject.isNew()) {
                return false;
            }

            // Root items need children. They then allow assignByName and any property not named
            // here, such as deassign. assignByPosition is allowed only for the root labelled
            // "Parameter": a "Parameter" root with children passes, while a root with any other
            // label fails.
            if (treeobject.isRoot()) {
                if (!treeobject.hasChildren()) {
                    return false;
                }
                else if ("assignByName".equals(property)) {
                    return true;
                }
                else if ("assignByPosition".equals(property)) {
                    if ("Parameter".equals(treeobject.toString())) { //$NON-NLS-1$
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else if ("assignMembers".equals(property)) {
                    return false;
                }
                else if ("assignMembersByValue".equals(property)) {
                    return false;
                }
                else if ("assignMembersByPosition".equals(property)) {
                    return false;
                }
                else {
                    return true;
                }
            }

            // Any non-root item on the new side can be assigned by name.
            if ("assignByName".equals(property)) {
                return true;
            }

            IDBObject idbobject = treeobject.getIDBObject();
            if (idbobject instanceof IFCmpObject) {
                IFCmpObject ifobject = (IFCmpObject) idbobject;
                if ("assignByPosition".equals(property)) {
                    // By position is allowed for top-level parameters, which have no parent, and
                    // for members whose parent is a structure.
                    if (ifobject.getScope() == IFScope.PARAMETER && ifobject.getParent() == null) {
                        return true;
                    }

                    if (ifobject.getParent() != null && ifobject.getParent() instanceof IFStructure) {
                        return true;
                    }
                    return false;
                }
                else if ("deassign".equals(property)) {
                    if (treeobject.isAssigned()) {
                        return true;
                    }
                    return false;
                }
                else if (property.startsWith("assignMembers")) {
                    IFStructure struct = null;

                    if (ifobject instanceof IFStructure) {
                        struct = (IFStructure) ifobject;
                    }
                    else if (ifobject instanceof IFPointer) {
                        IFPointer pointer = (IFPointer) ifobject;
                        if (pointer.getFinalTarget() instanceof IFStructure) {
                            struct = (IFStructure) pointer.getFinalTarget();
                        }
                    }
                    else if (ifobject instanceof IFArray) {
                        IFArray array = (IFArray) ifobject;
                        if (array.getArrayType() instanceof IFStructure) {
                            struct = (IFStructure) array.getArrayType();
                        }
                    }

                    if (struct != null && treeobject.isAssigned()) {
                        if ("assignMembersByValue".equals(property)) {
                            // Member assignment by value applies only to enums declared in global
                            // type scope.
                            if (struct.getType() == IFType.ENUM && struct.getScope() == IFScope.GLOBALTYPE) {
                                return true;
                            }
                        }
                        else if ("assignMembers".equals(property) ||
                                "assignMembersByPosition".equals(property)) {
                            // For example, an enum outside global type scope fails here, while a
                            // structure or a global enum passes.
                            if (struct.getType() == IFType.ENUM && struct.getScope() != IFScope.GLOBALTYPE) {
                                return false;
                            }
                            return true;
                        }
                    }
                }
            }
            else if (idbobject instanceof IDBCmpFunction || idbobject instanceof IFCmpDefine) {
                // Functions and defines support only deassign, and only once they are assigned.
                if ("deassign".equals(property)) {
                    if (treeobject.isAssigned()) {
                        return true;
                    }
                }
            }
        }

        // Every case not matched above ends here, such as deassign on an unassigned item or any
        // property for other object kinds.
        return false;
    }

    /**
     * Requests re-evaluation of each IDA property that the tester answers. A property missing from
     * this list would keep stale enablement after an assignment command runs.
     */
    public static void forceTest() {
        IEvaluationService evaluationService = PlatformUI.getWorkbench().getService(
                IEvaluationService.class);

        evaluationService.requestEvaluation("com.obbebex.tessy.ida.expandAll");
        evaluationService.requestEvaluation("com.obbebex.tessy.ida.deassign");
        evaluationService.requestEvaluation("com.obbebex.tessy.ida.assignByName");
        evaluationService.requestEvaluation("com.obbebex.tessy.ida.assignByPosition");
        evaluationService.requestEvaluation("com.obbebex.tessy.ida.assignMembers");
        evaluationService.requestEvaluation("com.obbebex.tessy.ida.assignMembersByName");
        evaluationService.requestEvaluation("com.obbebex.tessy.ida.assignMembersByValue");
        evaluationService.requestEvaluation("com.obbebex.tessy.ida.assignMembersByPosition");
    }

}
