/*
 * Base for TDB node visitors that keeps the test step given at construction for subclasses to use
 * while visiting.
 */
package com.obbebex.tessy.tde.commands;

import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBTestStep;

public abstract class AbstractVisitor
				implements
				TDBNodeVisitor {
	protected final TDBTestStep	fTestStep;

	public AbstractVisitor(
								final TDBTestStep testStep) {
		fTestStep = testStep;
	}
}
