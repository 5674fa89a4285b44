/*
 * Holds three coverage figures, C1, MCC and MCDC, which are set only at construction and can only
 * be read afterwards.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.CoverageXMLEntity;

public class CoverageXMLEntityImpl implements CoverageXMLEntity {
	
	private int fC1Coverage;
	private int fMCCCoverage;
	private int fMCDCCoverage;
	
	/**
	 * Without arguments all three values are -1 rather than 0, so a missing value differs from a
	 * zero one.
	 */
	CoverageXMLEntityImpl() {
		fC1Coverage = -1;
		fMCCCoverage = -1;
		fMCDCCoverage = -1;
	}
	
	CoverageXMLEntityImpl(int c1, int mcc, int mcdc) {
		fC1Coverage = c1;
		fMCCCoverage = mcc;
		fMCDCCoverage = mcdc;
	}

	public int getC1Coverage() {
		return fC1Coverage;
	}

	public int getMCCCoverage() {
		return fMCCCoverage;
	}

	public int getMCDCCoverage() {
		return fMCDCCoverage;
	}

}
