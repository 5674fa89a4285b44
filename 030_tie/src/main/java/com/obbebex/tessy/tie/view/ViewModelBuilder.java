/*
 * Builds the tree model shown in the interface view, either for one test object (function not
 * null) or for the whole module (function null). Section nodes (TreeParent) are created first
 * under a TreeRoot. Which sections exist depends on componentTest and on boolean preferences read
 * from the PreferenceService. The sections are then filled with TreeObjects made by
 * TreeObjectFactory from the function's or the database's lists. Section titles are public
 * constants so that other classes can recognise section nodes by their text.
 */
package com.obbebex.tessy.tie.view;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBFunctionList;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.defines.IFDefineList;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.model.TreeObjectFactory;
import com.obbebex.tessy.tie.view.model.TreeParent;
import com.obbebex.tessy.tie.view.model.TreeRoot;

public class ViewModelBuilder {

	/**
	 * Looked up once when the class is initialised, but the boolean settings are read again on
	 * every getModel call, so a changed preference affects the next model that is built.
	 */
	private static final PreferenceService preferences = Services.require(PreferenceService.class);

	/**
	 * These titles are also the node labels, and ViewerColumnLabelProvider matches a section
	 * node's text against them to pick its icon, so a title change must work for both classes.
	 */
	public static final String EXTERNAL_FUNCTIONS = "External Functions";
	public static final String LOCAL_FUNCTIONS = "Local Functions";
	public static final String COMPONENT_FUNCTIONS = "Component Functions";
	public static final String STATIC_FUNCTIONS = "Static Functions";
	public static final String EXTERNAL_VARIABLES = "External Variables";
	public static final String GLOBAL_VARIABLES = "Global Variables";
	public static final String PARAMETER = "Parameter";
	public static final String RETURN = "Return";
	public static final String TYPES = "Types";
	public static final String ENUMS = "Enums";
	public static final String STRUCTS = "Structs and Unions";
	public static final String UNUSED = "Unused";
	public static final String DEFINES = "Defines";
	public static final String GLOBAL_AND_EXTERNAL = "Global and External Variables";
	
	public static TreeParent getModel(IDBDatabase database, IDBFunction function, boolean componentTest, boolean cppTest) {
		// The first flag is true only when a single test object is being modelled.
		TreeParent root = new TreeRoot(function == null ? false : true, componentTest, cppTest);

		TreeParent usedExtFunc = new TreeParent(root, EXTERNAL_FUNCTIONS);
		root.addChild(usedExtFunc);

		// The known-functions section is titled Component Functions in a component test and Local
		// Functions otherwise; it is the same node in both cases.
		TreeParent usedLocFunc = new TreeParent(root, componentTest ? COMPONENT_FUNCTIONS : LOCAL_FUNCTIONS);
		root.addChild(usedLocFunc);

		TreeParent staticFunc = null;
		// staticFunc stays null outside a component test, and the fill loops only add to it under
		// the same componentTest check.
		if (componentTest) {
			staticFunc = new TreeParent(root, STATIC_FUNCTIONS);
			root.addChild(staticFunc);
		}

		TreeParent usedExtVar;
		TreeParent usedGlbVar;
		// With this preference on, one combined section is created and both variables point at it,
		// so externals and globals end up as children of the same node; otherwise two separate
		// sections are made.
		if(preferences.getBoolean("interface.oneSectionForGlobalsAndExternals")) {
			usedExtVar = new TreeParent(root, GLOBAL_AND_EXTERNAL);
			root.addChild(usedExtVar);
			usedGlbVar = usedExtVar;
		} else {
			usedExtVar = new TreeParent(root, EXTERNAL_VARIABLES);
			root.addChild(usedExtVar);
			usedGlbVar = new TreeParent(root, GLOBAL_VARIABLES);
			root.addChild(usedGlbVar);		
		}

		

		// These sections exist only in one of the two modes or under some preference, and any left
		// null here is only filled under the same condition that creates it.
		TreeParent param = null;
		TreeParent ret = null;
		TreeParent unusedExtFunc = null;
		TreeParent unusedLocFunc = null;
		TreeParent unusedExtVar = null;
		TreeParent unusedGlbVar = null;
		TreeParent types = null;
		TreeParent structs = null;
		TreeParent enums = null;
		TreeParent defines = null;
		
		// A test object gets Parameter, Return and an Unused group; Types and Defines appear only
		// when their preferences are on. The module view always gets Types, with Structs and
		// Enums, and Defines.
		if (function != null) {
			param = new TreeParent(root, PARAMETER);
			root.addChild(param);

			ret = new TreeParent(root, RETURN);
			root.addChild(ret);

			TreeParent unused = new TreeParent(root, UNUSED);
			root.addChild(unused);
			// The unused sections are created with this node as their parent, so they nest one
			// level deeper than the used ones.
			unused.setUnused(true);

			unusedExtFunc = new TreeParent(unused, EXTERNAL_FUNCTIONS);
			unused.addChild(unusedExtFunc);

			unusedLocFunc = new TreeParent(unused, LOCAL_FUNCTIONS);
			// This section keeps the Local Functions title even in a component test, unlike the
			// used section.
			unused.addChild(unusedLocFunc);

			
			// Mirrors the split or combined layout chosen for the used variable sections.
			if(preferences.getBoolean("interface.oneSectionForGlobalsAndExternals")) {
				unusedExtVar = new TreeParent(unused, GLOBAL_AND_EXTERNAL);
				unused.addChild(unusedExtVar);
				unusedGlbVar = unusedExtVar;
			} else {
				unusedExtVar = new TreeParent(unused, EXTERNAL_VARIABLES);
				unused.addChild(unusedExtVar);
				unusedGlbVar = new TreeParent(unused, GLOBAL_VARIABLES);
				unused.addChild(unusedGlbVar);		
			}
			
			if(preferences.getBoolean("interface.showAvailableTypesForTestObjects")) {
				types = new TreeParent(root, TYPES);
				root.addChild(types);

				structs = new TreeParent(types, STRUCTS);
				types.addChild(structs);

				enums = new TreeParent(types, ENUMS);
				types.addChild(enums);
			}

			if(preferences.getBoolean("interface.showDefinesForTestObjects")) {
				defines = new TreeParent(root, DEFINES);
				root.addChild(defines);
			}
		} else {
			types = new TreeParent(root, TYPES);
			root.addChild(types);

			structs = new TreeParent(types, STRUCTS);
			types.addChild(structs);

			enums = new TreeParent(types, ENUMS);
			types.addChild(enums);

			defines = new TreeParent(root, DEFINES);
			root.addChild(defines);
		}

		// Each list is checked for null and skipped if absent, which leaves its section present
		// but empty.
		if (function != null) {
			IDBFunctionList lst;
			// filling of node for managed function
			if ((lst = function.getExternalFunctions()) != null) {
				for (IDBFunction objc : lst) {
					// Function nodes receive the test object as their third argument here, while
					// the module branch passes null for it.
					usedExtFunc.addChild(TreeObjectFactory.createTreeObject(usedExtFunc, objc, function));
				}
			}
			if ((lst = function.getKnownFunctions()) != null) {
				for (IDBFunction objc : lst) {
					// The node is always created with usedLocFunc as its parent, even when it is
					// added under Static Functions.
					TreeObject t = TreeObjectFactory.createTreeObject(usedLocFunc, objc, function);
					if (componentTest && objc.getScope() == IFScope.STATIC) {
						staticFunc.addChild(t);
					} else {
						usedLocFunc.addChild(t);
					}
				}
			}

			IFObjectList lst2;
			if ((lst2 = function.getExternals()) != null) {
				for (IFObject objc : lst2) {
					usedExtVar.addChild(TreeObjectFactory.createTreeObject(usedExtVar, objc, null));
				}
			}
			if ((lst2 = function.getGlobals()) != null) {
				for (IFObject objc : lst2) {
					// Globals that are advanced stub variables are left out of the test-object
					// view; the module branch adds all globals without this check.
					if(!objc.isAdvancedStubVariable()) {
						usedGlbVar.addChild(TreeObjectFactory.createTreeObject(usedGlbVar, objc, null));						
					}
				}
			}
			if ((lst2 = function.getParameter()) != null) {
				for (IFObject objc : lst2) {
					param.addChild(TreeObjectFactory.createTreeObject(param, objc, null));
				}
			}
			IFObject objc;
			// A void return produces no node, so the Return section stays empty for such
			// functions.
			if ((objc = function.getReturn()) != null && objc.getType() != IFType.VOID) {
				ret.addChild(TreeObjectFactory.createTreeObject(ret, objc, null));
			}
			if ((lst = function.getUnusedExternalFunctions()) != null) {
				for (IDBFunction objc2 : lst) {
					unusedExtFunc.addChild(TreeObjectFactory.createTreeObject(unusedExtFunc, objc2, function));
				}
			}
			if ((lst = function.getUnusedKnownFunctions()) != null) {
				for (IDBFunction objc2 : lst) {
					unusedLocFunc.addChild(TreeObjectFactory.createTreeObject(unusedLocFunc, objc2, function));
				}
			}
			if ((lst2 = function.getUnusedExternals()) != null) {
				for (IFObject objc2 : lst2) {
					unusedExtVar.addChild(TreeObjectFactory.createTreeObject(unusedExtVar, objc2, null));
				}
			}
			if ((lst2 = function.getUnusedGlobals()) != null) {
				for (IFObject objc2 : lst2) {
					unusedGlbVar.addChild(TreeObjectFactory.createTreeObject(unusedGlbVar, objc2, null));
				}
			}

			// structs and enums are created only when this same preference is on. Unlike the
			// module branch, nested structs are not filtered out here.
			if(preferences.getBoolean("interface.showAvailableTypesForTestObjects")) {
				if ((lst2 = database.getStructList()) != null) {
					for (IFObject objc2 : lst2) {
						structs.addChild(TreeObjectFactory.createTreeObject(structs, objc2, null));
					}
				}
				if ((lst2 = database.getEnumList()) != null) {
					for (IFObject objc2 : lst2) {
						enums.addChild(TreeObjectFactory.createTreeObject(enums, objc2, null));
					}
				}
			}
			if(preferences.getBoolean("interface.showDefinesForTestObjects")) {
				IFDefineList define_list;
				if ((define_list = database.getDefines()) != null) {
					// Each define is taken from the list's values() and becomes a leaf under the
					// Defines section.
					for (IFDefine defs : define_list.values()) {
						defines.addChild(TreeObjectFactory.createTreeObject(defines, defs, null));
					}
				}
			}


		} else {
			// fill ALL functions for module
			if (database != null) {
				// Module view: everything is taken from the database, and with a null database all
				// sections stay empty.
				IDBFunctionList lst;
				if ((lst = database.getExternalFunctions()) != null) {
					for (IDBFunction objc : lst) {
						usedExtFunc.addChild(TreeObjectFactory.createTreeObject(usedExtFunc, objc, null));
					}
				}
				if ((lst = database.getKnownFunctions()) != null) {
					for (IDBFunction objc : lst) {

						// In a component test a known function named "Scenarios" is skipped
						// entirely.
						if (componentTest && "Scenarios".equals(objc.getName())) {
							continue;
						}

						TreeObject t = TreeObjectFactory.createTreeObject(usedLocFunc, objc, null);
						if (componentTest && objc.getScope() == IFScope.STATIC) {
							staticFunc.addChild(t);
						} else {
							usedLocFunc.addChild(t);
						}
					}
				}
				IFObjectList lst2;
				if ((lst2 = database.getExternals()) != null) {
					for (IFObject objc2 : lst2) {
						usedExtVar.addChild(TreeObjectFactory.createTreeObject(usedExtVar, objc2, null));
					}
				}
				if ((lst2 = database.getGlobals()) != null) {
					for (IFObject objc2 : lst2) {
						usedGlbVar.addChild(TreeObjectFactory.createTreeObject(usedGlbVar, objc2, null));
					}
				}
				if ((lst2 = database.getStructList()) != null) {
					for (IFObject objc2 : lst2) {
						// Each struct-list entry is cast to IFStruct. Structs declared inside
						// another struct are skipped, so only top-level structs are listed.
						IFStruct struct = (IFStruct) objc2;
						if (!struct.declaredInsideStruct()) {
							structs.addChild(TreeObjectFactory.createTreeObject(structs, objc2, null));
						}
					}
				}
				if ((lst2 = database.getEnumList()) != null) {
					for (IFObject objc2 : lst2) {
						enums.addChild(TreeObjectFactory.createTreeObject(enums, objc2, null));
					}
				}
				IFDefineList define_list;
				if ((define_list = database.getDefines()) != null) {
					for (IFDefine defs : define_list.values()) {
						defines.addChild(TreeObjectFactory.createTreeObject(defines, defs, null));
					}
				}
			}
		}
		// The root holds the whole tree; its sections come in the order they were added above.
		return root;
	}
}
