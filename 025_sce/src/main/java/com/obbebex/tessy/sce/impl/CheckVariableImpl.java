/*
 * One variable check inside a time step. It wraps a private clone of a VariableImpl whose value
 * serves as the expected value, and records the actual value and pass result delivered by
 * evaluation macros. addEvalMacro stores each macro, reformats its actual value to match the
 * expected value's notation through setActualValue, and folds its result so that a failure sticks.
 * setPassed forwards each result to the owning TimeStepImpl. toXML writes a single checkvariable
 * element with id, eval name, expected, actual and eval mode.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.sce.api.CheckVariable;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

public class CheckVariableImpl extends TimeStepChildElementImpl implements
		CheckVariable, Evaluable {
	private VariableImpl variable;
	private TDBEvaluationMode eval;
	private String actualValue;
	protected String evalName;
	private Result passed;
	private ArrayList<EvalMacro> evalMacroList;
	
	public CheckVariableImpl(ScenarioElement parent,VariableImpl variable) {
		super(variable.getId(),parent);
		// The variable is cloned so that setValue and setExpectedValue never change the caller's
		// instance.
		this.variable = variable.clone();
		this.eval = TDBEvaluationMode.Equal;
		this.actualValue = null;
		this.evalName = "";
		passed = Result.IGNORE;
		evalMacroList = null;
	}


	@Override
	public String getActualValue() {
		// A missing actual value is shown, and exported to XML, as "-".
		if (actualValue == null) {
			return "-";
		}
		return actualValue;
	}
	
	/**
	 * Neither cur nor the expected value may be null, since decode and startsWith would throw
	 * NullPointerException on them.
	 */
	protected void setActualValue(String cur) {
		boolean bCurValid = true;
		int iCur= 0;
		String ex=  this.getExpectedValue();
		int zero = getLeadingZero(ex);
		try {
			iCur = Integer.decode(cur);
		} catch (NumberFormatException e) {
			bCurValid = false;
		}
		// Example: expected "0x00FF" has 2 leading zeros, so the width becomes 3; actual "255"
		// becomes "0x0ff". An undecodable actual such as "1.5" is stored unchanged.
		if ( bCurValid && ex.startsWith("0x")) {
			try {
				cur = String.format("0x%0"+(++zero)+"x", iCur);
			} catch (IllegalFormatException ife) {
				System.out.println("exception while formatting: " + ife );
			}
		} else if ( cur.startsWith("0x") && (ex.startsWith("0x")==false)) {
			try {
				cur = Integer.decode(cur).toString();
			} catch (NumberFormatException nfe) {
				System.out.println("exception while formatting: " + nfe );
			}
		}
			
		actualValue = cur;
		
	}
	
	/**
	 * Strips the first "0x" and counts the '0' characters before the first other digit: "0x00FF"
	 * gives 2 and "0x0" gives 1.
	 */
	private int getLeadingZero(String hexval) {
		if ( hexval.startsWith("0x")) {
			hexval = hexval.replaceFirst("0x", "");
		}
		
		int x=0;
		for ( ;x < hexval.length();x++) {
			char c = hexval.charAt(x);
			if (c != '0') {
				break;
			}
			
		}
		return x;
	}

	@Override
	public TDBEvaluationMode getEval() {
		return eval;
	}

	@Override
	public String getEvalName() {
		// An empty eval name falls back to the variable's name.
		if (this.evalName.length() != 0) {
			return this.evalName;
		} else {
			return this.variable.getName();
		}
	}

	@Override
	public String getExpectedValue() {
		return getValue();
	}

	@Override
	public String getName() {
		return this.variable.getName();
	}

	@Override
	public String getType() {
		return this.variable.getType();
	}

	@Override
	public String getDisplay() {
		return this.variable.getValue();
	}

	

	@Override
	public String getValue() {
		return this.variable.getValue();
	}

	@Override
	public String setValue(String value) {
		return this.variable.setValue(value);
	}

	@Override
	public void setEval(TDBEvaluationMode eval) {
		this.eval = eval;
	}

	@Override
	public void setEvalName(String name) {
		this.evalName = name;
	}
	
	@Override
	public Result getPassed() {
		return this.passed;
	}

	@Override
	public void setPassed(Result result) {
		this.passed = result;
		((TimeStepImpl)getTimeStep()).setPassed(this.passed);
	}
	
	@Override
	public void setExpectedValue(String value) {
		this.setValue(value);
	}

	@Override
	public IFPass getPassing() {
		return variable.getPassing();
	}

	@Override
	public boolean isIN() {
		return variable.isIN();
	}

	@Override
	public boolean isOUT() {
		return variable.isOUT();
	}
	
	@Override
	public boolean isValid() {
		// The check counts as valid only when an expected value is set.
		if (getExpectedValue().length() > 0){
			return true;
		}else{
			return false;
		}
	}
	
	protected void setVariable(VariableImpl variable) {
		this.variable = variable.clone();
	}

	@Override
	public void toXML(XmlWriter writer, int flags) throws IOException {
		String attributes[] = 
		{
			XMLNames.ATTR_ID, 		Long.toString(getId()),
			XMLNames.ATTR_EVALNAME,	getEvalName(),
			XMLNames.ATTR_EXPECTED, getExpectedValue(),
			XMLNames.ATTR_ACTUAL,	getActualValue(),
			XMLNames.ATTR_EVAL,		getEval().toString()
		};
		writer.startElement(XMLNames.ELEM_CHECKVARIABLE, attributes);
		writer.endElement();
	}

	@Override
	public CheckVariable clone() {
		// The clone has no parent and copies only the variable, eval mode and eval name; the
		// actual value, result and macros start empty.
		CheckVariableImpl clone = new CheckVariableImpl(null, variable);
		clone.eval = this.eval;
		clone.evalName = this.evalName;
		return clone;
	}

	public VariableImpl getVariable() {
		return this.variable;
	}

	@Override
	public List<EvalMacro> getEvalMacroList() {
		return this.evalMacroList;
	}

	@Override
	public void addEvalMacro(EvalMacro evalmacro) {
		if ( this.evalMacroList == null ) {
			this.evalMacroList = new ArrayList<EvalMacro>();
		}
		this.evalMacroList.add(evalmacro);
		// Each macro overwrites the actual value, so the last macro's actual wins.
		setActualValue( evalmacro.getActual() );
		// Example: macros passing, failing, then passing give PASSED, then FAILED, then FAILED,
		// because a pass never overrides a recorded failure.
		if ( evalmacro.getResult() ) {
			if ( this.passed != Result.FAILED) {
				setPassed(Result.PASSED);
			}
		} else {
			setPassed(Result.FAILED);
		}
		
		
	}
	
	@Override
	public void clearActualData() {
		// Only the actual value is reset; the result and macro list are kept.
		actualValue=null;		
	}
	
	@Override
	public IFObject getIfObject() {
	    return null;
	}

}
