package com.obbebex.tessy.views.usercode;

import static org.junit.Assert.assertEquals;

import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBStubCode;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;
import com.obbebex.tessy.tdb.database.Daemon;

import java.io.File;
import java.util.EnumSet;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * What the prolog/epilog and stub function views do with the user code of a test step: take the
 * provider of the step from the test object's user code provider, write the edited text into it,
 * mark it modified and save the provider class (UsercodeEntry.apply, AbstractUsercodeView.save);
 * a fresh user code provider, as after reopening the view, reads the same text back from the test
 * database.
 */
public class UsercodeRoundTripTest {

	@AfterClass
	public static void stopDaemon() throws Exception {
		Daemon.stop();
	}

	@Test
	public void prologAndStubBodyOfATestStepComeBackAfterReopening() throws Exception {
		// Started here and stopped once after all tests of the class.
		Daemon.start();
		Module module = TessyTestProject.module("usercode", "control");
		// The interface database files must be in the module's .idb folder before the test object
		// is read.
		TessyTestProject.copyInterface("/usercode", new File(module.getDatabaseFolder(), ".database/.idb"),
				"module.midb.xml", "00000001.fidb.xml", "00000007.fidb.xml");
		TestObject testObject = module.getTestObject("control");
		TestCase testCase = testObject.createTestCase("1", EnumSet.noneOf(TestItemType.class));
		TestStep testStep = testCase.createTestStep("1.1", EnumSet.noneOf(TestItemType.class));

		TDBUsercodeProvider usercode = TDBFactory.createUsercodeProvider(testObject);
		TDBPrologEpilogProvider prolog = (TDBPrologEpilogProvider) usercode.getProvider(testStep, TDBPrologEpilogProvider.class);
		prolog.setProlog("level = 3;");
		// Each provider class is marked modified and then saved on its own, in the same order the
		// views use.
		usercode.setModified(TDBPrologEpilogProvider.class, prolog);
		usercode.save(TDBPrologEpilogProvider.class);

		TDBStubCodeProvider stubs = (TDBStubCodeProvider) usercode.getProvider(testStep, TDBStubCodeProvider.class);
		// The first function of the copied interface that can be stubbed. The reopened provider
		// checks that it is read_sensor.
		IDBFunction readSensor = stubs.getFunctionList().get(0);
		stubs.createStubCode(readSensor).setBody("return 42;");
		usercode.setModified(TDBStubCodeProvider.class, stubs);
		usercode.save(TDBStubCodeProvider.class);

		// A new provider reads from the test database and not from the first provider's memory.
		TDBUsercodeProvider reopened = TDBFactory.createUsercodeProvider(testObject);
		assertEquals("level = 3;", ((TDBPrologEpilogProvider) reopened.getProvider(testStep, TDBPrologEpilogProvider.class)).getProlog());
		TDBStubCode stubCode = ((TDBStubCodeProvider) reopened.getProvider(testStep, TDBStubCodeProvider.class)).getStubFunctionList().get(0);
		assertEquals("read_sensor", stubCode.getFunction().getName());
		assertEquals("return 42;", stubCode.getBody());
	}
}
