/*
 * Unnamed, parentless top node of the tree that keeps three flags given at construction and
 * answers the matching TreeObject queries with them.
 */
package com.obbebex.tessy.tie.view.model;

public class TreeRoot extends TreeParent {
	private boolean functionIF;
	private boolean componentTest;
	private boolean cppTest;

	public TreeRoot(final boolean functionIF, final boolean componentTest, final boolean cppTest) {
		super(null, "");
		this.functionIF = functionIF;
		this.componentTest = componentTest;
		this.cppTest = cppTest;
	}

	@Override
	public boolean isFunctionIF() {
		return functionIF;
	}

	@Override
	public boolean isComponentTest() {
		return componentTest;
	}

	@Override
	public boolean isCPPTest() {
		return cppTest;
	}
}
