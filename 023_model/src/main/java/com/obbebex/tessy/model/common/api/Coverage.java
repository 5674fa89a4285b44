/*
 * Aggregates coverage measurements per CoverageType with an overall pass or fail result. Data can
 * be merged from another Coverage or added as total and reached counts for one type, and each
 * type's data can be discarded again.
 */
package com.obbebex.tessy.model.common.api;

import java.util.Collection;
import java.util.List;

public interface Coverage
{

    public boolean hasResult();

    public boolean getResult();

    public List<CoverageData> getCoverageData();

    public List<CoverageData> getCoverageData(boolean includeDisabled, boolean includeWithoutData);

    public CoverageData getCoverageData(CoverageType type);

    public List<CoverageData> getCoverageData(Collection<CoverageType> types);

    public void addData(Coverage coverage, boolean calculateResult);

    public void addData(CoverageType type, long total, long reached);

    public void discardData(CoverageType type);

    public Coverage clone();

}
