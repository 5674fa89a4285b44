/*
 * Stores the outcome of a test object's latest run: completion, pass state, three separate check
 * results, test case counts and a set of coverage entries. setTestResult replaces all of these at
 * once and rebuilds the coverage entries from a Coverage value before merging, while the getters
 * only read the stored values.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.CoverageData;
import com.obbebex.tessy.model.persistence.api.ICoverageDataDAO;
import com.obbebex.tessy.model.persistence.api.ITestResultDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.eclipse.persistence.annotations.PrivateOwned;

@Entity
@Table(name = "TESTRESULT")
@SuppressWarnings("serial")
public class TestResultDAO implements Serializable, ITestResultDAO
{

    // -----------------------------------------------------------------------------------------------------------------

    @Id
    @Column(name = "TESTRESULT_ID")
    private long fTestResultId;

    @Column(name = "COMPLETE")
    private boolean fIsComplete;

    /**
     * Boolean rather than boolean, so the pass state and the three check results below may be
     * null, unlike fIsComplete.
     */
    @Column(name = "PASSED")
    private Boolean fPassed;

    @Column(name = "TESTDATA_RESULT")
    private Boolean fTestDataResult;

    @Column(name = "EVALMACRO_RESULT")
    private Boolean fEvalMacroResult;

    @Column(name = "CALLTRACE_RESULT")
    private Boolean fCallTraceResult;

    @Column(name = "TESTCASES_TOTAL")
    private int fTotalTestCases;

    @Column(name = "TESTCASES_PASSED")
    private int fPassedTestCases;

    @Column(name = "TESTCASES_FAILED")
    private int fFailedTestCases;

    @Column(name = "TESTCASES_NOTEXECUTED")
    private int fNotExecutedTestCases;

    /**
     * Loaded lazily and owned by this result; each entry points back through its testResult field,
     * and entries taken out of the set are deleted on merge because the relation is private-owned.
     */
    @OneToMany(mappedBy = "testResult", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @PrivateOwned
    private Set<CoverageDataDAO> fCoverageData;

    // -----------------------------------------------------------------------------------------------------------------

    TestResultDAO()
    {
        // default constructor just for jpa/eclipselink
    }

    TestResultDAO(long id)
    {
        // The id is given by the caller; the test object passes its own id.
        fTestResultId = id;
        // Starts empty so updateCoverage can clear and fill it without a null check.
        fCoverageData = new HashSet<>();
        PersistenceHelper.getInstance().persist(this);
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public boolean getComplete()
    {
        return fIsComplete;
    }

    @Override
    public Boolean getPassed()
    {
        return fPassed;
    }

    @Override
    public Boolean getCallTraceResult()
    {
        return fCallTraceResult;
    }

    @Override
    public Boolean getEvalMacroResult()
    {

        return fEvalMacroResult;

    }

    @Override
    public Boolean getTestDataResult()
    {
        return fTestDataResult;
    }

    @Override
    public Set<ICoverageDataDAO> getCoverageData()
    {

        // Returns a copy, so adding or removing entries on it does not change the stored coverage;
        // the first iteration loads the lazy set.
        Set<ICoverageDataDAO> result = new HashSet<>();

        for (CoverageDataDAO i : fCoverageData) {
            result.add(i);
        }

        return result;

    }

    @Override
    public int getTotalTestCases()
    {
        return fTotalTestCases;
    }

    @Override
    public int getPassedTestCases()
    {
        return fPassedTestCases;
    }

    @Override
    public int getFailedTestCases()
    {
        return fFailedTestCases;
    }

    @Override
    public int getNotExecutedTestCases()
    {
        return fNotExecutedTestCases;
    }

    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void setTestResult(boolean is_complete,
                       Boolean is_passed,
                       Boolean testdataResult,
                       Boolean calltraceResult,
                       Boolean evalmacroResult,
                       Coverage coverage,
                       int total_testcases,
                       int passed_testcases,
                       int failed_testcases,
                       int notexecuted_testcases)
    {
        fIsComplete = is_complete;
        fPassed = is_passed;
        fTestDataResult = testdataResult;
        fCallTraceResult = calltraceResult;
        fEvalMacroResult = evalmacroResult;
        // The counts are stored exactly as given, with no check against each other.
        fTotalTestCases = total_testcases;
        fPassedTestCases = passed_testcases;
        fFailedTestCases = failed_testcases;
        fNotExecutedTestCases = notexecuted_testcases;

        EntityManager manager = PersistenceManager.getInstance().getEntityManager();

        // The coverage rebuild and the merge both run while holding the shared entity manager's
        // lock.
        synchronized (manager) {
            updateCoverage(coverage);
            PersistenceHelper.getInstance().merge(this, true);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private void updateCoverage(Coverage coverage)
    {
        // Old entries are dropped first, so a null coverage leaves the result with no coverage
        // data.
        fCoverageData.clear();

        if (coverage != null) {
            for (CoverageData data : coverage.getCoverageData()) {
                // Entries without a result are skipped: a Coverage with three entries, one of them
                // lacking a result, yields two stored entries.
                if (data.hasResult()) {
                    addCoverage(data);
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private void addCoverage(CoverageData data)
    {
        // The new entry gets this result as its owner, matching the mappedBy side of
        // fCoverageData, and copies its type, result, enabled flag, minimum, total and reached
        // values from the CoverageData.
        CoverageDataDAO dao = new CoverageDataDAO(this,
                                                  data.getType(),
                                                  data.getResult(),
                                                  data.isEnabled(),
                                                  data.getMinimumCoverage(),
                                                  data.getTotal(),
                                                  data.getReached());

        fCoverageData.add(dao);
    }

    // -----------------------------------------------------------------------------------------------------------------

}
