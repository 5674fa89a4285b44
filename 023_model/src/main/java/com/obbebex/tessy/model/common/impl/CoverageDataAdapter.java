/*
 * Holds the counters for one coverage type (items reached out of a total) together with an enabled
 * flag, a pass result and a minimum percentage, and turns them into a percentage, a pass or fail
 * verdict and text. Every write clamps the counters so that 0 <= reached <= total holds, and keeps
 * the minimum within 0 to 100. The stored result changes only through setResult or
 * calculateResult, so calculateResult must run after the data and the minimum are set.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.tessy.model.common.api.CoverageData;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.persistence.api.ICoverageDataDAO;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CoverageDataAdapter implements CoverageData {

	private final CoverageType				type;
	
	/**
	 * Stored verdict. It is true after reset and changes only through setResult or
	 * calculateResult.
	 */
	private boolean						result;
	private boolean						enabled;
	private long							total;
	private long							reached;
	/**
	 * Required percentage, from 0 to 100. The value 100 means no lowered minimum.
	 */
	private int							minimumCoverage;
	
	
	CoverageDataAdapter(CoverageType type) {
		this.type = type;
		reset();
	}
	
	CoverageDataAdapter(ICoverageDataDAO persistence) {
		// Starts from the reset defaults, then applies the stored values through the setters so
		// that they are clamped as well.
		this(persistence.getType());
		setResult(persistence.getResult());
		setEnabled(persistence.isEnabled());
		setData(persistence.getTotal(), persistence.getReached());
		setMinimumCoverage(persistence.getMinimumCoverage());
	}
	
	
	@Override
	public CoverageType getType() {
		return type;
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		this.enabled = isEnabled;
	}

	@Override
	public boolean hasData() {
		if (total > 0) {
			return true;
		}
		return false;
	}

	@Override
	public void setData(long total, long reached) {
		// Clamps both values. For example, setData(10, 15) stores 10 of 10, and setData(-3, 2)
		// stores 0 of 0.
		if (total < 0) {
			total = 0;
		}
		if (reached < 0) {
			reached = 0;
		} else if (reached > total) {
			reached = total;
		}
		
		this.total = total;
		this.reached = reached;
	}
	
	@Override
	public void addData(long total, long reached) {
		// Accumulates one more chunk. Chunks without a positive total are dropped, and reached is
		// clamped per chunk; for example, adding (4, 6) to 7 of 10 gives 11 of 14.
		if (total <= 0) {
			return;
		}
		if (reached < 0) {
			reached = 0;
		} else if (reached > total) {
			reached = total;
		}
		
		this.total += total;
		this.reached += reached;
	}

	@Override
	public void reset() {
		this.result = true;
		this.enabled = true;
		this.total = 0;
		this.reached = 0;
		this.minimumCoverage = 100;
	}
	
	@Override
	public boolean hasResult() {
		// A result counts only when the data is enabled and holds at least one item.
		if (isEnabled() && hasData()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean getResult() {
		return result;
	}
	
	@Override
	public void setResult(boolean result) {
		this.result = result;
	}
	
	@Override
	public void calculateResult() {
		// With no data, coverage counts as 100, so the result passes. For example, 3 of 4 gives
		// 75.0, which fails a minimum of 80.
		this.result = (getReachedCoverage() >= minimumCoverage);
	}

	@Override
	public long getTotal() {
		return total;
	}

	@Override
	public long getReached() {
		return reached;
	}
	
	@Override
	public long getUnreached() {
		return total - reached;
	}
	
	@Override
	public boolean hasMinimumCoverage() {
		// True only when a minimum below 100 is set.
		if (minimumCoverage < 100) {
			return true;
		}
		return false;
	}
	
	@Override
	public int getMinimumCoverage() {
		return minimumCoverage;
	}
	
	@Override
	public void setMinimumCoverage(int coverage) {
		if (coverage < 0) {
			coverage = 0;
		} else if (coverage > 100) {
			coverage = 100;
		}
		this.minimumCoverage = coverage;
	}
	
	@Override
	public double getReachedCoverage() {
		// An empty total counts as full coverage instead of dividing by zero.
		if (total == 0) {
			return 100.0;
		}
		
		return 100.0 * reached / total;
	}
	
	@Override
	public String getReachedCoverage(int precision, boolean appendPercentSign) {
		// Formats with US symbols so that the separator is a dot, and truncates to precision
		// fraction digits. For example, 2 of 3 with precision 2 gives "66.66", or "66.66 %" with
		// the sign.
		DecimalFormat format = new DecimalFormat();
		format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
		format.setMaximumFractionDigits(precision);
		format.setRoundingMode(RoundingMode.DOWN);	// rounding down low coverage values such as 91,995 to 91,99
		String number = format.format(getReachedCoverage());

		if (appendPercentSign) {
			number +=" %";
		}
		return number;
	}
	
	@Override
	public CoverageData clone() {
		try {
			// Object.clone copies every field. All of them are primitives or an enum constant, so
			// the copy shares no mutable state.
			return (CoverageData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.getMessage());
		}
	}
	
	@Override
	public String toString() {
		// For example, enabled data with 3 of 4 reached, result false and minimum 80 gives the
		// short name followed by ": failed (3 of 4 reached, coverage: 75 %, minimum coverage:
		// 80%)".
		StringBuilder builder = new StringBuilder();
		builder.append(type.getShortName());
		builder.append(": ");
		if (!isEnabled()) {
			builder.append("disabled");
		} else if (!hasData()) {
			builder.append("no data");
		} else {
			if (getResult()) {
				builder.append("passed");
			} else {
				builder.append("failed");
			}
			
			builder.append(" (");
			builder.append(getReached());
			builder.append(" of ");
			builder.append(getTotal());
			builder.append(" reached, coverage: ");
			builder.append(getReachedCoverage(2, true));
			
			int coverage = getMinimumCoverage();
			if (coverage != 100) {
				builder.append(", minimum coverage: ");
				builder.append(coverage);
				builder.append('%');
			}
			builder.append(')');
		}
		return builder.toString();
	}
	
}
