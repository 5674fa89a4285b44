/*
 * Holds one function's entry in the tree: its name, ID, covered flag, stub, scenario, function
 * head and test object flags, three coverage figures and an optional Scenario. The constructors
 * chain down to the three-argument one, which links the node under its parent. Each longer form
 * then sets more fields, so stub detection from the flag string and the covered and coverage
 * values are applied after linking. The no-argument constructor builds a parentless node with a
 * null name and ID.
 */
package com.obbebex.tessy.coverageviewer.tree;

import com.obbebex.tessy.sce.api.Scenario;

public class FunctionTreeNode extends CVTreeNode {

	private String functionName;
	private String functionID;
	
	private boolean bCovered;
	
	private boolean isStub = false;
	private boolean isScenario = false;
	private boolean isFunctionHead;
	
	/**
	 * These coverage values stay 0 unless the full constructor or the setters set them.
	 */
	private float fC1Coverage;
	private float fMCCCoverage;
	private float fMCDCCoverage;
	private boolean isTestobject = false;

	private Scenario scenario;
	
	public FunctionTreeNode(FunctionTreeNode parent, String functionName,
			String functionID, String stubFlag, boolean bCovered) {
		
		this(parent,functionName,functionID,stubFlag);
		
		this.bCovered = bCovered;
	
	}
	
	public FunctionTreeNode(FunctionTreeNode parent, String functionName,
			String functionID, String stubFlag, boolean bCovered, float fC1Coverage, float fMCCCoverage, float fMCDCCoverage) {
		
		this(parent,functionName,functionID,stubFlag);
		
		this.bCovered = bCovered;
		this.fC1Coverage = fC1Coverage;
		this.fMCCCoverage = fMCCCoverage;
		this.fMCDCCoverage = fMCDCCoverage;
		
	
	}

	public FunctionTreeNode(FunctionTreeNode parent, String functionName,
			String functionID, String stubFlag) {
		
		this(parent,functionName,functionID);
		
		// Only the exact string "1" marks a stub; null or any other value leaves the node a
		// non-stub.
		if (stubFlag != null && stubFlag.equals("1")) {
			
			this.isStub = true;
		}
		
		
	}

	public FunctionTreeNode(FunctionTreeNode parent, String functionName,
			String functionID) {
		
		super(parent);

		this.functionName = functionName;
		this.functionID = functionID;
		
		
	}

	/**
	 * A null parent means the node is not added to any child list.
	 */
	public FunctionTreeNode() {
		
		this(null,null,null);
		
	}

	public String getName() {
		return functionName;
	}

	public void setName(String functionName) {
		this.functionName = functionName;
		
	}
	
	public String getFunctionID() {
		
		return functionID;
	}
	
	public void setFunctionID(String functionID) {
		
		this.functionID = functionID;
	}
	
	public boolean isCovered() {
		
		return bCovered;
	}
	
	public void setCovered(boolean bCovered) {
		
		this.bCovered = bCovered;
	}
	
	public boolean isStub() {
		return isStub;
	}
	
	public boolean isScenario() {
		
		return isScenario;
	}
	
	/**
	 * Setting this flag does not touch the scenario object set by setScenario(Scenario), and that
	 * setter does not change this flag.
	 */
	public void setScenario(boolean isScenario) {
		
		this.isScenario = isScenario;
	}
	
	public float getC1Coverage() {
	
		return fC1Coverage;
	}

	public void setC1Coverage(float fC1Coverage) {
		
		this.fC1Coverage = fC1Coverage;
	}
	
	public float getMCCCoverage() {
		
		return fMCCCoverage;
	}

	public void setMCCCoverage(float fMCCCoverage) {
		this.fMCCCoverage = fMCCCoverage;
	}


	public float getMCDCCoverage() {
		return fMCDCCoverage;
	}

	public void setMCDCCoverage(float fMCDCCoverage) {
		this.fMCDCCoverage = fMCDCCoverage;
	}




	public boolean isFunctionHead() {
		return isFunctionHead;
	}

	public void setFunctionHead(boolean isFunctionHead) {
		this.isFunctionHead = isFunctionHead;
	}


	public void setTestobject(boolean isTestobject) {
		this.isTestobject = isTestobject;
	}

	public boolean isTestobject() {
		return isTestobject;
	}

	/**
	 * @return the scenario
	 */
	public Scenario getScenario() {
		return scenario;
	}

	/**
	 * @param scenario the scenario to set
	 */
	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}
	
	
		
	

}
