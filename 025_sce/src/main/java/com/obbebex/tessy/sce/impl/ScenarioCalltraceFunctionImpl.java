/*
 * Wraps a Function as a node of a call-trace tree. The constructor copies the function's id and
 * name and derives a CALLED, WORKTASK or COMPONENT type from it. addCall grows the child list
 * lazily and makes this node each child's parent. removeFromCalltrace, clearCalltrace and clone
 * read or change that child list. The call count stays at -1 until setCallcount is called. Most of
 * the generic tree-item methods throw a RuntimeException, and toXML writes nothing.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.ScenarioCalltraceFunction;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.TimeStep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScenarioCalltraceFunctionImpl implements ScenarioCalltraceFunction {
	private Function function;
	
	@Override
	public Function getFunction() {
		return function;
	}

	/**
	 * Stays null until the first addCall and becomes null again after clearCalltrace, so callers
	 * of getCalltrace must handle null as well as an empty list.
	 */
	private List<ScenarioCalltraceFunction> fCalltrace;
	private long fId;
	private String fName;
	private Type fType;


	public ScenarioCalltraceFunctionImpl(Function function) {
		fCalltrace = null;
		fId = function.getId();
		fName = function.getName();
		this.function = function;
		
		
		// The checks run in order, so a function that is both a called function and a work task
		// gets type CALLED.
		if(function.isCalledFunction()) {
			fType = ScenarioCalltraceFunction.Type.CALLED;
		} else if(function.isWorkTask()) {
			fType = ScenarioCalltraceFunction.Type.WORKTASK;
		} else {
			fType = ScenarioCalltraceFunction.Type.COMPONENT;
		}
	}
	
	public long getId() {
		return fId;
	}

	public String getName() {
		return fName;
	}

	public Type getType() {
		return fType;
	}
	
	/**
	 * The child gets its parent set before it is appended, and nothing stops the same node from
	 * being added twice.
	 */
	public void addCall(ScenarioCalltraceFunctionImpl function) {
		if (fCalltrace == null) {
			fCalltrace = new ArrayList<ScenarioCalltraceFunction>();
		}
				
		function.setParent(this);
		fCalltrace.add(function);
	}
	
	private ScenarioElement parent;

	@Override
	public ScenarioElement getParent() {
		return parent;
	}
	
	@Override
	public TessyTreeItem removeChild(TessyTreeItem child) {
		if (child instanceof ScenarioCalltraceFunction) {
			removeFromCalltrace((ScenarioCalltraceFunction) child);
		} else {
			throw new IllegalArgumentException("Wrong child type.");
		}
		return null;
	}
	
	/**
	 * Returns false both when no call has ever been added and when the list does not contain the
	 * node; List.remove matches by equals.
	 */
	public boolean removeFromCalltrace(ScenarioCalltraceFunction toRemove) {
		if (fCalltrace != null) {
			return fCalltrace.remove(toRemove);
		}
		return false;
	}


	/**
	 * Accepts only ScenarioElement parents and throws for anything else, including null, so
	 * addCall fails if this node is not itself a ScenarioElement.
	 */
	public void setParent(TessyTreeItem parent) {
		if (parent instanceof ScenarioElement) {
			this.parent = (ScenarioElement) parent;
		} else {
			throw new IllegalArgumentException("Only parents inherited form ");
		}
	}
	
	public boolean hasChilds() {
		throw new RuntimeException("Not implemented!");
	}

	public List<TessyTreeItem> getChilds() {
		throw new RuntimeException("Not implemented!");
	}

	public List<ScenarioCalltraceFunction> getCalltrace() {
		return fCalltrace;
	}

	/**
	 * Removes the calltrace of this node and also the calltrace 
	 * of all its children. After this call calltrace will be <code>null</code>.
	 */
	public void clearCalltrace() {
		// Clears depth-first, so every descendant list is emptied and set to null before this one.
		// The cast requires every child to be a ScenarioCalltraceFunctionImpl.
		if (fCalltrace != null) {
			for (ScenarioCalltraceFunction f : fCalltrace) {
				((ScenarioCalltraceFunctionImpl) f).clearCalltrace();
			}
			fCalltrace.clear();
			fCalltrace = null;
		}
	}
	
	/**
	 * Builds a new node from the same Function and call count. The child nodes are the same
	 * objects, not copies, and addCall makes the clone their parent.
	 */
	public ScenarioCalltraceFunctionImpl clone() {
		ScenarioCalltraceFunctionImpl clone = new ScenarioCalltraceFunctionImpl(function);
		clone.setCallcount(actualCallCount);
		if (fCalltrace != null) {
			for (ScenarioCalltraceFunction scf : fCalltrace) {
				clone.addCall((ScenarioCalltraceFunctionImpl) scf);
			}
		}
		
		return clone;
	}
	private int actualCallCount = -1;
	@Override
	public int getCallCount() {
		return actualCallCount;
	}


	public void setCallcount(int actualCallCount) {
		this.actualCallCount = actualCallCount;
	}

	 public boolean isLeaf() {
		throw new RuntimeException("Not implemented!");
	}

	public boolean isReadOnly() {
		throw new RuntimeException("Not implemented!");
	}

	public void setName(String name) {
		throw new RuntimeException("Not implemented!");
	}

	public DropType accept(TessyTreeItem drag) {
		throw new RuntimeException("Not implemented!");
	}

	@Override
	public long getForeignId() {
		throw new RuntimeException("Not implemented!");
	}

	public Object copy(TessyTreeItem parent, IServletProgress progress) {
		throw new RuntimeException("Not implemented!");
	}

	public void move(TessyTreeItem parent, IServletProgress progress) {
		throw new RuntimeException("Not implemented!");
	}

	public TessyTreeItem getChildById(long id) {
		throw new RuntimeException("Not implemented!");
	}

	public TessyTreeItem getChildByForeignId(long id) {
		throw new RuntimeException("Not implemented!");
	}

	@Override
	public TimeStep getTimeStep() {
		throw new RuntimeException("Not implemented!");
	}

	@Override
	public void toXML(XmlWriter writer, int flags) throws IOException {
	}

	@Override
	public boolean isValid() {
		throw new RuntimeException("Not implemented!");
	}
	
}
