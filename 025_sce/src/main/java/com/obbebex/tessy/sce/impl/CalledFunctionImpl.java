/*
 * Wraps a copy of a function as a timed call inside a scenario time step, and tracks its time
 * frame, expected call count, actual call count and evaluation result. Time-frame changes are
 * rounded to the scenario's step size and reported to registered listeners. Each added evaluation
 * macro moves the result to PASSED or FAILED, and every result is also passed on to the owning
 * time step. Name, declaration, parameters, return value and stub code are all read from the
 * wrapped function.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.sce.api.CalledFunction;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.Parameter;
import com.obbebex.tessy.sce.api.ReturnValue;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.StubCode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CalledFunctionImpl extends TimeStepChildElementImpl implements CalledFunction,Evaluable {
	
	private FunctionImpl function;
	private int timeFrame;
	private int callCount;
	private int actualCallCount;
	/**
	 * Starts as IGNORE; addEvalMacro never moves it from FAILED back to PASSED, but setPassed can.
	 */
	private Result passed;
	private List<PropertyChangeListener> listeners;
	/**
	 * Stays null until the first addEvalMacro, so getEvalMacroList returns null when no macro was
	 * added.
	 */
	private ArrayList<EvalMacro> evalMacroList;
	public static final String TIMEFRAMEEVENT = new String("timeFrame");
	
	public CalledFunctionImpl(ScenarioElement parent, FunctionImpl function){
		super( function.getId(), parent);
		// Keeps a clone rather than the given object; the id handed to the superclass is read from
		// the original.
		this.function = function.clone();
		this.timeFrame = 0;
		this.listeners = new ArrayList<PropertyChangeListener>();
		this.passed = Evaluable.Result.IGNORE;
		this.callCount = 1;
		this.actualCallCount = 0;
		this.evalMacroList = null;
	}

	public String getName(){
		return function.getName();
	}
	
	public String getDeclaration(){
		return function.getDeclaration();
	}
	
	public int getTimeFrame() {
		return timeFrame;
	}

	public void setTimeFrame(int newValue) {
		// rounds the time frame up to a multiple of the scenario's time step size
		int diff = newValue % getTimeStep().getScenario().getTimeStep();
		// With a step size of 10 and newValue 23, diff is 3 and the value becomes 23 + 10 - 3 =
		// 30. A step size of zero makes the modulo throw ArithmeticException.
		if (diff != 0){
			newValue += getTimeStep().getScenario().getTimeStep() - diff;
		}
		// Listeners hear only about real changes, so setting a value that rounds to the current
		// one fires nothing.
		if (timeFrame != newValue){
			timeFrame = newValue;
			firePropertyChangeEvent();
		}
	}
	
	public int getCallCount(){
		return callCount;
	}
	
	public void setCallCount(int count){
		// A negative count is silently ignored and the old value is kept; zero is accepted.
		if (count < 0)
			return;
		
		callCount = count;
	}
	
	public int getActualCallCount(){
		return actualCallCount;
	}
	
	public void increaseActualCallCount(){
		actualCallCount++;
	}

	
	public void resetActualCallCount(){
		actualCallCount = 0;
	}

	public List<Parameter> getParameters(){
		return function.getParameters();
	}
	
	public ReturnValue getReturnValue(){
		return function.getReturnValue();
	}
	
	public StubCode getStubCode(){
		return function.getStubCode();
	}
	
	
	public Result getPassed(){
		return passed;
	}
	
	public void setPassed(Result result){
		this.passed = result;

		// The cast requires the owning time step to be a TimeStepImpl; any other implementation
		// throws ClassCastException.
		TimeStepImpl step = (TimeStepImpl) getTimeStep();
		step.setPassed( result );
	}
	
	public Function getFunction(){
		return function;
	}
	
	public boolean isCalledFunction(){
		return true;
	}
	
	public boolean isValid() {
		return true;
	}

	public Element toXMLElement(Document doc) {
		// Writes only the id, time frame and call count; the result, actual count and macros are
		// not saved.
		Element elem = doc.createElement(XMLNames.ELEM_CALLEDFUNCTION);
		elem.setAttribute(XMLNames.ATTR_ID, Integer.toString(getId()));
		elem.setAttribute(XMLNames.ATTR_TIMEFRAME, Integer.toString(timeFrame));
		elem.setAttribute(XMLNames.ATTR_CALLCOUNT, Integer.toString(callCount));

		return elem;
	}

	public CalledFunction clone() {
		// The copy has no parent and copies only the time frame and call count. Its result, actual
		// count, listeners and macros start as in the constructor, and the function is cloned
		// again.
		CalledFunctionImpl clone = new CalledFunctionImpl((ScenarioElement) null, function);
		clone.timeFrame = timeFrame;
		clone.callCount = callCount;

		return clone;
	}
	
	
	/* PropertyChangeSupport */
	
	/**
     * Adds a property change listener to this CalledFunction.
     *
     * @param listener a PropertyChangeListener object
     */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// A listener already present is not added again, so each listener gets one event per
		// change.
		if (!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	/**
     * Removes a property change listener from this CalledFunction.
     * @param listener a PropertyChangeListener object
     * 
     */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listeners.contains(listener)){
			listeners.remove(listener);
		}
	}

	public void removeAllPropertyChangeListeners(){
		listeners.clear();
	}
	
	/**
     * Notifies the PropertyListeners about the change of the TimeFrame
     *         
     */
	public void firePropertyChangeEvent(){
		Iterator<PropertyChangeListener> it = listeners.iterator();
		while (it.hasNext()){
			PropertyChangeListener listener = it.next();
			// The old value is always null and the new value is the time frame; each listener gets
			// its own event object.
			listener.propertyChange( new PropertyChangeEvent( this, TIMEFRAMEEVENT, null, timeFrame));
		}
	}
	
	public List<EvalMacro> getEvalMacroList(){
		return this.evalMacroList;
	}
	
	public void addEvalMacro(EvalMacro evalMacro){
		if (evalMacroList == null){
				
			evalMacroList = new ArrayList<EvalMacro>();
		}
		evalMacroList.add(evalMacro);
		
		// A true result sets PASSED unless the result is already FAILED, and a false result sets
		// FAILED, so one failure sticks. For example, results true, false, true leave FAILED.
		if (evalMacro.getResult()){
			if (passed != Result.FAILED){
				setPassed(Result.PASSED);
			}
		}else{
			setPassed(Result.FAILED);			
		}
	}

	public void setUseStub(boolean useStub) {
		// the stubbing flag is ignored for called functions
	}

	public boolean useStub() {
		return false;
	}

	
	

}
