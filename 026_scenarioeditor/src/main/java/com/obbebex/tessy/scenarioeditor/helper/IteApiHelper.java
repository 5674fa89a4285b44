/*
 * Singleton over an XML-backed module and its "Scenarios" test object. init must run first,
 * because every other method goes through the test object it loads. Test cases are found by their
 * own id or by foreign id, depending on the method. The state methods edit bits on a test case and
 * each of its steps. commit writes the test object and, on request, first recomputes its state
 * mask and afterwards posts a message to the Tessy window handle held by PreferenceManager.
 */
package com.obbebex.tessy.scenarioeditor.helper;

import com.obbebex.ite.tessy.logic.api.ModuleXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestcaseXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestobjectXMLEntity;
import com.obbebex.ite.tessy.logic.impl.xml.ModuleXMLEntityImpl;
import com.obbebex.ite.tessy.logic.impl.xml.TestcaseXMLEntityImpl;
import com.obbebex.ite.tessy.logic.impl.xml.TestobjectXMLEntityImpl;
import com.obbebex.ite.tessy.logic.impl.xml.TeststepXMLEntityImpl;
import com.obbebex.tessy.sce.api.Scenario;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.internal.win32.OS;

public class IteApiHelper {
	// Access to files
	private ModuleXMLEntityImpl module;
	/**
	 * Set only by init; the lookups and state changes all read it.
	 */
	private TestobjectXMLEntity testobject;

	private static IteApiHelper instance = null;
    
    private IteApiHelper()
    {
    }

    /**
     * Created on first use and never reset, so init's state lasts for the whole session.
     */
    public static IteApiHelper getInstance() {
        if(instance==null)
        	instance = new IteApiHelper();
        
        return instance;
    }

	/**
	 * Sets a default threshold of 32 only when the property is not set already, then loads the
	 * module and its "Scenarios" test object; any failure becomes a RuntimeException. A module
	 * without its XML starts with the "Scenarios" test object of the given id and no test cases.
	 */
	public void init(String sceIDBContent, long testobjectId) {

	    String valueTestobjectThreshold = "Tessy.Database.TestStepThreshold";
	    if(System.getProperty(valueTestobjectThreshold)==null)
	        System.setProperty(valueTestobjectThreshold, "32");
	    
	 	try {
	 		module = new ModuleXMLEntityImpl(sceIDBContent);
	 		// Only module.xml is checked. When it exists nothing is written; when it is absent, a
	 		// minimal module and test object XML are written before the test object is loaded.
	 		File moduleXml = new File(module.getDataFolder(), "module.xml");
	 		if (!moduleXml.exists()) {
	 			write(moduleXml, "<module next_id=\"1\"><testobjects><testobject id=\"" + testobjectId + "\" name=\"Scenarios\"/></testobjects></module>");
	 			write(new File(module.getTestobject("Scenarios").getDataFolder(), "testobject.xml"),
	 					"<testobject id=\"" + testobjectId + "\" name=\"Scenarios\" next_id=\"1\"><testitems/></testobject>");
	 		}
		} catch (Exception e) {
			// The thrown exception carries only this message, not the caught cause.
			throw new RuntimeException("ModuleHelper: Module initialisation failed!");
		}
	 	
	 	try {
            testobject = module.getTestobject("Scenarios");
		} catch (Exception e) {
			throw new RuntimeException("ModuleHelper: Testobject initialisation failed!");
		}

		if (testobject == null) {
			throw new RuntimeException("ModuleHelper: Error loading testobject `Scenarios`");
		}
	}

	/**
	 * Creates missing parent folders, then writes the text as UTF-8, replacing any existing
	 * content of the file.
	 */
	private static void write(File file, String xml) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	public TestcaseXMLEntity createTestcase(){
		return testobject.createTestcase();
	}

	public boolean removeTestcase(long scenarioId) {
		TestcaseXMLEntity testcase = getTestcaseByID(scenarioId);
		if (testcase != null) {
			testobject.removeTestitem(testcase);
			return true;
		}

		return false;
	}

	/**
	 * Scans the list in order and returns null when no test case has that id.
	 */
	public TestcaseXMLEntity getTestcaseByID(long scenarioId) {
		List testcaseList = testobject.getTestcaseList();
		for (int i = 0; i < testcaseList.size(); i++) {
			TestcaseXMLEntity tc = (TestcaseXMLEntity) testcaseList.get(i);
			// The first match wins.
			if (tc.getId() == scenarioId)
				return tc;
		}

		return null;
	}

	/**
	 * Matches the foreign id, which the scenario-based methods pass as the scenario's id; returns
	 * null when none matches.
	 */
	public TestcaseXMLEntity getTestcaseByForeignID(long foreignId) {
		List testcaseList = testobject.getTestcaseList();
		for (int i = 0; i < testcaseList.size(); i++) {
			TestcaseXMLEntity tc = (TestcaseXMLEntity) testcaseList.get(i);
			if (tc.getForeignId() == foreignId)
				return tc;
		}

		return null;
	}
	
	/**
	 * With signalTessy, the mask starts at 7 and gains 8 as soon as any test case has bit 2 set;
	 * for example, states 0x40 and 0x42 give 15.
	 */
	public void commit(boolean signalTessy) {
		if(signalTessy) {
			TestobjectXMLEntityImpl testob = (TestobjectXMLEntityImpl)testobject;
			long stateMask = 7L;
			
			for(TestitemXMLEntity item : (List<TestitemXMLEntity>) (List) testob.getTestcaseList()) {
				if((item.getTestitemState() & 2L) == 2L) {
					stateMask |= 8L;
					break;
				}
			}
			testob.setStateMask(stateMask);
		}
		testobject.commit();
		if(signalTessy) {
			// notify the Tessy main window about the modification
			int tessyHWND = PreferenceManager.getInstance().getTessyHandle();
			// Only a positive handle receives the message; otherwise the commit happens without a
			// notification.
			if(tessyHWND > 0)
				OS.PostMessage(tessyHWND, 1130, 0, 0);
		}
	}

	
	//TODO: add error bit in ite and replace this function
	public boolean isExecuted(TestcaseXMLEntity tc){
		// 0x100: test case was executed
		if((tc.getTestitemState() & 0x100L) == 0x100L)
			return true;

		return false;
	}

	/**
	 * A missing test case also counts as erroneous, so unknown ids return true.
	 */
	public boolean isErrorBitSet(long scenarioId) {
		// 0x800: test case is erroneous
		TestcaseXMLEntity tc =  getTestcaseByID(scenarioId);
        if( tc != null ) {
            if((((TestcaseXMLEntityImpl)tc).getTestitemState() & 0x800L) != 0)
            	return true;
        }else
        	return true;

		return false;
	}

	public boolean isCteTestcase(long scenarioId) {
		// An unknown id yields null, which fails the instanceof test in the overload, so the
		// result is false.
		return isCteTestcase((TestcaseXMLEntityImpl)getTestcaseByID(scenarioId));
	}

	public boolean isCteTestcase(TestcaseXMLEntity testcase) {
		if(testcase instanceof TestcaseXMLEntityImpl) {
			int type = ((TestcaseXMLEntityImpl) testcase).getType();
			// types 1 to 3 are the CTE sequence variants
			if( type == 1 ||
				type == 2 ||
				type == 3 )
				return true;
		}
		
		return false;
	}

	public void setScenarioState(long foreignId, boolean enabled) {
		// 0xf40 covers all state bits, 0x40 marks the test case as enabled
        TestcaseXMLEntity tcBase = getTestcaseByForeignID(foreignId);

        if(tcBase!=null)
		{
		    TestcaseXMLEntityImpl tc = (TestcaseXMLEntityImpl)tcBase;

			// Example: a state of 0x1F40 becomes 0x1000 when disabled and 0x1040 when enabled;
			// bits outside 0xf40 are kept.
			long newState = tc.getTestitemState();
			newState &= ~0xf40L;
			if(enabled)
				newState |= 0x40L;
			
			tc.setTestitemState(newState);

	        // Applies the same change to every step. Each item is cast to TeststepXMLEntityImpl,
	        // so the list must hold only steps.
	        for(TestitemXMLEntity te : (List<TestitemXMLEntity>) (List) tc.getTestitemList()) {
                TeststepXMLEntityImpl ts = (TeststepXMLEntityImpl)te;
                newState = ts.getTestitemState();
                newState &= ~0xf40L;
				if(enabled)
	    			newState |= 0x40L;
				
	            ts.setTestitemState(newState);
	        }
		}
	}

    /**
     * Sets or clears the failed bit on the test case and each of its steps, leaving other bits
     * alone; an unknown foreign id changes nothing.
     */
    public void setScenarioPassed(long foreignId, boolean success) {
        // 0x1000 set -> failed, cleared -> passed
        TestcaseXMLEntity tcBase = getTestcaseByForeignID(foreignId);
        
        if(tcBase!=null)
        {
            TestcaseXMLEntityImpl tc = (TestcaseXMLEntityImpl)tcBase;

    		long newState = tc.getTestitemState();
			if(success)
				newState &= ~0x1000L;
			else
				newState |= 0x1000L;
			
			tc.setTestitemState(newState);

            for(TestitemXMLEntity te : (List<TestitemXMLEntity>) (List) tc.getTestitemList()) {
                TeststepXMLEntityImpl ts = (TeststepXMLEntityImpl)te;
				newState = ts.getTestitemState();
				if(success)
					newState &= ~0x1000L;
				else
					newState |= 0x1000L;

				ts.setTestitemState(newState);
            }
        }
    }

    public ModuleXMLEntity getModule() {
        return module;
    }

    public TestobjectXMLEntity getTestobject() {
        return testobject;
    }
    
    public void setTestcaseName(long scenarioId, String scenarioName) {
		TestcaseXMLEntity testcase = getTestcaseByID(scenarioId);

		if (testcase != null)
			testcase.setName(scenarioName);
    }
    
    /**
     * Returns the 1-based position in the test object's list, so the third test case gives 3; -1
     * when none matches.
     */
    public int getTestcaseNumber(long foreignId) {
		TestcaseXMLEntity item = getTestcaseByForeignID(foreignId);
		if(item != null) {
			return testobject.getTestcaseList().indexOf(item)+1;
		}

		return -1;
    }

    public boolean isCteTestcase(Scenario currentScenario) {
    	TestcaseXMLEntity curr = getTestcaseByForeignID(currentScenario.getId());
		return isCteTestcase(curr);
	}

    /**
     * Only a failure changes the mask by adding 0x800; success leaves any earlier flag in place.
     */
    public void setTestobjectPassed(boolean success) {
        long newMask = testobject.getStateMask();
        if(!success)
        	((TestobjectXMLEntityImpl)testobject).setStateMask(newMask | 0x800L);
    }
}
