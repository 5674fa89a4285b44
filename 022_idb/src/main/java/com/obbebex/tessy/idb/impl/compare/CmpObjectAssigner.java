/*
 * Holds one compare object's link to an object from the assigned database or function, and checks
 * whether a link is allowed. assign validates the candidate with the static validAssignment and
 * validTypes, then setAssigned stores it. setAssigned also updates passing counts, keeps the
 * advanced stub vector size in step, and tells the parent compare function. copyAssignment links
 * to the same object another compare object uses, looked up again by id. toIDMap and
 * getAssignments report old-id to new-id pairs.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.impl.IFObjectImpl;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;

public class CmpObjectAssigner {
    /**
     * Compare object whose assignment this instance manages; its type, scope and parent drive
     * validation.
     */
    protected IFCmpObject               fCompareObject;
    /**
     * Assigned-side object, or null when unassigned; isAssigned tests only this field.
     */
    protected IFObjectImpl              fAssignedObject;
    /**
     * Set only through setAssignedLocal and cleared when an existing assignment is removed.
     */
    protected boolean                   fAssignedLocal;
   
    /**
     * Parent compare function, or null when the parent is not one; passing updates, unassigned
     * tracking and copyAssignment depend on it.
     */
    private IDBCmpFunctionImpl          fFunction;
    
    
    public CmpObjectAssigner(IFCmpObject pCompareObject) {
        fCompareObject = pCompareObject;
        fAssignedObject = null;
        fAssignedLocal = false;
        
        IDBParent parent = fCompareObject.getParentDB();
        if (parent instanceof IDBCmpFunctionImpl) {
            fFunction = (IDBCmpFunctionImpl)parent;
        } else {
            fFunction = null;
        }
    }

    /**
     * @see IFCmpObjectInterface#assign(IFObject, boolean)
     * @param pIFObject - old IFObject
     * @param pAssignScopes - not used here
     * @return true if assigned, false otherwise
     */
    public boolean assign(IFObject pIFObject, boolean pAssignScopes) { 
        // A null argument skips validation, so assign(null, ...) always succeeds and unassigns.
        if (pIFObject != null) {
            if (!validAssignment(pIFObject)) {
                return false;
            }
        }
        
        setAssigned(pIFObject);
        
        return true;
    }
    
    public IFObject getAssigned() {
        return fAssignedObject;        
    }
    
    /**
     * Passing counts change only when the parent is a compare function that asks for it.
     */
    private boolean shouldUpdatePassing() {
        if (fFunction != null) {
            return fFunction.shouldUpdatePassing();                
        }
        return false;
    }    
        
    public void setAssigned(IFObject pIFObject) {
        boolean updatePassing = shouldUpdatePassing();
        // Counts are reset only when an existing assignment is removed; unassigning an unassigned
        // object changes nothing.
        if (pIFObject == null) { /* If unassigned */
            if (fAssignedObject != null) { /* And was assigned */
                fAssignedLocal = false;
                if (updatePassing) { /* reset number pp,np*/
                    fCompareObject.resetPassing();
                }                
            }
        } else if (updatePassing) {
            /* structures and arrays pp/np will be assigned children and elements */
            /* Update number of  pp,np */                    
            if (fCompareObject.isStructure() || fCompareObject.getType() == IFType.ARRAY) {
                updatePassing = false;
            }
            if (updatePassing) {
                fCompareObject.updatePassing(pIFObject.getPassing());
            }
        }
        // A non-null argument must be an IFObjectImpl, or the cast throws ClassCastException.
        fAssignedObject = (IFObjectImpl)pIFObject;
        
        // keep the vector size of advanced stub variables in sync with the assignment
        if (fCompareObject.isAdvancedStubVariable()) {
            if (fAssignedObject != null) {
                fCompareObject.setAdvancedStubVariableVectorSize( fAssignedObject.getAdvancedStubVariableVectorSize() );                
            } else {
                // Minus one marks an advanced stub variable that has no assignment.
                fCompareObject.setAdvancedStubVariableVectorSize(-1);
            }
        }
        
        // Called after the field is set, so the function sees the new state.
        if (fFunction != null) {
            fFunction.updateUnassigned(fCompareObject);
        }
    }

    /**
     * Looks up the other object's assignment id in the globals, then the externals, of this
     * function's assigned function. If the other object is unassigned, this one is unassigned too.
     * If no match is found, or there is no parent function, nothing changes. For example, other
     * assigned to id 5 with a global of id 5 assigns that global.
     */
    public void copyAssignment(IFCmpObject pCmpObject) {
        IFObject assignment = pCmpObject.getAssigned();
        IFObject assigned = null;
        if (assignment != null) {
            if (fFunction != null) {
                IDBFunction assfunc = fFunction.getAssigned();
                if (assfunc != null) {
                    assigned = assfunc.getGlobals().findId(assignment.getId(), true);
                    if (assigned == null) {
                        assigned = assfunc.getExternals().findId(assignment.getId(), true);
                    }
                }
            }
            if (assigned == null) {
                return; 
            }
        }
        
        setAssigned(assigned);
    }
    
    public boolean isAssigned() {
        if (fAssignedObject != null) {
            return true;
        }
        return false;
    }
    
    public boolean assignedLocal() {
        return fAssignedLocal;
    }
    
    public void setAssignedLocal(boolean pAssignedLocal) {
        fAssignedLocal = pAssignedLocal;
    }
    
    /**
     * Anything that is not an IFObject is rejected.
     */
    public boolean validAssignment(IDBObject pAssignedObject) {
        if (pAssignedObject instanceof IFObject) {
            return validAssignment(fCompareObject, (IFObject)pAssignedObject);
        }
        return false;
    }

    /**
     * Forwards setCall_tdbcp to the parent compare function, if any.
     */
    protected void setCall_tdbcp() {
        IDBParent parent = fCompareObject.getParentDB();
        if (parent instanceof IDBCmpFunctionImpl) {
            ((IDBCmpFunctionImpl)parent).setCall_tdbcp();
        }
    }    
    
    
    /**
     * Records assigned (old) id to compare (new) id. For example, assigned id 7 and compare id 12
     * puts 7→12, writes "7 12 0", and stores the object under 12, which save later writes as "12
     * 7". Differing ids flag the parent function.
     */
    protected void toIDMap(Map<Integer, Integer> pIDMap, OutputStreamWriter pIDMapWriter, OutputStreamWriter pUnionVector, AssignedIFObjects pAssignedObjects) throws IOException {
        if (fAssignedObject != null) {
            int key = fAssignedObject.getId();
            int value = fCompareObject.getId();
            
            if (key != value) {
                setCall_tdbcp();
            }
            pIDMap.put(key, value);
            
            if (pIDMapWriter != null) {
                pIDMapWriter.write(String.format("%d %d 0\n", key, value));
            }           
            if (pAssignedObjects != null) {
                pAssignedObjects.putVariable(value, fAssignedObject);
            }
        }
    }
      
    /**
     * Same pair as toIDMap, with no writer, no flag and no stored object.
     */
    protected void getAssignments(Map<Integer, Integer> pIDMap) {        
        if (fAssignedObject != null) {
            int key = fAssignedObject.getId();
            int value = fCompareObject.getId();
            
            pIDMap.put(key, value);
        }
    }
    
    /**
     * Returns null when the parent is neither a compare database nor a compare function.
     */
    protected AssignedIFObjects getAssignedObjects() {
        IDBParent parent = fCompareObject.getParentDB();
        if (parent instanceof IDBCmpDatabaseImpl) {
            return ((IDBCmpDatabaseImpl)parent).getAssignedObjects();
        } else if (parent instanceof IDBCmpFunctionImpl) {
            return ((IDBCmpFunctionImpl)parent).getAssignedObjects();
        }
        return null;
    }

    
    /**
     * A global type may only be matched with another global type. Enums, structs and unions must
     * be of the same kind. Enum constants and other members need their enclosing enum or structure
     * already assigned to the candidate's own. Outside global types, return and parameter scopes
     * may not be swapped. Every accepted case finishes with validTypes.
     */
    private static boolean validAssignment(IFCmpObject pCmpObject, IFObject pAssignedObject) { 
        IFType type1 = pCmpObject.getType();
        IFType type2 = pAssignedObject.getType();
        
        if (pCmpObject.getScope() == IFScope.GLOBALTYPE || pAssignedObject.getScope() == IFScope.GLOBALTYPE) {
            if (pCmpObject.getScope() != IFScope.GLOBALTYPE || pAssignedObject.getScope() != IFScope.GLOBALTYPE) {
                return false;
            }
            switch (type1) {
                case ENUM:
                    if (type2 != IFType.ENUM)    return false;
                    break;
                case ENUM_CONST: 
                    if (type2 != IFType.ENUM_CONST)    return false;
                    else {
                        // An enum constant is valid only under the exact enum its parent is
                        // assigned to.
                        IFCmpObject parent1 = (IFCmpObject)pCmpObject.getParent();
                        if (parent1.isAssigned()) {
                            if (parent1.getAssigned() != pAssignedObject.getParent()) {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                    break;
                case STRUCT: 
                    if (type2 != IFType.STRUCT)    return false;
                    break;
                case UNION:
                    if (type2 != IFType.UNION)    return false;
                    break;
                default:
                    IFCmpObject parent1 = (IFCmpObject)pCmpObject.getParent(); 
                    IFObject parent2 = pAssignedObject.getParent();
                    // Both parent chains go up one step at a time until both reach a structure or
                    // either chain ends.
                    while (parent1 != null && parent2 != null && !(parent1.isStructure() && parent2.isStructure())) {
                        parent1 = (IFCmpObject) parent1.getParent();
                        parent2 = parent2.getParent();
                    }
                    if (parent1 == null || parent2 == null || !parent1.isStructure() || !parent2.isStructure()) {
                        return false;
                    } else {
                        if (parent1.isAssigned()) {
                            if (parent1.getAssigned() != parent2) {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                    break;
            }            
        } else { /* no global types */
            IFScope scope1 = pCmpObject.getScope();
            IFScope scope2 = pAssignedObject.getScope();
            
            if (scope1 == IFScope.RETURN) {                
                if (scope2 == IFScope.PARAMETER) {              
                    return false;                
                } 
            } else if (scope1 == IFScope.PARAMETER) {
                if (scope2 == IFScope.RETURN) {
                    return false;
                } else if (scope2 == IFScope.PARAMETER) {
                    /* check parent functions for parameters - use dynamic cast */
                    if (pCmpObject.getParentDB() instanceof IDBCmpFunctionImpl) {
                        IDBCmpFunctionImpl parent1 = (IDBCmpFunctionImpl)pCmpObject.getParentDB();
                        IDBFunction assigfunc = parent1.getAssigned();
                        if (assigfunc == null || assigfunc != pAssignedObject.getParentDB() ) {
                            return false;
                        }
                    }
                }
            }
            
            // Mirrors the checks above from the candidate's side, so a return and a parameter are
            // rejected in either order.
            if (scope2 == IFScope.RETURN) {
                if (scope1 == IFScope.PARAMETER) {
                    return false;
                }
            } else if (scope2 == IFScope.PARAMETER) {
                if (scope1 == IFScope.RETURN) {
                    return false;
                }
            }
        }

        return validTypes(pCmpObject, pAssignedObject);
    }
    
    /**
     * Compares types recursively. Scalars, including non-global enums, accept any scalar or
     * non-global enum. Arrays need equal dimension counts and compatible element types, for
     * example int32[3][4] with uint8[5][2]. Pointers need compatible targets.
     */
    private static boolean validTypes(IFObject pObject1, IFObject pObject2) {
        IFType type2 = pObject2.getType();
        
        switch (pObject1.getType()) {
        case ENUM:
            // A global enum matches only an enum; any other enum falls through to the scalar
            // rules.
            if (pObject1.getScope() == IFScope.GLOBALTYPE ) {
                if (type2 != IFType.ENUM)    return false;
                return true;
            }
        /* non-global enums are checked like scalars */
        case UINT8:
        case UINT16:
        case UINT24:
        case UINT32:
        case UINT40:
        case UINT64:
        case CHAR:
        case WCHAR:
        case INT8:  
        case INT16: 
        case INT24:
        case INT32:
        case INT40:
        case INT64: 
        case FLOAT32: 
        case FLOAT64: 
        case FLOAT96: 
        case BOOLEAN: 
        case BIT: 
        case BIT_WORD:
            if (type2.isScalar())  return true;
            else if (type2 == IFType.ENUM && pObject2.getScope() != IFScope.GLOBALTYPE) return true;
            break;
        case ENUM_CONST: 
            if (type2 == IFType.ENUM_CONST)  return true;
            break;
        case FUNCTION:
            if (type2 != IFType.FUNCTION)    return false;
            return true;
        case ARRAY:
            if (type2 == IFType.ARRAY) {
                IFArray arr1 = (IFArray)pObject1;
                IFArray arr2 = (IFArray)pObject2;
                
                if (arr1.getDimensions().size() == arr2.getDimensions().size()) {
                    return validTypes(arr1.getArrayType(), arr2.getArrayType());
                    
                }
            } 
            break; /* fail */
        case STRUCT: 
            if (type2 != IFType.STRUCT)    return false;
            return true;
        case UNION:
            if (type2 != IFType.UNION)    return false;
            return true;
        case POINTER:
        case RPOINTER:
            if (type2.isPointer()) {
                // Any pointer kind on the other side qualifies; only the targets are compared.
                return validTypes(((IFPointerBase)pObject1).getTarget(), ((IFPointerBase)pObject2).getTarget());
            }
            break;
        case VOID:
            // A non-void partner falls through to default and is rejected.
            if (type2 == IFType.VOID)    return true;
            
        default:
            return false;
        }
        // Reached by the cases that break, for example a scalar compared with a struct.
        return false;
    }

}
