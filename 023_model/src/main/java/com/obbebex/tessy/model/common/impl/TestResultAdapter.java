/*
 * Wraps a stored test result record (ITestResultDAO) as a TestResult: read calls pass straight
 * through to the record, and writes go through the package-private setters. The coverage view is
 * created on first request and cached in fCoverage. Each write to the record also drops that
 * cache, so the next getCoverage call rebuilds it from the updated data. The statistics view is
 * built once in the constructor over the same record. The ten-argument setTestResult first asks
 * isChanged to compare every flag, count and coverage entry with what is stored, writes only when
 * something differs, and returns whether it wrote.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.CoverageData;
import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.TestCaseStatistics;
import com.obbebex.tessy.model.common.api.TestResult;
import com.obbebex.tessy.model.persistence.api.ICoverageDataDAO;
import com.obbebex.tessy.model.persistence.api.ITestResultDAO;

import java.util.Set;

public class TestResultAdapter implements TestResult
{
    private final ITestResultDAO          fPersistence;
    private final TestCaseStatistics      fTestCaseStatistics;
    /**
     * Coverage view over fPersistence, built on demand; null means it was never built or a write
     * has discarded it.
     */
    private       CoverageAdapter         fCoverage; 

    TestResultAdapter( ITestResultDAO persistence )
    {
        fPersistence        = persistence;
        // Built once and never replaced; it wraps the same record as fPersistence.
        fTestCaseStatistics = new TestCaseStatisticsAdapter( persistence );
    }

	@Override
    public boolean isComplete() {
        return fPersistence.getComplete();
    }
    
    @Override
    public Boolean isPassed() {
		return fPersistence.getPassed();
	}

    @Override
    public Boolean getCallTraceResult() {
        return fPersistence.getCallTraceResult();
    }

    @Override
	public Coverage getCoverage() {
		// Created on first use and kept until a write resets fCoverage to null.
		if( fCoverage == null )
			fCoverage = new CoverageAdapter( fPersistence );
		return fCoverage;
	}

	@Override
	public Boolean getEvalMacroResult() {
		return fPersistence.getEvalMacroResult();
	}

	@Override
	public Boolean getTestDataResult() {
		return fPersistence.getTestDataResult();
	}

	@Override
    public TestCaseStatistics getTestCaseStatistics() {
        return fTestCaseStatistics;
    }
    
    void resetTestResult() {
        // Clears the record: it is marked incomplete, all verdicts and the coverage are null, and
        // all four test case counts are zero.
        fPersistence.setTestResult( false, null, null, null, null, null, 0, 0, 0, 0 );
        fCoverage = null;
    }
    
    /**
     * Copies every value of another result into the record without comparing first, so this
     * variant always writes.
     */
    void setTestResult( TestResult test_result ) {
    	TestCaseStatistics statistics = test_result.getTestCaseStatistics();
    	fPersistence.setTestResult( 
    			test_result.isComplete(), 
    			test_result.isPassed(),
    			test_result.getTestDataResult(),
    			test_result.getCallTraceResult(), 
    			test_result.getEvalMacroResult(),
    			test_result.getCoverage(), 
    			statistics.getTotal(), 
    			statistics.getPassed(),
    			statistics.getFailed(), 
    			statistics.getNotExecuted() );
    			// Drops the cached coverage so it is rebuilt from the newly stored data.
    			fCoverage = null;
    }
    
    /**
     * Writes only when isChanged finds a difference, and returns true exactly when the record was
     * written.
     */
    boolean setTestResult( boolean is_complete, 
    					   Boolean is_passed,
    					   Boolean testdata_result,
    					   Boolean calltrace_result,
    					   Boolean evalmacro_result,
    		               Coverage coverage, 
    		               int total_testcases, 
    		               int passed_testcases, 
    		               int failed_testcases, 
    		               int notexecuted_testcases ) {
        boolean changed = isChanged(
        		is_complete, 
        		is_passed,
        		testdata_result,
        		calltrace_result,
        		evalmacro_result,
        		coverage, 
        		total_testcases,
        		passed_testcases, 
        		failed_testcases, 
        		notexecuted_testcases );
        if( changed )
        {
            fPersistence.setTestResult( 
            		is_complete, 
            		is_passed,
            		testdata_result, 
            		calltrace_result, 
            		evalmacro_result,
            		coverage, 
            		total_testcases, 
            		passed_testcases, 
            		failed_testcases, 
            		notexecuted_testcases );
            fCoverage = null;
        }
        return changed;
    }
    
    /**
     * Returns at the first difference found, checking the scalar fields before the coverage set,
     * which needs a fetch of the stored coverage data.
     */
    private boolean isChanged( boolean is_complete, 
    						   Boolean is_passed, 
    						   Boolean testdata_result, 
    						   Boolean calltrace_result, 
    						   Boolean evalmacro_result,
    	                       Coverage coverage_report, 
    	                       int total_testcases, 
    	                       int passed_testcases, 
    	                       int failed_testcases, 
    	                       int notexecuted_testcases ) 
    {
        ITestResultDAO persistence = fPersistence;
        if( persistence.getComplete() != is_complete )
            return true;
        if( persistence.getPassed() != is_passed)
        	return true;
        if( persistence.getTestDataResult() != testdata_result)
            return true;
        if( persistence.getCallTraceResult() != calltrace_result)
            return true;
        if( persistence.getEvalMacroResult() != evalmacro_result)
            return true;
        if( persistence.getTotalTestCases() != total_testcases )
            return true;
        if( persistence.getPassedTestCases() != passed_testcases )
            return true;
        if( persistence.getFailedTestCases() != failed_testcases )
            return true;
        if( persistence.getNotExecutedTestCases() != notexecuted_testcases )
            return true;
        
        Set<ICoverageDataDAO> coverage_data = persistence.getCoverageData();
        // without new coverage, a change exists only if coverage data is still stored
        if( coverage_report == null )
            return !coverage_data.isEmpty();
        // Only types with a result are stored, so a type with a result in the report but not
        // stored is a change as well.
        if( coverage_report.getCoverageData( false, false ).size() != coverage_data.size() )
            return true;
        // The sizes match, so each stored entry is looked up by its type in the report and its
        // five values are compared; for example, a stored reached count of 8 against a report
        // value of 9 returns true.
        for( ICoverageDataDAO dao : coverage_data)
        {
            CoverageType type       = dao.getType();
            CoverageData cov_data   = coverage_report.getCoverageData( type );
            if( dao.isEnabled() != cov_data.isEnabled() )
                return true;
            if( dao.getResult() != cov_data.getResult() )
                return true;
            if( dao.getMinimumCoverage() != cov_data.getMinimumCoverage() )
                return true;
            if( dao.getTotal() != cov_data.getTotal() )
                return true;
            if( dao.getReached() != cov_data.getReached() )
                return true;
        }
        // Every field and every stored coverage entry matched, so the caller skips the write.
        return false;
    }

}
