/*
 * Decides whether the stub, variable and component commands are enabled for a tree item of the
 * interface view. test maps the property name to an integer id through idFromProperty. It checks
 * the group cases for show/hide all and all stubs first, then applies per-function rules. These
 * rules compare the current module or caller-specific stub usage with the requested change, so a
 * command is offered only when it would change something. Component-test items that are not
 * function interfaces are rejected up front.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.tie.view.model.FunctionObject;
import com.obbebex.tessy.tie.view.model.TreeObject;

import org.eclipse.core.expressions.PropertyTester;

public class CreateStubTester extends PropertyTester {

	/**
	 * Unknown property names yield 0, which matches no id constant, so every branch of test ends
	 * in false for them.
	 */
	private int idFromProperty(String property) {
		if ("createStubModule".equals(property)) {
			return MOD_ON;
		} else if ("createAdvStubModule".equals(property)) {
			return MOD_ADV_ON;
		} else if ("createStubTestobject".equals(property)) {
			return TOBJ_ON;
		} else if ("createAdvStubTestobject".equals(property)) {
			return TOBJ_ADV_ON;
		} else if ("dontCreateStubModule".equals(property)) {
			return MOD_OFF;
		} else if ("dontCreateAdvStubModule".equals(property)) {
			return MOD_ADV_OFF;
		} else if ("dontCreateStubTestobject".equals(property)) {
			return TOBJ_OFF;
		} else if ("dontCreateAdvancedStubTestobject".equals(property)) {
			return TOBJ_ADV_OFF;
		} else if ("useGlobalSetting".equals(property)) {
			return GLOBAL;
		} else if ("createStubs".equals(property)) {
			return ALL_ON;
		} else if ("dontCreateStubs".equals(property)) {
			return ALL_OFF;
		} else if ("showVariables".equals(property)) {
			return SHOW_VAR;
		} else if ("hideVariables".equals(property)) {
			return HIDE_VAR;
		} else if ("showAllVariables".equals(property)) {
			return SHOW_ALL_VAR;
		} else if ("hideAllVariables".equals(property)) {
			return HIDE_ALL_VAR;
		} else if ("useComponentFunction".equals(property)) {
			return USE_COMPONENT;
		} else if ("notUseComponentFunction".equals(property)) {
			return NOT_USE_COMPONENT;
		}
		return 0;
	}

	@Override
	public boolean test(Object receiver, String property, Object[] args,
			Object expectedValue) {

		if (!(receiver instanceof TreeObject)) {
			return false;
		}

		TreeObject temp = (TreeObject) receiver;
		if (temp.isComponentTest() && !temp.isFunctionIF()) {
			return false;
		}

		int propid = idFromProperty(property);

		// Show/hide all is enabled as soon as one child function of a non-empty component-test
		// root group named "Component Functions" or "Static Functions" would change. If none
		// would, evaluation falls through to the later checks.
		if (propid == SHOW_ALL_VAR || propid == HIDE_ALL_VAR) {
			if (temp.isComponentTest() && temp.isRoot() && temp.hasChildren() &&
					(temp.toString().equals("Component Functions") || temp.toString().equals("Static Functions"))) {
				for (TreeObject child : temp.getChildren()) {
					IDBFunction func = child.getIDBFunction();
					if (func != null) {
						if (propid == SHOW_ALL_VAR && !func.showVariables()) {
							return true;
						} else if (propid == HIDE_ALL_VAR && func.showVariables()) {
							return true;
						}
					}
				}
			}
		}

		// For the external group, or a used local function-interface group, the first child whose
		// stub state differs from the request enables the command. If every child already matches,
		// the result is false. For example, ALL_ON with one unstubbed child returns true.
		if ((propid == ALL_ON || propid == ALL_OFF) && temp.isRoot() && temp.hasChildren()) {
			if (temp.toString().equals("External Functions") || (temp.toString().equals("Local Functions") && !temp.isUnused() && temp.isFunctionIF())) {
				boolean on = propid == ALL_ON;
				for (TreeObject item : temp.getChildren()) {
					IDBFunction obj = item.getIDBFunction();
					if (obj != null) {
						// Each child's usage comes from its caller when it has one, and otherwise
						// from the module setting; children that carry a function are cast to
						// FunctionObject.
						IDBFunction caller = ((FunctionObject)item).getCaller();
						IFStubUsage usage = null;
						if (caller != null) {
							usage = caller.getStubUsage(obj);
						} else {
							usage = obj.getModuleStubUsage();
						}
						if (usage.isStub() && !on) {
							return true;
						} else if (!usage.isStub() && on) {
							return true;
						}
					}
				}
				return false;
			}
		}


		if (receiver instanceof FunctionObject) {

			FunctionObject object = (FunctionObject) receiver;
			IDBFunction func = object.getIDBFunction();
			IDBFunction caller = object.getCaller();

			IFStubUsage modusage = func.getModuleStubUsage();
			boolean isExtern = func.getScope() == IFScope.EXTERN;

			// Without a caller, only external functions qualify, and only the plain module toggle
			// opposite to the current module usage is offered.
			if (caller == null) {
				if (func.getScope() != IFScope.EXTERN) {
					return false;
				}

				if (modusage.isStub() && propid == MOD_OFF) {
					return true;
				} else if (!modusage.isStub() && propid == MOD_ON) {
					return true;
				}

			} else {

				// C++ tests never offer any of the four advanced stub commands.
				if (temp.isCPPTest()) {
					if (propid == MOD_ADV_ON || propid == MOD_ADV_OFF || propid == TOBJ_ADV_ON || propid == TOBJ_ADV_OFF) {
						return false;
					}
				}

				// In component tests, non-external functions get only component and variable
				// commands. Non-static functions get the use/not-use toggle. Functions used as
				// component functions, or static functions, get show/hide variables. Every stub
				// command returns false here.
				if (temp.isComponentTest() && !isExtern) {
					boolean use = func.useAsComponentFunction();
					boolean fisStatic = func.getScope() == IFScope.STATIC;

					if (propid == USE_COMPONENT && !use) {
						if (!fisStatic) {
							return true;
						}
					} else if (propid == NOT_USE_COMPONENT && use){
						if (!fisStatic) {
							return true;
						}
					} else if (use || fisStatic ){
						if (propid == SHOW_VAR && !func.showVariables()) {
							return true;
						} else if (propid == HIDE_VAR && func.showVariables()) {
							return true;
						}
					}
					return false;
				}

				boolean unused = object.isUnused();

				// Advanced stub commands additionally require the function to be used and its
				// advanced stub to be valid.
				if (propid == MOD_ADV_ON || propid == MOD_ADV_OFF || propid == TOBJ_ADV_ON || propid == TOBJ_ADV_OFF) {
					if (unused) {
						return false;
					}
					if (!func.validAdvancedStub()) {
						return false;
					}
				}

				if ((propid == TOBJ_ON || propid == TOBJ_OFF) && unused) {
					return false;
				}

				IFStubUsage usage = caller.getStubUsage(func);

				// When the caller's usage is not test-object specific and the function is
				// external, the module usage decides. For example, NORMAL_MOD offers MOD_OFF,
				// TOBJ_OFF and both advanced-on commands, while ADVANCED_MOD on an unused function
				// offers only MOD_OFF.
				if (!usage.isTestobjectSpecific() && isExtern) {

					if (modusage == IFStubUsage.NORMAL_MOD && (propid == MOD_OFF || propid == TOBJ_OFF || propid == MOD_ADV_ON || propid == TOBJ_ADV_ON)) {
						return true;
					} else if (modusage == IFStubUsage.ADVANCED_MOD) {
						if (unused) {
							if (propid == MOD_OFF) {
								return true;
							}
						} else {
							if (propid == MOD_ON || propid == TOBJ_ON || propid == MOD_ADV_OFF || propid == TOBJ_ADV_OFF) {
								return true;
							}
						}
					} else if (modusage == IFStubUsage.NONE_MOD && (propid == MOD_ON || propid == TOBJ_ON || propid == MOD_ADV_ON || propid == TOBJ_ADV_ON)) {
						return true;
					}
				} else {

					// Otherwise the test-object usage decides, and external functions may always
					// revert to the global setting; NONE_MOD counts as "no stub" here, offering
					// TOBJ_ON and TOBJ_ADV_ON.
					if (propid == GLOBAL && isExtern) {
						return true;
					}

					if (usage == IFStubUsage.NORMAL_TOBJ && (propid == TOBJ_ADV_ON || propid == TOBJ_OFF)) {
						return true;
					} else if (usage == IFStubUsage.ADVANCED_TOBJ && (propid == TOBJ_ADV_OFF || propid == TOBJ_ON)) {
						return true;
					} else if ((usage == IFStubUsage.NONE_TOBJ || usage == IFStubUsage.NONE_MOD) && (propid == TOBJ_ON || propid == TOBJ_ADV_ON)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Ids returned by idFromProperty; all are distinct and nonzero, so 0 can stand for an
	 * unrecognised property.
	 */
	private static final int MOD_ON = 1;
	private static final int MOD_ADV_ON = 2;
	private static final int TOBJ_ON = 3;
	private static final int TOBJ_ADV_ON = 4;
	private static final int MOD_OFF = 5;
	private static final int MOD_ADV_OFF = 6;
	private static final int TOBJ_OFF = 7;
	private static final int TOBJ_ADV_OFF = 8;
	private static final int GLOBAL = 9;
	private static final int ALL_ON = 10;
	private static final int ALL_OFF = 11;
	private static final int SHOW_VAR = 12;
	private static final int HIDE_VAR = 13;
	private static final int SHOW_ALL_VAR = 14;
	private static final int HIDE_ALL_VAR = 15;
	private static final int USE_COMPONENT = 16;
	private static final int NOT_USE_COMPONENT = 17;

}
