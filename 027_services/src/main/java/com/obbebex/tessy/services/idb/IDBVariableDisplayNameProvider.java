/*
 * Builds the text shown for an interface variable, given as a TDB or IDB object, and the name used
 * in reports. Preferences choose between a declaration with types and a plain name, and between
 * alias names and ordinary names. The display name can also carry array dimensions or element
 * indices, an ASAP unit and a numeric id. getAllArrayIndices collects the indices of enclosing
 * array elements, which the alias lookup takes.
 */
package com.obbebex.tessy.services.idb;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;

import java.util.ArrayList;

public class IDBVariableDisplayNameProvider {
	
    /**
     * A TDBInterfaceObject is unwrapped to its interface object but also kept for its own name and
     * declaration. An IDBObject is used directly, any other TDBObject returns just its name, and
     * anything else, null included, gives "".
     */
    public static String getDisplayName(final Object object) {
        Object o = null;
        TDBInterfaceObject tdbobject = null;
		if (object instanceof TDBInterfaceObject) {
            tdbobject = (TDBInterfaceObject) object;
            o = tdbobject.getInterfaceObject();
		} else if (object instanceof IDBObject) {
            o = (IDBObject) object;
        } else if (object instanceof TDBObject) {
        	return ((TDBObject) object).getName();
        }
        if (o != null) {
            String result = null;
            IFObject ifobject = null;
            final boolean showtypes = !Services.require(PreferenceService.class).getBoolean("interface.hideTypeNames");
            // An object that is not an IFObject gets only its declaration or name here; the alias,
            // array and unit handling below is skipped.
            if (o instanceof IFObject) {
                ifobject = (IFObject) o;
            } else if (showtypes) {
                result = ((IDBObject) o).getDeclaration();
            } else {
            	result = ((IDBObject) o).getName();
            }
            if (ifobject != null) {
                // Alias names need both the module's "Use Alias Names" setting and the
                // showAliasNames preference.
                final boolean showalias = ifobject.getParentDB().getIDBDatabase().getModule().getBoolean("Use Alias Names", false)
                        && Services.require(PreferenceService.class).getBoolean("interface.showAliasNames");
                final boolean showasap = Services.require(PreferenceService.class).getBoolean("interface.showAsapUnit");
                // Arrays used as pointers are not treated as arrays, so no dimensions are appended
                // for them.
                final boolean isarray = (ifobject.getType() == IFType.ARRAY) && !((IFArray) ifobject).useAsPointer();
                if (showalias) {
                    Integer[] indices = null;
                    if (tdbobject != null) {
                    	// Without a TDB object the indices stay null, and the alias is looked up
                    	// for the object's id alone.
                    	indices = getAllArrayIndices(tdbobject);
                    }
					result = ifobject.getParentDB().getIDBDatabase().getAliasName(ifobject.getId(), indices);
                    if (showtypes && (result != null)) {
                        result = ifobject.getDeclaration(result);
                    }
                }
                
                // This branch runs when aliases are off or when no alias exists for the id and
                // indices.
                if (result == null) {
                    if (showtypes) {
                        result = tdbobject != null ? tdbobject.getDeclaration() :  ifobject.getDeclaration();
                    } else {
                        result = tdbobject != null ? tdbobject.getName() : ifobject.getName();
                        // A missing name falls back to the type name, and then no dimensions are
                        // added; an array named "buf" with dimension sizes 4 and 8 becomes
                        // "buf[4][8]".
                        if (result == null) {
                            result = ifobject.getTypeName();
                        } else if (isarray) {
                            for (final IFObject dim : ((IFArray) ifobject).getDimensions()) {
                                result += "[" + dim.getSize() + "]";
                            }
                        }
                        // The indices of an array element follow its name, so an element at index
                        // 2 gets "[2]" appended.
                        if (tdbobject instanceof TDBArrayElement) {
        					int[] dims = ((TDBArrayElement) tdbobject).getDimension();
        					for (int dim: dims) {
        						result += "[" + dim + "]";
        					}
        				}
                    }
                }
                if (showasap) {
                    final ASAPInfo asapInfo = ifobject.getASAPInfo();
                    final String unit = asapInfo == null ? null : asapInfo.getUnit();
                    // A non-empty unit is appended in brackets, for example " [ms]".
                    if ((unit != null) && !unit.isEmpty()) {
                        result += " [" + unit + "]";
                    }
                }
            }
            // When the system property is "true", the interface object's id is appended, for
            // example " <42>".
            if (Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.show_states_colum", "false"))) {
                result += String.format(" <%d>", ((IDBObject) o).getId());
            }
            return result;
        }
        return "";
    }

	public static String getReportName(IDBDatabase idbDatabase, TDBInterfaceObject tdbobject, boolean aliasname) {
		String result = null;
		boolean dynamic = tdbobject.isDynamicObject();
		// Alias names are tried only for non-dynamic objects and only when requested; a missing
		// alias falls back to the qualified name.
		if (!dynamic && aliasname) {
			Integer[] indices = getAllArrayIndices(tdbobject);
			result = idbDatabase.getAliasName(tdbobject.getInterfaceObject().getId(), indices);
		}
		if (null == result) {
			result = tdbobject.getQualifiedName();
			// For dynamic objects the text up to the first dot is dropped, so "root.a.b" becomes
			// "a.b"; a name without a dot is kept whole because indexOf returns -1.
			if (dynamic) {
				//remove dynamic object root name
				result = result.substring(result.indexOf('.') + 1);
			}
		}
		return result;
	}
	
	private static Integer[] getAllArrayIndices(TDBInterfaceObject tdbobject) {
    	//collect the indices of all enclosing array elements, outermost first
    	ArrayList<Integer> indices = null;
		// The walk goes up through parents for as long as they are TDBInterfaceObjects, so inner
		// elements are visited before outer ones.
		for (Object o = tdbobject; o instanceof TDBInterfaceObject; o = ((TDBObject) o).getParent()) {
			if (o instanceof TDBArrayElement) {
				if (indices == null) {
					indices = new ArrayList<Integer>();
				}
				int[] dims = ((TDBArrayElement) o).getDimension();
				for (int i = 0; i < dims.length; i++) {
					// Inserting at positions 0..n-1 puts each outer element's indices ahead of
					// those already collected: inner [1,2] followed by outer [3] gives [3,1,2].
					indices.add(i, dims[i]);
				}
			}
		}
		// null means no enclosing array element was found.
		return indices == null ? null : indices.toArray(new Integer[0]);
	}
}
