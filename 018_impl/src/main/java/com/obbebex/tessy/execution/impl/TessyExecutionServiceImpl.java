/*
 * Receives state telegrams from running test drivers over a loopback UDP socket, applies them to
 * the test objects, cases and steps being executed, and hands executed items to a background
 * evaluator that builds XML test reports. activate must run first: it starts one thread that
 * receives datagrams and queues their text, and a second thread that parses and dispatches them by
 * protocol number. Both threads and the public methods share executingTestObjects, which maps a
 * test object id to its executing entry and is handed to every TestExecutionJob. The evaluator has
 * its own thread and queue and caches one report per test object until that object is processed,
 * then calls setEvaluated. executeTest loads settings from a file and runs the execution job and
 * then each report job, one after another.
 */
package com.obbebex.tessy.execution.impl;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.TessyExecutionService;
import com.obbebex.tessy.execution.api.TestReportFile;
import com.obbebex.tessy.execution.api.report.TessyReportService;
import com.obbebex.tessy.execution.impl.xml.BatchReportXMLWriter;
import com.obbebex.tessy.execution.impl.xml.TestReport;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.common.ProgressAdapter;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBTestobject;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.jobs.Job;

public class TessyExecutionServiceImpl implements TessyExecutionService {
	
	/**
	 * Read once when the class loads; when true, every telegram taken from the work queue is
	 * written to the trace.
	 */
	private static final boolean TRACE = Boolean.parseBoolean(
			System.getProperty("com.obbebex.tessy.trace_execution_service", "false"));
		
	/**
	 * Protocol numbers are the first token of a telegram and decide both which fields follow and
	 * which handler runs; TESTOBJECT_END uses the same field layout as TESTOBJECT_STATE.
	 */
	private static final int PROTOCOL_PROJECT_STATE 		= 1;
	private static final int PROTOCOL_MODULE_STATE 			= 2;
	private static final int PROTOCOL_TESTOBJECT_STATE 		= 3;
	private static final int PROTOCOL_TESTCASE_STATE 		= 4;
	private static final int PROTOCOL_TESTSTEP_STATE 		= 5;
	private static final int PROTOCOL_TESTOBJECT_END 		= 6;
	
	/**
	 * Each executor has a single thread, so telegrams are received, and then applied, in the order
	 * they arrive.
	 */
	private ExecutorService serverExecutor;
	private ExecutorService updaterExecutor;
	
	private TestEvaluator evaluator;
	/**
	 * Keyed by test object id; setEvaluated and progress lock this map, and its monitor is also
	 * the one notified when an object has been evaluated.
	 */
	private Map<Long, TestExecutionJob.ExecutingTestObject> executingTestObjects;
	
	@SuppressWarnings("unused")
	protected void activate() throws Exception {
		
		// This queue is the only link between the receiving thread and the updating thread.
		WorkQueue workQueue = new WorkQueue();
		
		executingTestObjects = new HashMap<Long, TestExecutionJob.ExecutingTestObject>();
		
		serverExecutor = 
				Executors.newSingleThreadExecutor();
		
		updaterExecutor = 
				Executors.newSingleThreadExecutor();
	
		serverExecutor.execute(
				new ServerRunnable(workQueue));
		
		updaterExecutor.execute(
				new UpdaterRunnable(workQueue));
		
		// Constructing the evaluator starts its worker thread at once.
		this.evaluator = 
				new TestEvaluator();
	}
	
	protected void deactivate() throws Exception {
		
		// shutdownNow interrupts the receiver and updater threads; the fields are then cleared, so
		// the service must be activated again before use.
		serverExecutor.shutdownNow();
		updaterExecutor.shutdownNow();
		
		executingTestObjects = null;
		
		serverExecutor = 
				null;
		
		updaterExecutor = 
				null;
		
		this.evaluator = 
				null;
	}
	
	/**
	 * Returns without doing anything when the file is null or no settings can be loaded from it.
	 * Progress is 100 units: with a report service, its jobs get a 50-unit child and execution
	 * gets 50 when jobs were created, or 100 when the list is empty; without one, execution gets
	 * all 100.
	 */
	public void executeTest(File tbsFile, IServletProgress progress) {
		
		if(tbsFile == null)
			return;
		
		ExecutionSettings settings = 
				this.loadExecutionSettings(tbsFile);
		
		if(settings == null)
			return;
		
		ProgressAdapter adapter = 
				ProgressAdapter.newInstance();
		
		adapter.adapt(
				progress);
		
		adapter.beginTask("Execute Test",
				100);
		
		try {
			
			// The empty default makes the report loop below run zero times when no report service
			// is registered.
			List<Job> reportJobs = Collections.emptyList();
			
			TessyReportService reportService = 
					Services.get(
							TessyReportService.class);
				
			if(reportService != null) {
				reportJobs = 
						reportService.createReportJobs(
								settings, 
								adapter.newChild(50));
			}

			// The execution job is joined before any report job is scheduled, so reports run only
			// after execution has finished.
			Job executionJob = new TestExecutionJob(settings, 
					adapter.newChild(reportJobs.isEmpty() ? 100 : 50),
					executingTestObjects);
			
			executionJob.schedule();
			executionJob.join();
			
			for(Job reportJob : reportJobs) {
				reportJob.schedule();
				reportJob.join();
			}
		} 
		catch (InterruptedException e) {
		}
		finally {
			
			// Reached on normal return and on interruption alike, so the progress task is always
			// closed.
			adapter.done();
		}
	}
	
	
	/**
	 * Returns null when settings are null or test execution is switched off, so callers must check
	 * for null and schedule the job themselves.
	 */
	public Job createTestExecutionJob(ExecutionSettings settings, IServletProgress progress) {
		
		if(settings != null && settings.getExecuteTest())
			return new TestExecutionJob(settings, progress, executingTestObjects);
		
		return null;
	}
	
	/**
	 * Only when the batch report is requested: the default report directory and batch_report.xml
	 * are created if missing, and the writer fills the file from the settings and the current
	 * project. An IOException while creating the file is rethrown unchecked; otherwise the result
	 * is null.
	 */
	public File createBatchReportFile(ExecutionSettings settings) {
		if(settings != null && settings.getGenerateBatchReport()) {

			Project project = Services.require(TessyService.class).getProject();
			
			File directory = new File(ExecutionSettings.DEFAULT_REPORT_DIRECTORY);
			
			if(!directory.exists())
				directory.mkdirs();
			
			File file = new File(directory, "batch_report.xml");

			if(!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
			
			BatchReportXMLWriter writer = 
					new BatchReportXMLWriter(settings,project);
			
			writer.writeXML(file);
			
			return file;
		}
		
		return null;
	}
	
	
	/**
	 * Returns an empty list, never null, when reports are not requested. A test object without
	 * test runs gets a freshly built report paired with its evaluation result file; an object with
	 * runs gets one entry per run, pointing at that run's results file, and no report is built for
	 * it.
	 */
	public List<TestReportFile> createTestReportFiles(
			ExecutionSettings settings) {
		
		List<TestReportFile> result = new ArrayList<TestReportFile>();
		
		if(settings != null && settings.getGenerateTestReport()) {
			
			for(TestObject testObject : settings.getTestObjects()) {
				
				List<TestRun> testRuns = 
						settings.getTestRuns(testObject);
				
				if(testRuns.isEmpty()) {
					
					// createReport opens the module databases and clears the report directory; it
					// yields null when either fails, and such an object is left out of the result.
					TestReport report = 
							evaluator.createReport(testObject);
					
					if(report != null) {
						
						report.createReport(true);
						
						File file = 
								testObject.getEvaluationResultFile();
						
						result.add(new TestReportFileImpl(testObject, file));
					}
				}
				else {
					
					for(TestRun testRun : testRuns) {
						
						 File file = 
								 testRun.getResults();
						
						result.add(
								new TestReportFileImpl(testRun, file));
					}
				}
			}
			
			return result;
		}
		
		return result;
	}

	/**
	 * These settings methods pass straight through to ExecutionSettingsFactory.
	 */
	public ExecutionSettings copyExecutionSettings(ExecutionSettings source) {
		
		return ExecutionSettingsFactory.copyExecutionSettings(
				source);
	}

	public void copyExecutionSettings(ExecutionSettings source, ExecutionSettings target) {
		
		ExecutionSettingsFactory.copyExecutionSettings(
				source,
				target);
	}

	public ExecutionSettings createExecutionSettings() {

		return ExecutionSettingsFactory.createExecutionSettings();
	}

	public ExecutionSettings loadExecutionSettings(File file) {
		
		return ExecutionSettingsFactory.loadExecutionSettings(file);
	}

	public void saveExecutionSettings(ExecutionSettings settings, File file) {
		 
		ExecutionSettingsFactory.saveExecutionSettings(
				settings,
				file);
	}

	public void applyRecommendedTestExecutionSettings(ExecutionSettings settings) {
		
		ExecutionSettingsFactory.applyRecommendedTestExecutionSettings(settings);
	}
	
	
	/**
	 * Called by the evaluator at the end of every test object it processes, whether or not
	 * evaluation succeeded. notifyAll runs even when no entry exists for the id, so every thread
	 * waiting on the map wakes and can re-check.
	 */
	void setEvaluated(TestObject testobject) {
		
		synchronized(executingTestObjects) {
			
			TestExecutionJob.ExecutingTestObject 
			executing = executingTestObjects.get(testobject.getId());
			
			if(executing != null)
				executing.setEvaluated();
			
			executingTestObjects.notifyAll();
		}
	}
	
	/**
	 * Does nothing when the object's id is not in the map.
	 */
	public void progress(TestObject testobject) {
		
		progress(Long.valueOf(testobject.getId()));
	}

	/**
	 * Used by updateTestStep on the updater thread; the step is taken under the map lock that
	 * setEvaluated also holds.
	 */
	private void progress(Long id) {
		
		synchronized(executingTestObjects) {
			
			TestExecutionJob.ExecutingTestObject 
			executing = executingTestObjects.get(id);
			
			if(executing != null)
				executing.step();
		}
	}
	
	private class ServerRunnable implements Runnable {
		
		private final WorkQueue fWorkQueue;
		
	    public ServerRunnable(WorkQueue workQueue) {
	    	
	    	this.fWorkQueue = workQueue;
	    }

	    /**
	     * Binds a port, publishes it so drivers can find it, then loops forever receiving
	     * telegrams. A setup failure is rethrown as a RuntimeException, which ends this task on
	     * its executor and leaves no receiver running.
	     */
	    public void run() {

	        DatagramSocket socket;
	        int           length;
	        
	        try {

	            // Port 0 lets the system pick any free port; binding to loopback means only
	            // processes on this machine can reach it.
	            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	            
	            int port = socket.getLocalPort();
	            // The receive buffer is sized from the socket's buffer size; a longer datagram is
	            // cut to the buffer length.
	            length = socket.getReceiveBufferSize();
	           
	            Preferences.userRoot()
	            	.node("Obbebex/Tessy-30/ExecutionServer")
	            		.put("Port", "" + port);

	            Preferences.userRoot()
		        	.node("Obbebex/Tessy-30/ExecutionServer")
		        		.put("BufferBufferSize", "" + length);
	            // written out at once: the service starts on its first use, just before a test driver reads the port
	            Preferences.userRoot().node("Obbebex/Tessy-30/ExecutionServer").flush();

	        } 
	        catch(Throwable t) {
	            throw new RuntimeException("Failed to setup server port; " 
	            + t.getMessage());
	        }

	        // One buffer and packet are reused for every receive.
	        byte[] buf = new byte[length];
	        DatagramPacket in_packet = new DatagramPacket(buf, length);
	       
	        while(true) {

	            try {

	                // Blocks until a datagram arrives.
	                socket.receive(in_packet);
	                
	                // acknowledge each received telegram with a newline
	                DatagramSocket out_socket = new DatagramSocket();
	                // The reply goes to the sender's own address and port, which lets the sender
	                // wait for the acknowledgement before it sends the next telegram. A new socket
	                // is opened for each reply and closed once the reply is sent.
	                DatagramPacket out_packet = 
	                		new DatagramPacket(
	                				"\n".getBytes(), 1, in_packet.getSocketAddress());
	                
	                try {
	                	out_socket.send(out_packet);
	                }
	                finally {
	                	out_socket.close();
	                }

	                // The text is copied into a String, using the default charset, before the next
	                // receive overwrites the buffer, and it is parsed here on the receiver thread.
	                // Any exception while receiving, acknowledging or parsing drops that telegram
	                // and the loop waits for the next one.
	                fWorkQueue.addWork(
	                		new String(in_packet.getData(), 0, in_packet.getLength()));
	            }
	            catch(Throwable t) {
	            	
	            }
	        }
	    }
		
	}
	
	
	
	private class UpdaterRunnable implements Runnable {
		
		private final WorkQueue fWorkQueue;
		
		public UpdaterRunnable(WorkQueue workQueue) {
			
			this.fWorkQueue = workQueue;
		}

		/**
		 * getWork blocks until a telegram is queued and never returns null, so the inner loop runs
		 * until something throws; the outer loop then resumes taking work.
		 */
		public void run() {
			
			UDPTelegram telegram;
			
			while(true) {

				try {

					while((telegram = fWorkQueue.getWork()) != null) {

						// Project and module telegrams reach empty handlers; test object telegrams
						// match no action here and are passed on after the switch. A protocol
						// outside 1 to 6, including the 0 left by a telegram without a space, is
						// ignored.
						switch(telegram.Protocol) {

						case PROTOCOL_PROJECT_STATE:

							handleProject(telegram);
							break;

						case PROTOCOL_MODULE_STATE:

							handleModule(telegram);
							break;

						case PROTOCOL_TESTOBJECT_STATE:
						case PROTOCOL_TESTOBJECT_END:
							break;

						case PROTOCOL_TESTCASE_STATE:

							handleTestCase(telegram);
							break;

						case PROTOCOL_TESTSTEP_STATE:

							handleTestStep(telegram);
							break;
						}

						if(telegram.Protocol ==  PROTOCOL_TESTOBJECT_STATE
								|| telegram.Protocol ==  PROTOCOL_TESTOBJECT_END) {

							handleTestObject(telegram);

						}
					}
				}
				catch(Throwable t) {
					
				}
			}
		}
		
		/**
		 * The bodies are empty, so project and module telegrams have no effect beyond the trace.
		 */
		private void handleProject(UDPTelegram telegram) {
		}

		private void handleModule(UDPTelegram telegram) {
		}
		
		/**
		 * A state mask of 0 queues the test object for evaluation; any other mask replaces its
		 * execution state. An END telegram additionally marks the object TEST_ABORTED unless it
		 * already holds TEST_EXECUTED; for example, END with mask 0 for an object that never
		 * reached TEST_EXECUTED queues evaluation and sets TEST_ABORTED, and the evaluator skips
		 * aborted objects.
		 */
		private void handleTestObject(UDPTelegram telegram) {
			
			if(  0 == telegram.StateMask) {
				
				evaluateTestObject(telegram.TestObjectId);
			}
			else {
			
				updateTestObject(telegram.TestObjectId, 
					telegram.StateMask);
			}
			
			if(telegram.Protocol == PROTOCOL_TESTOBJECT_END) {
				
				TestExecutionJob.ExecutingTestObject executing = 
						executingTestObjects.get(telegram.TestObjectId);
				
				if(executing != null) {
					
					TestObject testobject = executing.getTestObject();
					
					if(!testobject.getTestExceutionState()
							.contains(TestExecutionState.TEST_EXECUTED)) {
						
						testobject.setTestExecutionState(TestExecutionState.TEST_ABORTED);
					}
				}
			}
		}
		

		private void handleTestCase(UDPTelegram telegram) {
			
			updateTestCase(telegram.TestObjectId, 
					telegram.TestCaseId, 
					telegram.StateMask);
		}

		private void handleTestStep(UDPTelegram telegram) {
			
			updateTestStep(telegram.TestObjectId, 
					telegram.TestCaseId,
					telegram.TestStepId,
					telegram.StateMask);
		}
		
		/**
		 * The mask is decoded with TestExecutionState.toSet and replaces the object's execution
		 * state; an unknown id is only traced.
		 */
		private void updateTestObject(long testobject_id, long state_mask) {
			
			TestExecutionJob.ExecutingTestObject executing = 
					executingTestObjects.get(testobject_id);
			
			if(executing != null) {
				
				TestObject testobject = 
						executing.getTestObject();
				
				TestExecutionState[] state = 
						TestExecutionState.toSet(state_mask)
						.toArray(new TestExecutionState[0]);
					
				testobject.setTestExecutionState(state);
			}
			else {
				
				FileUtilities.trace(
						String.format(
								"Failed to lookup test object with id `%d`\n", 
								testobject_id));					
			}
		}
		
		/**
		 * Evaluation is queued to the evaluator thread, not done here; an unknown id is only
		 * traced.
		 */
		private void evaluateTestObject(long testobject_id) {
			
			TestExecutionJob.ExecutingTestObject executing = 
					executingTestObjects.get(testobject_id);
			
			if(executing != null) {
				
				TestObject testObject = executing.getTestObject();
				evaluator.evaluate(testObject);
			}
			else {
				FileUtilities.trace(
						String.format(
								"Failed to lookup test object with id `%d`\n", 
								testobject_id));					
			}
		}
		
		/**
		 * Unknown object or test case ids are ignored. A mask whose only execution state is
		 * EXECUTED is dropped for plain test cases but applied to scenarios: a plain case with
		 * mask EXECUTED alone returns unchanged, while EXECUTED plus another execution state is
		 * applied.
		 */
		private void updateTestCase(
				long testobject_id, 
				long testcase_id, 
				long state_mask) {
			
			TestExecutionJob.ExecutingTestObject executing = 
					executingTestObjects.get(testobject_id);
			
			if(executing != null) {
				
				TestItem<?> testcase = executing.getTestCase(testcase_id);
				if(testcase != null) {
					
					Set<TestDataState> states = 
							TestDataState.toSet(
									state_mask);
					
					if(states.contains(TestDataState.EXECUTED)) {
						
						// retainAll and remove change this set, which is why the mask is decoded
						// again below rather than reused.
						states.retainAll(TestDataState.getExecutionStates());
						states.remove(TestDataState.EXECUTED);
						
						if(states.isEmpty() && !(testcase instanceof ScenarioTestCase)) {
							
							/* Executed without any further execution state:
							 * ignored for test cases other than scenarios.
							 * */
							
							return;
						}
					}
					
					
					
					// Uses a fresh decode of the mask, because the set above has been trimmed.
					testcase.setExecuted(TestDataState.toSet(
							state_mask)
							.toArray(new TestDataState[0]));
					
					// The item's state after setExecuted decides whether it is queued for
					// evaluation, not the raw mask.
					if(testcase.getTestDataState().contains(TestDataState.EXECUTED))
						evaluator.evaluate(testcase);
				}
			}
		}
		
		/**
		 * The step is looked up by its own id on the executing entry. Unknown ids are ignored, and
		 * a step with EXECUTED counts one progress step and is queued for evaluation.
		 */
		private void updateTestStep(
				long testobject_id, 
				long testcase_id, 
				long teststep_id, 
				long state_mask) {
			
			TestExecutionJob.ExecutingTestObject executing = 
					executingTestObjects.get(testobject_id);
			
			if(executing != null) {
				
				TestStep teststep = executing.getTestStep(teststep_id);
				if(teststep != null) {
					
					Set<TestDataState> states_set = 
							TestDataState.toSet(state_mask);
					
					TestDataState[] state_array = 
							states_set
								.toArray(new TestDataState[0]);
					
					teststep.setExecuted(state_array);
					
					/*
					 * Each executed test step counts as progress of its test object.
					 */
					
					if(teststep.getTestDataState().contains(TestDataState.EXECUTED)) {
						
						progress(testobject_id);
						evaluator.evaluate(teststep);
					}
				}
			}
		}
	}
	
	/**
	 * Unbounded FIFO guarded by its own monitor; notify wakes a single waiter, which fits the one
	 * updater thread that consumes it.
	 */
	private static class WorkQueue {
	
		LinkedList<UDPTelegram> fQueue = new LinkedList<UDPTelegram>();
		
		synchronized void addWork(String input) {
			
			fQueue.addLast(new UDPTelegram(input));
			this.notify();
		}
		
		/**
		 * Waits in a loop so a wake-up with an empty queue waits again; interruption is thrown to
		 * the caller.
		 */
		synchronized UDPTelegram getWork() throws InterruptedException {
			
			while(fQueue.isEmpty())
				wait();
			
			UDPTelegram result = fQueue.removeFirst();
			
			if(TRACE)  {
				
				FileUtilities.trace("Execution Service - %s\n", result.toString());
			}
			
			return result;
		}
	}
	
	/**
	 * Fields of one space-separated telegram "protocol field...". For example "5 1 2 3 4 9 16"
	 * gives protocol 5, project 1, module 2, test object 3, test case 4, test step 9 and state
	 * mask 16; ids a protocol does not carry stay 0.
	 */
	private static class UDPTelegram {
		
		int Protocol;
		long StateMask;
		long ProjectId;
		long ModuleId;
		long TestObjectId;
		long TestCaseId;
		long TestStepId;
		
		/**
		 * Text without a space leaves every field 0. A non-numeric protocol token or too few
		 * fields throws out of the constructor and the receiver drops that telegram; a bad number
		 * among the fields is caught, keeping the fields parsed before it.
		 */
		UDPTelegram(String message) {
			
			// Limit 2 splits off only the protocol token and keeps the rest whole for the second
			// split.
			String[] protocol = 
					message.split(" ", 2);
			
			if(protocol == null || protocol.length != 2)
				return;
			
			Protocol = Integer.parseInt(protocol[0]);
			
			String[] telegram = 
					protocol[1].split(" ");

			try {

				switch(Protocol) {

				case PROTOCOL_PROJECT_STATE:

					ProjectId  = Long.parseLong(telegram[0]);
					StateMask  = Long.parseLong(telegram[1]);
					ModuleId   = 0;
					TestObjectId = 0;
					TestCaseId = 0;
					TestStepId = 0;
					break;
					
				case PROTOCOL_MODULE_STATE:

					ProjectId  = Long.parseLong(telegram[0]);
					ModuleId   = Long.parseLong(telegram[1]);
					StateMask  = Long.parseLong(telegram[2]);
					TestObjectId = 0;
					TestCaseId = 0;
					TestStepId = 0;
					break;
					
				case PROTOCOL_TESTOBJECT_STATE:
				case PROTOCOL_TESTOBJECT_END:

					ProjectId    = Long.parseLong(telegram[0]);
					ModuleId     = Long.parseLong(telegram[1]);
					TestObjectId = Long.parseLong(telegram[2]);
					StateMask    = Long.parseLong(telegram[3]);
					TestCaseId   = 0;
					TestStepId   = 0;
					break;

				case PROTOCOL_TESTCASE_STATE:

					ProjectId    = Long.parseLong(telegram[0]);
					ModuleId     = Long.parseLong(telegram[1]);
					TestObjectId = Long.parseLong(telegram[2]);
					TestCaseId   = Long.parseLong(telegram[3]);
					StateMask    = Long.parseLong(telegram[4]);
					TestStepId   = 0;
					break;

				case PROTOCOL_TESTSTEP_STATE:

					ProjectId    = Long.parseLong(telegram[0]);
					ModuleId     = Long.parseLong(telegram[1]);
					TestObjectId = Long.parseLong(telegram[2]);
					TestCaseId   = Long.parseLong(telegram[3]);
					TestStepId   = Long.parseLong(telegram[4]);
					StateMask    = Long.parseLong(telegram[5]);
					break;
				}

			}
			catch(NumberFormatException e) {
				
				
			}
		}

		/**
		 * Used for tracing; test object states are shown as TestExecutionState sets, case and step
		 * states as TestDataState sets, project and module masks in hex.
		 */
		public String toString() {
			
			switch(Protocol) {

			case PROTOCOL_PROJECT_STATE:
				return String.format("PROJECT_STATE Project=%s state=%s", 
						ProjectId, XMLHelper.toHexString(StateMask));
				
			case PROTOCOL_MODULE_STATE:
				return String.format("MODULE_STATE Project=%s Module=%d state=%s", 
						ProjectId, ModuleId, XMLHelper.toHexString(StateMask));
				
			case PROTOCOL_TESTOBJECT_STATE:
				return String.format("TESTOBJECT_STATE Project=%s Module=%d TestObject=%d state=%s", 
						ProjectId, ModuleId, TestObjectId, TestExecutionState.toSet(StateMask).toString());
			
			case PROTOCOL_TESTCASE_STATE:
				return String.format("TESTCASE_STATE Project=%s Module=%d TestObject=%d TestCase=%d state=%s", 
						ProjectId, ModuleId, TestObjectId, TestCaseId, TestDataState.toSet(StateMask));
				
			case PROTOCOL_TESTSTEP_STATE:
				return String.format("TESTSTEP_STATE Project=%s Module=%d TestObject=%d TestCase=%d TestStep=%d state=%s", 
						ProjectId, ModuleId, TestObjectId, TestCaseId, TestStepId, TestDataState.toSet(StateMask));
				
			case PROTOCOL_TESTOBJECT_END:
				return String.format("TESTOBJECT_END Project=%s Module=%d TestObject=%d", 
						ProjectId, ModuleId, TestObjectId);
					
			default:
				// should not happen ...
				return super.toString();
			}
			
			
		}
	}
	
	/**
	 * Builds reports on its own thread, taking items in the order they were queued. The first step
	 * or case of a test object creates and caches its report; processing the test object itself
	 * generates the final report and drops the cache entry.
	 */
	private class TestEvaluator {
	
		private WorkQueue fWorkQueue; 
		private EvaluaterThread fWorkerThread;
		private final boolean fTrace = Boolean.parseBoolean(
				System.getProperty("com.obbebex.tessy.trace_evaluation_service", "false"));
		
		/**
		 * Accessed under its own lock in getReport and processTestObject; keys rely on TestObject
		 * equality.
		 */
		Map<TestObject, TestReport> fTestobjectMap = 
				new HashMap<TestObject, TestReport>();
		
		
		/**
		 * Accumulates time spent on steps, cases and objects; every createReport call resets it to
		 * 0.
		 */
		private long totalTime;
		
		public TestEvaluator() {
			
			fWorkQueue = new WorkQueue();
			fWorkerThread = new EvaluaterThread();
			fWorkerThread.start();
		}
		
		
		/**
		 * Both overloads only enqueue; the static type of the argument picks which one runs.
		 */
		public void evaluate(TestItem<?> testitem) {

			fWorkQueue.addWork(testitem);
		}
		
		
		public void evaluate(TestObject testobject) {
			
			fWorkQueue.addWork(testobject);
		}
		
		
		/**
		 * A null from createReport is stored too, but the next get returns null again, so a failed
		 * report is retried on every later call.
		 */
		private TestReport getReport(TestObject testobject) {
			
			synchronized(fTestobjectMap) {

				TestReport cached = 
						fTestobjectMap.get(
								testobject);
				
				if(cached == null) {

					cached = createReport(
							testobject);
					
					fTestobjectMap.put(
							testobject, 
							cached);
				}
				
				return cached;
			}
		}
		
		/**
		 * Opens the module database, loads the function by the test object's name and creates the
		 * TDB test object; any exception there is traced and yields null. The report directory is
		 * the parent of the evaluation result file: it is created if missing, otherwise its files
		 * are deleted, and either step failing also yields null.
		 */
		private TestReport createReport(TestObject testobject) {
			
			totalTime = 0;
			
			IDBDatabase idb_database = null;
			IDBFunction idb_function = null;
			TDBTestobject tdbtestobject = null;
			
			Module module = testobject.getModule();
			
			try {
				idb_database = 
						IDBDatabaseFactory
						.getInstance()
							.openDatabase(testobject.getModule());
				
				idb_function = 
						idb_database
							.loadTestobject(testobject.getName(), true);
				
				tdbtestobject = 
						TDBFactory.createTestObject(
								testobject);
			}
			catch(Exception e) {
				String message = e.getLocalizedMessage();
				
				FileUtilities.trace(
						String.format("XMLReport: Error loading database for Module %s. %s\n", 
								module.getName(),
								message != null ? message : ""));
				
				return null;
			}
			
			String dirname = 
					testobject.getEvaluationResultFile().getParent();
			
			File reportdir = new File(dirname);
			if(! reportdir.exists()) {
				try {

					if(!reportdir.mkdirs()) {

						FileUtilities.trace(
								String.format("XMLReport: Error creating report directory %s\n", 
										dirname));

						return null;
					}
				} catch (Exception e) {
	
					e.printStackTrace();
					
					String message = 
							e.getLocalizedMessage();
					
					FileUtilities.trace(
							String.format("XMLReport: Error creating report directory %s\n%s\n", 
									dirname, 
									message != null ? message : ""));
					
					return null;
				}
			}
			else {
				// Clearing happens once per cached report, so files left from an earlier
				// evaluation of the same object are removed before the new one is written.
				for(File f : reportdir.listFiles()) {
					try {
						f.delete();
					} catch (Exception e) {
						FileUtilities.trace(String.format(
								"XMLReport: Error deleting old report file %s\n", 
								f.getName()));
						return null;
					}
				}
			}

			
			// The report receives the enclosing service along with the loaded data.
			return new TestReport(
					TessyExecutionServiceImpl.this, 
					testobject, 
					tdbtestobject,
					idb_function,
					dirname);
		}
		
		/**
		 * Adds the step to its object's report only when the step is EXECUTED; the report is still
		 * created and cached on the first call.
		 */
		private void processTestStep(TestStep teststep) {

			long time = System.currentTimeMillis();
			
			TestReport report = getReport(teststep.getTestObject());
		
			if(report != null) {
				
				if(teststep.getTestDataState().contains(TestDataState.EXECUTED)) {
					
					report.createTeststep(teststep);
				}
			}
			
			time = System.currentTimeMillis() - time;
			
			totalTime += time;
		}

		/**
		 * Only executed scenario test cases add content; a plain test case just makes sure the
		 * object's report exists.
		 */
		private void processTestCase(TestItem<?> testItem) {

			long time = System.currentTimeMillis();
			
			TestReport report = getReport(testItem.getTestObject());
			
			if(report != null) {
			
				if(testItem instanceof ScenarioTestCase) {
					
					if(testItem.getTestDataState().contains(TestDataState.EXECUTED))  {

						report.createScenario((ScenarioTestCase) testItem);
					}
				}
			}
			
			time = System.currentTimeMillis() - time;
			
			totalTime += time;
		}
		
		/**
		 * The map lock is held for the whole of the object's processing. The total time is traced
		 * on every call, whatever the trace flag says.
		 */
		private void processTestObject(TestObject testobject) {
			
			long time = System.currentTimeMillis();
			
			synchronized(fTestobjectMap) {

				doProcessTestObject(testobject);
			}

			time = System.currentTimeMillis() - time;
			
			totalTime += time;
			
			FileUtilities.trace("create report Total Time: " + totalTime + "ms\n");
		}
		
		/**
		 * Objects that are not executed, or are aborted, are skipped, and an object already
		 * evaluated needs nothing more; both cases still pass through the outer finally. Otherwise
		 * the report is connected and generated by test type: UNIT makes the plain report,
		 * COMPONENT the scenario report, and any other type generates nothing here.
		 */
		private void doProcessTestObject(TestObject testobject) {

			TestReport report = null;
			
			try {

				Set<TestExecutionState> state = testobject.getTestExceutionState();

				// For example, a state of TEST_EXECUTED plus TEST_ABORTED returns here, yet the
				// cached report is still dropped and setEvaluated is still called.
				if(!state.contains(TestExecutionState.TEST_EXECUTED) ||  
						state.contains(TestExecutionState.TEST_ABORTED))

					return;

				if(!state.contains(TestExecutionState.TEST_EVALUATED)) {
					
					try {
						
						// made here when none of its test steps was executed
						report = getReport(
								testobject);
					
						if(report == null)
							return;
						
						// The test result is created before the report connects and writes into
						// it.
						testobject.createTestResult();
						
						report.connect();
						
						TestType type = 
								testobject.getModule().getTestType();
						
						switch(type) {
						
							case UNIT:
							
								report.createReport();
								break;
								
							case COMPONENT:
								
								report.createScenarioReport();
								break;
							
						}
					}	
					finally {
						
						// If the report did not set TEST_EVALUATED, for example because it threw
						// an exception or no report could be made, the test data is marked obsolete
						// and the executed state is withdrawn, so the object must be run again.
						if(!testobject.getTestExceutionState().contains(
								TestExecutionState.TEST_EVALUATED)) {

							FileUtilities.trace(
									"Failed to evaluate test object `%s`\n", 
									testobject.getName());
							
							// Marking the data obsolete and withdrawing TEST_EXECUTED mean the
							// object has to be executed again.
							testobject.setTestDataChanged(TestDataState.OBSOLETE);
							testobject.removeTestExecutionState(TestExecutionState.TEST_EXECUTED);
						}
					}
				}
			}
			finally {
			
				// Dropping the cached report makes a later run of the same object build a new
				// report and clear its directory again; a report is disconnected even when connect
				// or generation threw.
				fTestobjectMap.remove(testobject);
				
				if(report != null)
					report.disconnect();
				
				TessyExecutionServiceImpl.this.setEvaluated(
						testobject);
			}
		}
		
		/**
		 * Dispatch order matters: TestStep is checked first, then TestCase or ScenarioTestCase,
		 * then TestObject; anything else is dequeued and ignored. Each exception is printed and
		 * the next item is taken.
		 */
		private class EvaluaterThread extends Thread {
			
			public EvaluaterThread() {
				
				super("Tessy Evaluater Thread");
			}
			public void run() {
				
				boolean running = true;
				
				while(running) {
					
					try {

						Object object = fWorkQueue.getWork();

						if(object instanceof TestStep) {

							processTestStep(
									(TestStep) object);
						}
						else if(object instanceof TestCase 
								|| object instanceof ScenarioTestCase) {

							processTestCase(
									(TestItem<?>) object);
						}
						else if(object instanceof TestObject) {

							processTestObject(
									(TestObject) object);
						}
					}	
					catch (Exception e) {
						
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * A separate queue of plain objects for the evaluator, distinct from the telegram queue of
		 * the same name.
		 */
		private class WorkQueue {
			
			LinkedList<Object> fQueue = new LinkedList<Object>();
			
			synchronized void addWork(Object input) {
				
				fQueue.addLast(input);
				
				if(fTrace)
					doTrace(input, true);
				
				this.notify();
			}
			
			synchronized Object getWork() throws InterruptedException {
				
				while(fQueue.isEmpty())
					wait();
				
				Object result = fQueue.removeFirst();
				
				if(fTrace)
					doTrace(result, false);
				
				return result;
			}
			
			/**
			 * Builds one trace line "EvaluationService - Added [" or "Removed [" with name, id and
			 * state. For a TestObject the sorted execution states come first, then "],[" and the
			 * sorted data states; other items show only data states. Objects that are not
			 * TestItems are not traced, and the return value is always null.
			 */
			private String doTrace(Object object, boolean operation) {
				
				if(object instanceof TestItem) {
					
					TestItem<?> item = 
							(TestItem<?>) object;
					
					ArrayList<String> state = new ArrayList<String>();
					
					StringBuilder sb = 
							new StringBuilder("EvaluationService - ");
					
					boolean first = true;
					
					if(operation)
						sb.append("Added [");
					else
						sb.append("Removed [");
					
					sb.append("name=");
					sb.append(item.getName());
					sb.append(", id=");
					sb.append(item.getId());
					sb.append(", state=[");

					if(item instanceof TestObject) {
						
						for(TestExecutionState i : ((TestObject) item).getTestExceutionState()) {
							state.add(i.toString());
						}
						
						Collections.sort(state);
						
						// Reset so the first execution state is written without a leading comma.
						first = true;
						
						for(String i : state) {

							if(!first)
								sb.append(',');
				
							else
								first = false;
							
							sb.append(i);
						}
					
	
						sb.append("],[");
						
						state.clear();
						
						// Reset again so the data-state list also starts without a comma.
						first = true;
					}
					
					for(TestDataState i : item.getTestDataState()) {
						
						state.add(i.toString());
						
					}
					
					Collections.sort(state);
					
					for(String i : state) {
						
						if(first) 
							first = false;
						else
							sb.append(',');

						sb.append(i);
					}
				
					sb.append("]\n");
					
					FileUtilities.trace(sb.toString());
				}
				
				return null;
			}
		}
	}
}
