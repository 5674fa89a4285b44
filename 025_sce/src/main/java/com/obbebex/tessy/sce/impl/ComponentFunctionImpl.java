/*
 * A component function call inside a time step. It wraps a private clone of a FunctionImpl that
 * supplies the name, declaration, parameters and return value, and holds child elements, of which
 * addChild accepts only FunctionCallImpl. Evaluation macros fold into the pass result so a failure
 * sticks, and setPassed forwards each result to the owning TimeStepImpl. toXML writes a
 * functioncall element with an optional result, the macros, the parameters, the return value and,
 * on request, the children. The stub and IDB accessors are inert.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.sce.api.ComponentFunction;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.Parameter;
import com.obbebex.tessy.sce.api.ReturnValue;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.StubCode;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.controller.ScenarioFactory;

import lombok.SneakyThrows;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ComponentFunctionImpl extends TimeStepChildElementImpl implements
		ComponentFunction, Evaluable {
	private FunctionImpl function;
	private Result passed;
	private ArrayList<EvalMacro> evalMacroList;

	public ComponentFunctionImpl(ScenarioElement parent, FunctionImpl function) {
		super(function.getId(), parent);
		this.function = function.clone();
		// A fresh child list per instance keeps clones from sharing children with their source.
		this.children = new ArrayList<TimeStepChildElement>();
		this.passed = Result.IGNORE;
		this.evalMacroList = null;
	}

	@Override
	public List<FunctionCall> getCalledFunctions() {
		// Builds a new list on each call, keeping only the FunctionCall children in their original
		// order.
		List<FunctionCall> result = new ArrayList<FunctionCall>(
				this.children.size());
		for (TimeStepChildElement element : this.children) {
			if (element instanceof FunctionCall) {
				result.add((FunctionCall) element);
			}

		}
		return result;
	}

	@Override
	public String getName() {
		return this.function.getName();
	}

	@Override
	public String getDeclaration() {
		return this.function.getDeclaration();
	}

	@Override
	public List<Parameter> getParameters() {
		return this.function.getParameters();
	}

	/**
	 * Linear search by id; it returns null when there is no parameter list or no parameter
	 * matches.
	 */
	public Parameter getParameter(int id) {
		if (this.function.getParameters() != null) {
			for (Parameter p : this.function.getParameters()) {
				if (p.getId() == id)
					return p;
			}
		}
		return null;
	}

	@Override
	public ReturnValue getReturnValue() {
		return this.function.getReturnValue();
	}

	@Override
	public boolean isCalledFunction() {
		return false;
	}

	@Override
	public boolean isWorkTask() {
		return this.function.isWorkTask();
	}

	@Override
	public void setWorkTask(boolean wt) {
		this.function.setWorkTask(wt);
	}

	@Override
	public boolean isValid() {
		// Valid only when every parameter has a non-empty value; a function with no parameter list
		// is valid.
		if (this.function.getParameters() != null) {
			for (Parameter p : this.function.getParameters()) {
				if (p.getValue().length() > 0) {
					continue;
				} else {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public boolean addChild(TimeStepChildElementImpl child,
			TimeStepChildElement target) {
		// After a Component Function only FunctionCall is allowed
		if (!(child instanceof FunctionCallImpl)) {
			// A rejected child leaves the children untouched, and the caller sees false.
			return false;
		}
		return super.addChild(child, target);
	}

	@Override
	public void toXML(XmlWriter writer, int flags) throws IOException {
		String[] attributes;
		// The result attribute is written only once evaluation has set something other than
		// IGNORE.
		if ( Result.IGNORE != this.getPassed() ) {
			attributes = new String[] 
			{
					XMLNames.ATTR_ID, Long.toString(getId())
					,XMLNames.ATTR_RESULT, this.getPassed().toString()
			};
		} else {
			attributes = new String[] 
			{
					XMLNames.ATTR_ID, Long.toString(getId())
			};
		}
		writer.startElement(XMLNames.ELEM_FUNCTIONCALL, attributes);
		ScenarioFactory.appendEvalMacroListToElement(writer, this.evalMacroList);
		if (getParameters() != null) {
			for (Parameter param : getParameters()) {
				attributes = new String[] { XMLNames.ATTR_ID,
						Long.toString(param.getId()), XMLNames.ATTR_VALUE,
						ScenarioElementImpl.getString(param.getValue()), };
				writer.startElement(XMLNames.ELEM_PARAMETER, attributes);
				writer.endElement();
			}
		}
		// The attribute arrays alternate name and value, so each pair adds one XML attribute.
		ReturnValue returnValue = getReturnValue();
		if (this.getReturnValue() != null) {
			attributes = new String[] { XMLNames.ATTR_ID,
					Long.toString(returnValue.getId()), XMLNames.ATTR_VALUE,
					ScenarioElementImpl.getString(returnValue.getValue()),
					XMLNames.ATTR_EVALMODE, returnValue.getEvalMode().toString()};
			writer.startElement(XMLNames.ELEM_RETURN, attributes);
			writer.endElement();
		}
		if (children != null) {
			// bit 1 of flags requests recursion into the children
			if ((flags & XML_FLAG_ADD_CHILDREN) == XML_FLAG_ADD_CHILDREN) {
				// Children are written with just the add-children flag, so any other bits in the
				// incoming flags do not reach them.
				for (TimeStepChildElement child : children) {
					((TimeStepChildElementImpl) child).toXML(writer,
							XML_FLAG_ADD_CHILDREN);
				}
			}
		}
		writer.endElement();
	}

	@Override
	@SneakyThrows
	public ComponentFunction clone() {
		// The clone has no parent; its children are cloned one by one, and the result and macros
		// start empty. SneakyThrows lets a checked exception from a child's clone escape
		// unchecked.
		ComponentFunctionImpl clone = new ComponentFunctionImpl(null,
				function);
		for (TimeStepChildElement child : children) {
			clone.children.add((TimeStepChildElement) child.clone());
		}
		return clone;
	}

	@Override
	public Result getPassed() {
		return this.passed;
	}

	@Override
	public void setPassed(Result passed) {
		this.passed = passed;
		((TimeStepImpl) getTimeStep()).setPassed(this.passed);
	}

	@Override
	public StubCode getStubCode() {
		return null;
	}

	@Override
	public List<EvalMacro> getEvalMacroList() {
		return this.evalMacroList;
	}

	@Override
	public void addEvalMacro(EvalMacro evalmacro) {
		if (this.evalMacroList == null) {
			this.evalMacroList = new ArrayList<EvalMacro>();
		}
		this.evalMacroList.add(evalmacro);
		// Same folding as in CheckVariableImpl: once FAILED is set, later passing macros leave it
		// FAILED. Unlike there, no actual value is recorded.
		if (evalmacro.getResult()) {
			if (this.passed != Result.FAILED) {
				setPassed(Result.PASSED);
			}
		} else {
			setPassed(Result.FAILED);
		}
	}

	/**
	 * Stub use cannot be turned on here: the setter ignores its argument and useStub always
	 * returns false.
	 */
	@Override
	public void setUseStub(boolean stub) {
		
	}

	@Override
	public boolean useStub() {
		return false;
	}

	@Override
	public IDBFunction getIdbFunction() {
		
		// No IDB function is linked, so callers receive null.
		return null;
	}
	
	public Function getFunction(){
		return this.function;
	}

	@Override
	public void clearActualData() {
		// Clearing resets the result and drops the macros; the children are not cleared.
		passed = Result.IGNORE;
		evalMacroList = null;
		
	}
}
