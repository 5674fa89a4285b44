/*
 * Persists one test run as a JPA entity in table TESTRUN. Each run holds the owning test object's
 * id, a creation date and two privately owned one-to-one children: a BaseDAO for common item data
 * and a TestResultDAO for the outcome. The constructor builds both children, takes the run id from
 * the BaseDAO and persists the whole graph. Cascade ALL carries the children along, so they are
 * saved, merged and deleted together with the run.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.ICoverageDataDAO;
import com.obbebex.tessy.model.persistence.api.ITestRunDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;
import java.sql.Date;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.eclipse.persistence.annotations.PrivateOwned;

/**
 * A test run entity whose name, ids, state and persistence calls (remove apart) are delegated to
 * its own BaseDAO and whose outcome is delegated to its own TestResultDAO.
 */
@Entity
@Table(name = "TESTRUN")
public class TestRunDAO implements Serializable, ITestRunDAO {
	
	/**
	 * Primary key; the constructor assigns it from the new BaseDAO's id before the entity is
	 * persisted.
	 */
	@Id @GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="TESTRUN_ID")
	private long				fTestRunId;
	
	/**
	 * Id of the owning test object, kept as a plain column rather than a relation; remove uses it
	 * to look the parent up again.
	 */
	@Column(name="TESTOBJECT_ID")
	private long				fTestObjectId;

	/**
	 * Cascade ALL with PrivateOwned ties the result's lifetime to this run: it is written with the
	 * run and deleted when the run is deleted or the reference is replaced.
	 */
	@OneToOne(cascade={CascadeType.ALL})
	@JoinColumn(name="TESTRESULT_ID")
	@PrivateOwned
	private TestResultDAO fTestResult;

	@Column(name="CREATED")
	private Date		fDate;
	
	/**
	 * Most accessors below call straight into this object, so a run without a BaseDAO would throw
	 * on nearly every call.
	 */
	@OneToOne(cascade={CascadeType.ALL})
	@JoinColumn(name="BASE_ID")
	@PrivateOwned
	private BaseDAO fBaseDAO;
	
	/**
	 * Leaves every field unset; the persistence provider fills them when it loads a row.
	 */
	TestRunDAO () {
	}

	TestRunDAO (final TestObjectDAO parent, final long foreign_id, final String	name) {
		// Created first because its id becomes both the run id and the result's key.
		fBaseDAO = new BaseDAO(foreign_id, name);
		fTestRunId = fBaseDAO.getId();
		// Current time in milliseconds, wrapped as java.sql.Date for the CREATED column.
		fDate = new Date(System.currentTimeMillis());
		fTestObjectId = parent.getId();
		// The result is keyed by the run id read two lines above, so this order must stay.
		fTestResult = new TestResultDAO(fTestRunId);
		// Persisting from the constructor registers each new run as soon as it exists; the
		// cascades carry the BaseDAO and result along.
		PersistenceHelper.getInstance().persist(this);
	}
	
	@Override
	public Date getDate() {
		return fDate;
	}

	@Override
	public String getComment() {
		return fBaseDAO.getComment();
	}

	@Override
	public String getDescription() {
		return fBaseDAO.getDescription();
	}

	@Override
	public long getForeignId() {
		return fBaseDAO.getForeignId();
	}

	@Override
	public long getId() {
		return fBaseDAO.getId();
	}

	@Override
	public String getName() {
		return fBaseDAO.getName();
	}

	@Override
	public String getSpecification() {
		return fBaseDAO.getSpecification();
	}

	@Override
	public long getTessyState() {
		return fBaseDAO.getTessyState();
	}

	/**
	 * Persistence calls act on the BaseDAO only and rely on the cascade to reach the rest, except
	 * remove, which goes through the owning test object so that the run leaves its runs and the
	 * cascade from the run reaches its BaseDAO and result.
	 */
	@Override
	public void persist() {
		fBaseDAO.persist();
	}

	@Override
	public void remove() {
		// A fresh query service is created on each call, and the lookup relies on the
		// fTestObjectId set at construction.
		new PersistenceQueryService().getTestObjectById(fTestObjectId).removeTestRun(this);
	}

	@Override
	public void merge() {
		fBaseDAO.merge();
	}

	@Override
	public Object getLockObject() {
		return fBaseDAO.getLockObject();
	}

	@Override
	public void setComment(String comment) {
		fBaseDAO.setComment(comment);
	}

	@Override
	public void setDescription(String description) {
		fBaseDAO.setDescription(description);
	}

	@Override
	public void setForeignId(long id) {
		fBaseDAO.setForeignId(id);
	}

	@Override
	public void setName(String name) {
		fBaseDAO.setName(name);
	}

	@Override
	public void setSpecification(String specification) {
		fBaseDAO.setSpecification(specification);
	}

	@Override
	public String getCustomData() {
		return fBaseDAO.getCustomData();
	}

	@Override
	public void setCustomData(String data) {
		fBaseDAO.setCustomData(data);
	}

	@Override
	public void setTessyState(long state) {
		fBaseDAO.setTessyState(state);
	}

	@Override
	public int getIndex() {
		return fBaseDAO.getIndex();
	}

	@Override
	public void setIndex(int index) {
		fBaseDAO.setIndex(index);
	}
	

	/**
	 * Outcome getters read from the result built in the constructor; before setTestResult is
	 * called they return whatever a new TestResultDAO holds.
	 */
	@Override
	public boolean getComplete() {
		return fTestResult.getComplete();
	}

	@Override
	public Boolean getPassed() {
		return fTestResult.getPassed();
	}

	@Override
	public Boolean getCallTraceResult() {
		return fTestResult.getCallTraceResult();
	}

	

	@Override
	public Boolean getEvalMacroResult() {
		return fTestResult.getEvalMacroResult();
	}

	@Override
	public Boolean getTestDataResult() {
		return fTestResult.getTestDataResult();
	}

	@Override
	public int getTotalTestCases() {
		return fTestResult.getTotalTestCases();
	}

	@Override
	public int getPassedTestCases() {
		return fTestResult.getPassedTestCases();
	}

	@Override
	public int getFailedTestCases() {
		return fTestResult.getFailedTestCases();
	}

	

	@Override
	public int getNotExecutedTestCases() {
		return fTestResult.getNotExecutedTestCases();
	}


	@Override
	public Set<ICoverageDataDAO> getCoverageData() {
		return fTestResult.getCoverageData();
	}

	@Override
	public void setTestResult(boolean is_complete, Boolean is_passed,
			Boolean testdataResult, Boolean calltraceResult,
			Boolean evalmacroResult, Coverage coverage, int total_testcases,
			int passed_testcases, int failed_testcases, int notexecuted_testcases) {		
		// All ten arguments are forwarded unchanged and in the same order.
		fTestResult.setTestResult(is_complete, is_passed, testdataResult, calltraceResult, evalmacroResult, coverage, total_testcases, passed_testcases, failed_testcases, notexecuted_testcases);
	}

	@Override
	public IBaseDAO getParentDAO() {
		// Returns null; the owning test object is reachable only through fTestObjectId, as remove
		// does.
		return null;
	}
	

}
