/*
 * Holds a test case's number, coverage and teststep ID, and tracks whether its children changed
 * since coverage was last set.
 */
package com.obbebex.tessy.coverageviewer.tree;

public class TestcaseTreeNode extends CVTreeNode {

	private String number;
	private float fCoverage;
	private String id;
	
	private int lastcoverageHash = 0;
	
	public TestcaseTreeNode(CVTreeNode parent, String number, float fCoverage) {
		
		super(parent);
		
		this.number = number;
		this.fCoverage = fCoverage;
	
	}
	
	public TestcaseTreeNode(CVTreeNode parent, String number) {
	
		this(parent,number,-1f);
	}
	
	public String getTeststepId() {
		
		return id;
	}
	
	public void setTeststepId(String id) {
		
		this.id = id;
	}
	
	public TestcaseTreeNode() {
		
		this(null,null,-1);
		
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public float getCoverage() {
		return fCoverage;
	}
	
	public void setCoverage(float fCoverage) {
	
		this.fCoverage = fCoverage;
		
		// Records the children's hash for childrenChanged() to compare against.
		this.lastcoverageHash = children.hashCode();
	}

	@Override
	public void addChild(CVTreeNode node) {
		
		super.addChild(node);
	}

	public boolean childrenChanged() {
		// An empty list hashes to 1, not the initial 0, so a node reports a change until
		// setCoverage is first called.
		if (children.hashCode() != lastcoverageHash) {
			return true;
		}
		return false;
		
	}

	
	
	
	
	
	
}
