package com.obbebex.tessy.services.common;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Eclipse job rule for work on the open project as a whole (module analysis, import, export, test
 * execution): every job gets a rule of its own, and jobs holding such rules run one after another.
 * Rules of other types never conflict with it.
 */
public class ProjectSchedulingRule implements ISchedulingRule {

	@Override
	public boolean contains(ISchedulingRule rule) {
		// Contains only itself, so a job cannot nest the rule of another project job inside its
		// own.
		return rule == this;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		// Any two instances conflict, even distinct ones, which runs these jobs one at a time.
		return rule instanceof ProjectSchedulingRule;
	}
}
