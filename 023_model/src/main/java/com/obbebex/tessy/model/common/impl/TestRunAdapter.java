/*
 * Adapts an execution-side test run to the test-tree model and pairs it with a stored record that
 * is found or created under the parent test object. setExecutionState is the main path. It stores
 * the given result and replaces the run's evaluation with a fresh one. It copies the test object's
 * evaluation result file into the database folder as testresult_<id>.xml. It then derives a
 * passed, failed or no-result state for each requirement evaluation from the module's result, the
 * given test result or a test item's data state, stamps the end date and commits. commit always
 * commits the parent test object first and then the run's own pending changes. Copy, move and
 * child removal throw, and the run reports itself as a leaf with no children.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.execution.api.EvaluationResult;
import com.obbebex.ite.execution.api.ExecutionResult;
import com.obbebex.ite.execution.api.RequirementEvaluation;
import com.obbebex.ite.execution.api.RequirementEvaluationState;
import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.model.common.api.exception.IteException;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.ite.rig.api.RigExecutionHandler;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestResult;
import com.obbebex.tessy.model.persistence.api.ITestObjectDAO;
import com.obbebex.tessy.model.persistence.api.ITestRunDAO;
import com.obbebex.tessy.model.proxy.api.TestRunProxy;
import com.obbebex.tessy.model.proxy.impl.ITETestRunProxy;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class TestRunAdapter extends AbstractTessyObject<ITETestRunProxy, ITestRunDAO,TestRun> implements com.obbebex.tessy.model.common.api.TestRun, TestRunProxy
{
	/**
	 * Read once when the class loads; it is false unless the system property is set to true.
	 */
	private static boolean ALLOW_FINISH_NOT_DONE;
	static {
		// when set, a run without requirement evaluations is committed without evaluating
		ALLOW_FINISH_NOT_DONE = Boolean.parseBoolean(System.getProperty("com.obbebex.ite.evaluation.finish_not_done", "false"));
	}

	/**
	 * Reuses the record already stored under the parent for this delegate's element id, and
	 * otherwise creates one with the delegate's comment. It throws if the delegate has no id or if
	 * neither the lookup nor the creation yields a record.
	 */
	TestRunAdapter(final TestObjectAdapter parent, final TestRun delegate, final EventService eventService)
	{
		super(parent, new ITETestRunProxy( delegate ), eventService );
		Long id = delegate.getElementId();
		if( id == null )
			throw new RuntimeException("can't find id for delegate object");
		ITestRunDAO persistence = null;
		ITestObjectDAO testobject = parent.getPersistanceObject();
		// The parent test object's record finds its children by the delegate's element id, used
		// here as the foreign id.
		if( ( persistence = (ITestRunDAO)testobject.getChildByForeignId(id)) == null ) {
			persistence = testobject.createTestRun(id, delegate.getComment());
        }
		if( persistence == null )
			throw new RuntimeException( "failed to create or lookup persistance object");
		setPersistenceObject( persistence, null );
	}

	@Override
    public Module     getModule()      { return getTestObject().getModule(); }
	@Override 
	public TestObject getTestObject()  { return (TestObject)getParent();  }

	@Override
	public File       getDatabaseFolder(){ return getParent().getDatabaseFolder(); }


    @Override 
    public long getITEId() { if( fProxy == null ) return 0; // return zero for not available items (like temporaray new items)
                             return super.getITEId(); }
    
    /**
     * The given result is stored first, and only then does the closed check stop the evaluation
     * with an exception.
     */
    @Override
    public void setExecutionState(TestResult test_result) {
    	fTestResult.setTestResult( test_result );
        if( isClosed() )
            throw new RuntimeException( "evalutaion result is closed");
        // Obtains a fresh evaluation: an existing one is deleted and recreated from its execution
        // result.
        EvaluationResult ev_result = getEvaluationResult();
        // Any failure while copying the result file is rethrown unchecked, before any requirement
        // state is set.
        try { attachResultFile( ev_result ); } catch( Throwable t ) { throw new RuntimeException( t );}
        List<? extends RequirementEvaluation> evaluations = ev_result.getRequirementEvaluations();
        // With the property set and no requirement evaluations, only the commit runs, and the end
        // date is left unset.
        if (ALLOW_FINISH_NOT_DONE && evaluations.isEmpty())
        {
    		commit();
    		return;
        }
        ModuleAdapter     module = (ModuleAdapter)getModule();
        TestObjectAdapter testobject = (TestObjectAdapter)getTestObject();
        // Each evaluation starts as NO_RESULT. Its state is set only if its source matches this
        // run's module, this test object or one of its test items. Mismatched sources are traced
        // and skipped, and unknown source types are skipped silently.
        for( RequirementEvaluation i : evaluations )
        {
            Object                      source = i.getRequirementSource();
            RequirementEvaluationState rev_state = RequirementEvaluationState.NO_RESULT;
            // A test definition maps to the module, so its verdict comes from the module's stored
            // test result, not from the one passed in.
            if( source instanceof TestDefinition )
            {
                long id = ((TestDefinition)source).getElementId();
                if( id != module.getForeignId() )
                {
                	FileUtilities.trace( "Requirement evaluation object (TestDefinition) id=%d does not match Module id=%d\n", id, module.getForeignId() );
                    continue;
                }
                
                // A null result or a null passed flag leaves the state at NO_RESULT.
                TestResult result = module.getTestResult();
                if( result != null && result.isPassed() != null )
                	rev_state = module.getTestResult().isPassed() ? 
                    		RequirementEvaluationState.PASSED : 
                    		RequirementEvaluationState.FAILED;
            }
            else if( source instanceof Procedure )
            {
            	// A procedure maps to this test object, whose verdict is taken from the given
            	// test_result.
            	long id = ((Procedure)source).getElementId();
            	if( id != testobject.getForeignId() )
            	{
                    FileUtilities.trace( "Requirement evaluation object (Procedure) id=%d does not match Test Object id=%d\n", id, testobject.getForeignId() );
                    continue;
            	}
            	if( test_result.isPassed() != null )
               	rev_state = test_result.isPassed() ? 
               			RequirementEvaluationState.PASSED : 
               			RequirementEvaluationState.FAILED;
            }
            else if( source instanceof ReferenceItem )
            {
            	// A reference item is resolved by its external id to one of this test object's
            	// test items.
            	ReferenceItem item = (ReferenceItem)source;
                long          id   = item.getExternalId();
                TestItem<?> titem  = testobject.getTestItem( id );
                if( titem == null )
                {
                	FileUtilities.trace( "Requirement evaluation object (ReferenceItem) id=%d not found in test items of TestObject id=%d\n", id, testobject.getForeignId() );
                	continue;
                }
               	Set<TestDataState> state = titem.getTestDataState();
               	// Only executed items get a verdict: FAILED if the state set also holds FAILED,
               	// otherwise PASSED. For example, {EXECUTED} gives PASSED, while {FAILED} without
               	// EXECUTED stays NO_RESULT.
               	if( state.contains( TestDataState.EXECUTED ))
               		rev_state = state.contains( TestDataState.FAILED ) ? 
               				RequirementEvaluationState.FAILED : 
               				RequirementEvaluationState.PASSED;
            }
            else 
            	continue;
            
            i.setEvaluationState( rev_state );
        }
        // Stamped only after all evaluations are processed, just before the commit.
        ev_result.setEndDate( new Date() );
        commit();
    }
    
    private RigExecutionHandler getExecutionHandler() { return (RigExecutionHandler)getDelegate().getExecutionHandler(); }
    
    /**
     * An existing evaluation is deleted and a new one is created from the same execution result.
     * Without one, a rig execution is created, and it must leave an evaluation on the delegate or
     * the call throws.
     */
    private EvaluationResult getEvaluationResult() {
        TestRun          delegate = getDelegate();
        EvaluationResult ev_result = delegate.getEvaluationResult();
        if( ev_result != null ) {
            ExecutionResult e_result = ev_result.getExecutionResult();
            try {
                ev_result.delete();
                ev_result = getExecutionHandler().createEvaluation( e_result );
            } catch( MissingRightException e ) {
                throw new RuntimeException( e );
            } 
        } else {
            getExecutionHandler().createRigExecution(true);
            if( ( ev_result = delegate.getEvaluationResult() ) == null )
                throw new RuntimeException( "failed to get evaluation result");
        }
        return ev_result;
    }
    /**
     * The file name uses this run's id, e.g. folder /db and id 7 give /db/testresult_7.xml.
     */
    private File getFile() { return new File( String.format("%s/testresult_%d.xml", getDatabaseFolder(), getId() ) ); }
    /**
     * Copies the test object's current evaluation result file to this run's own file, so each run
     * keeps a separate copy under its id.
     */
    private void attachResultFile( EvaluationResult evaluation_result ) { 
        File from = getTestObject().getEvaluationResultFile();
        File to   = getFile();
        try {
            FileUtilities.copyFile( from, to );
        } catch( IOException e ) {
            throw new RuntimeException( e );
        }
    }
    
    /**
     * True once attachResultFile has written the file; getResults returns the path even when the
     * file does not exist.
     */
    @Override public boolean hasResults() { return getFile().exists(); }
    @Override public File    getResults() { return getFile(); }
    
	/**
	 * No directories are removed, and the result file in the database folder is left in place.
	 */
	@Override protected void removeDirectories()     { }
	@Override public List<TessyTreeItem> getChilds() { return null; }
	@Override public boolean hasChilds()             { return false; }
	@Override public boolean isLeaf()                { return true; }
	@Override protected List<TessyObject<?>> doGetChildren()                            { return null; }
	@Override protected boolean doHasChildren()                                         { return false; }
	@Override protected void doRemoveAllChildren()                                      { throw new UnsupportedOperationException( "operation not supported" ); }
	@Override protected boolean doRemoveChild(final AbstractTessyObject<?, ?, ?> child) { throw new UnsupportedOperationException( "operation not supported" ); }

	/**
	 * Commits the parent test object first, then the delegate only when it has pending changes;
	 * ITE failures are rethrown unchecked.
	 */
	@Override
	public void commit() {
        TestRun delegate = getDelegate();
        try {
            ((TestObject)getParent()).commit();
            if( delegate.hasUncommitedChanges() )
                delegate.commitChanges( "Autocommit by TESSY" );
        } catch( IteException e ) {
            throw new RuntimeException( e );
        }
	}
	/**
	 * Passed on to the test object together with this run.
	 */
	@Override public void setInvalid(final boolean value) throws MissingRightException {
		((TestObjectAdapter)getTestObject()).setTestRunInvalid( this, value );
	}

	/**
	 * Only an open run that is its test object's active run is asked for the delegate's
	 * outdated-or-suspicious flag; every other run reports false.
	 */
	@Override public boolean isSuspicious() {
		return (!isClosed() && isActive())? getDelegate().isOutdatedOrSuspicious() : false;
	}
	
	@Override public boolean isInvalid()  {
		return getDelegate().isInvalid();
	}

	@Override public boolean isClosed()   { return getDelegate().isEvaluationClosed(); }

	/**
	 * Does nothing when there is no evaluation or when it is already open.
	 */
	@Override public void reOpen() {
        TestRun          delegate  = getDelegate();
        EvaluationResult ev_result = delegate.getEvaluationResult();
        if( ev_result == null || !delegate.isEvaluationClosed() )
            return;
		try {
			getExecutionHandler().reopenEvaluation( ev_result );
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Finishes the evaluation only when it has no uncommitted changes, and otherwise returns
	 * without closing, so a commit is needed before this call closes the evaluation.
	 */
	@Override public void setClosed() throws IteException {
		RigExecutionHandler handler = getExecutionHandler();
		EvaluationResult    result  = getDelegate().getEvaluationResult();
		if( !result.hasUncommitedChanges() )
	        handler.finishEvaluation( result );
	}
	
	@Override public Object           copy(final TessyTreeItem parent, final IServletProgress progress)     { throw new UnsupportedOperationException(); }
	@Override public void             move(final TessyTreeItem parent, final IServletProgress progress)     { throw new UnsupportedOperationException(); }
	/**
	 * Documents and folders dropped on a run go to its parent, and everything else is refused.
	 */
	@Override public DropType         accept(final TessyTreeItem drag) { 
		return (drag instanceof Document || drag instanceof Folder )? DropType.DROP_IN_PARENT : DropType.NO_DROP;
	}
	@Override public AttributedObject copyObject(final AttributedObject parent) { throw new UnsupportedOperationException(); }
	@Override public void             moveObject(final AttributedObject parent)   { throw new UnsupportedOperationException(); }
	@Override protected void          removeObject() {}
	@Override public boolean          isReadOnly()   { return getTestObject().isReadOnly(); }
	/**
	 * Compared by identity, so only this adapter instance counts as active.
	 */
	@Override public boolean isActive()              { 
           if( getTestObject().getActiveTestRun() == this )
           return true;
        return false; 
    }
}
