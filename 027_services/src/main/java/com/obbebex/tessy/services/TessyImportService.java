/*
 * Imports a module's test data into its database in stages, keeping the module locked and the
 * database connected throughout. Test items are imported per test object by a job that runs to
 * completion before the next one starts. Unless import30 is set, scenario import, the external
 * tdbcp.exe conversion, the user code, declaration and stub conversions and the test item
 * conversion follow. For component tests, the inner importer makes two passes over testobject.xml:
 * the first parks each test step's data under the negated test case id, and the second, run after
 * the conversions, copies that data into scenario time steps.
 */
package com.obbebex.tessy.services;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IdMap;
import com.obbebex.tessy.model.common.api.DefaultTestStep;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.sce.api.Scenario;
import com.obbebex.tessy.sce.api.TimeStep;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.sce.controller.ScenarioImporter;
import com.obbebex.tessy.services.common.ProgressAdapter;
import com.obbebex.tessy.services.importer.TestItemImporter;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TessyImportService {

    /**
     * Progress units given to each test object; with three test objects the task totals 30 units
     * and each import job gets a child of 10.
     */
    private static final int WORK_FOR_TEST_OBJECT = 10;

    /**
     * Runs entirely on the calling thread. Cancellation propagates as OperationCanceledException;
     * any other failure is printed and rethrown wrapped in a RuntimeException once the finally
     * block has released the lock, the connection and the progress. import30 skips every stage
     * after the item import except completeImport, and convert selects the id map and the
     * tdbcp.exe conversion.
     */
    public void importModule(Module module, boolean import30, boolean convert, IProgressMonitor monitor) {
        TDBDatabaseAccessor database = new TDBDatabaseAccessor(module, this);
        List<TestObject> testObjects = module.getTestObjects();
        ProgressAdapter adapter = ProgressAdapter.convert(monitor);
        adapter.beginTask(String.format("Importing module `%s`...", module.getName()), testObjects.size() * WORK_FOR_TEST_OBJECT);

        try {
            // Locking and connecting happen inside the try, so the finally block releases both
            // even when a later stage fails.
            module.lock();
            database.connect();

            TimeStepTestdataImporter timestep_importer = null;

            boolean component_test = TestType.COMPONENT == module.getTestType();
            TestItemImporter importer = new TestItemImporter(module, import30, convert);
            Job testItemImportJob;
            // Each job is scheduled and then joined before the next is created, so test objects
            // are imported one at a time in list order.
            for (TestObject i : testObjects) {
                i.fixCTEFileAttribute();
                testItemImportJob = new TestItemImportJob(importer, i, adapter.newChild(WORK_FOR_TEST_OBJECT));
                testItemImportJob.schedule();
                testItemImportJob.join();
                // Cancellation is detected by identity with the shared CANCEL_STATUS instance.
                if (testItemImportJob.getResult() == Status.CANCEL_STATUS) {
                    throw new OperationCanceledException();
                }
                // A failed job fails the whole import.
                if (testItemImportJob.getResult().getSeverity() == IStatus.ERROR) {
                    throw new CoreException(testItemImportJob.getResult());
                }
            }
            if (!import30) {
                if (component_test) {
                    // Component tests use only the first test object; an empty list makes get(0)
                    // throw, and the catch below wraps that like any other failure.
                    TestObject testObject = module.getTestObjects().get(0);
                    File scenariofile = new File(testObject.getDatabaseFolder(), "scenario.xml");
                    if (scenariofile.exists()) {
                        IdMap idmap = null;
                        // The type id map is read only when converting; otherwise the scenario
                        // import receives null.
                        if (convert) {
                            File mapFile = new File(module.getWorkingFolder(), "typeid_table.dat");
                            idmap = new IdMap(mapFile);
                        }
                        ScenarioImporter.doImport(testObject, scenariofile, idmap);
                    }
                    // Preparation runs here, before the conversions below, and importTestData runs
                    // only at the end of this branch, because the second pass restores the ids
                    // recorded by the first.
                    timestep_importer = new TimeStepTestdataImporter(testObject);
                    timestep_importer.prepareTestData();
                }

                if (convert) {
                    module.save();
                    // The module is saved first, and the tool receives the project's root folder
                    // and the project and module ids; a non-zero exit code aborts the import.
                    String command = String.format("tdbcp.exe -convert \"%s\" %d %d", //$NON-NLS-1$
                            module.getProject().getTessyRoot(), Long.valueOf(module.getProject().getId()),
                            Long.valueOf(module.getId()));
                    if (FileUtilities.execute(command) != 0) {
                        throw new Exception("Error executing tdbcp.exe"); //$NON-NLS-1$
                    }
                } else if (component_test) {
                    // Without conversion, only the component test object is saved in this branch.
                    module.getTestObjects().get(0).save();
                }

                TDBFactory.getUsercodeParser((TessyObject) module).convert((TessyObject) module, null);

                TDBFactory.createDeclarationDefinitionsProvider(module, null).convert();
                TDBFactory.createStubCodeProvider(module, null).convert();
                if (!component_test) {
                    // The name map is copied into the folder of each test object that has a
                    // testobject.xml before that object's items are converted; objects without
                    // that file are skipped.
                    File namemap = new File(module.getDatabaseFolder(), "\\.database\\.idb\\namemap.dat"); //$NON-NLS-1$
                    for (TestObject i : module.getTestObjects()) {
                        File file = new File(i.getDatabaseFolder(), "testobject.xml"); //$NON-NLS-1$
                        if (file.exists()) {
                            if (namemap.exists()) {
                                FileUtilities.copyFile(namemap, new File(i.getDatabaseFolder(), "namemap.dat")); //$NON-NLS-1$
                            }
                            importer.convertTestItems(i);
                        }
                    }
                }

                if (timestep_importer != null) {
                    timestep_importer.importTestData();
                }
            }

            importer.completeImport();
        } catch (OperationCanceledException e) {
            throw e;
        } catch (Throwable t) {
            FileUtilities.showStackTrace(t);
            throw new RuntimeException(t);
        } finally {
            module.unlock();
            database.disconnect();
            adapter.done();
        }
    }

    /**
     * Moves the step data of a component test into scenario time steps, using the SAX callbacks
     * below for two parses of testobject.xml; fPreparing selects which pass those callbacks
     * perform. prepareTestData must be called before importTestData, since the second pass relies
     * on the test case ids collected in the first.
     */
    private class TimeStepTestdataImporter extends DefaultHandler {
        private final TestObject fTestObject;
        private final TDBDatabaseAccessor fTDBDatabaseAccessor;
        private TestDatabase fDatabase;
        /**
         * Test case ids whose step data was parked under the negated id during preparation, each
         * listed once, in first-seen order.
         */
        private List<Long> fTestCaseIds;
        private long fTestCaseId;
        private long fTestStepId;

        ScenarioFactory fScenarioFactory;
        Scenario fScenario;
        /**
         * For each scenario test case, the one or two time steps that received data; the list is
         * created at the start of the import pass and handed over when the testobject element
         * ends.
         */
        private List<TestStep[]> fTimeStepList;
        private boolean fPreparing;

        TimeStepTestdataImporter(TestObject testobject) {
            fTestObject = testobject;
            fTDBDatabaseAccessor = new TDBDatabaseAccessor(fTestObject.getModule(), this);
            fTestCaseIds = new ArrayList<Long>();
        }

        /**
         * First moves the data for each recorded id back (for example from -5 to 5), then parses
         * the file again to spread that data over the scenario time steps.
         */
        void importTestData() {
            fDatabase = (TestDatabase) fTDBDatabaseAccessor.connect();
            try {
                fDatabase.startTransaction();
                for (Long i : fTestCaseIds) {
                    fDatabase.copyTestItem(new MyTestStep(-i), new MyTestStep(i));
                    fDatabase.delete(new MyTestStep(-i));
                }
                fTimeStepList = new ArrayList<TestStep[]>();
                parseFile(false);
            } catch (Throwable t) {
                // Errors are printed and passed on to the import; the transaction is still
                // committed in the finally block.
                t.printStackTrace();
                throw t;
            } finally {
                fDatabase.commit();
                fTDBDatabaseAccessor.disconnect();
            }
        }

        void prepareTestData() {
            fDatabase = (TestDatabase) fTDBDatabaseAccessor.connect();
            try {
                fDatabase.startTransaction();
                // Failures are passed on to the import; whatever was done before the error is still
                // committed.
                parseFile(true);
            } catch (Throwable e) {
                throw e;
            } finally {
                fDatabase.commit();
                fTDBDatabaseAccessor.disconnect();
            }
        }

        /**
         * When testobject.xml is absent nothing is parsed, so that pass leaves the database
         * unchanged. External entities are disabled on the parser, and parse errors are wrapped in
         * a RuntimeException. The stream is closed in every case, and close failures are ignored.
         */
        private void parseFile(boolean preparing) {
            File file = new File(fTestObject.getDatabaseFolder(), "testobject.xml");
            if (file.exists()) {
                InputStream is = null;
                fPreparing = preparing;
                try {
                    is = new FileInputStream(file);
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.newSAXParser().parse(is, this);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException {
            if ("testobject".equals(qname)) {
                if (fPreparing) {
                    // Preparation rewrites the test object id stored in the database from the id
                    // in the file to the current test object's id.
                    fDatabase.changeTestObject(XMLHelper.getLong("id", attributes), fTestObject.getId());
                } else {
                    // The factory is fetched once per file and serves every testcase element that
                    // follows.
                    fScenarioFactory = ScenarioFactory.getInstance(fTestObject);
                }
            } else if ("testcase".equals(qname)) {
                fTestCaseId = XMLHelper.getLong("id", attributes);
                if (!fPreparing) {
                    // Any test case whose tree item is not a ScenarioTestCase has no scenario.
                    fScenario = null;
                    TessyTreeItem item = fTestObject.getChildById(fTestCaseId);
                    if (item instanceof ScenarioTestCase) {
                        fScenario = fScenarioFactory.getScenario((ScenarioTestCase) item);
                    }
                }
            } else if ("teststep".equals(qname)) {
                fTestStepId = XMLHelper.getLong("id", attributes);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qname) throws SAXException {
            if ("testobject".equals(qname)) {
                if (!fPreparing) {
                    TDBFactory.createTestObject(fTestObject).convertScenarioTestdata(fTimeStepList);
                }
            } else if ("testcase".equals(qname)) {
                if (!fPreparing) {
                    if (fScenario != null) {
                        TestStep teststep = new MyTestStep(fTestCaseId);
                        List<TimeStep> timesteps = fScenario.getInternalTimeStepList();
                        TimeStep first = fScenario.getInitialTimeStep();
                        // The last internal time step, or null when the scenario has only its
                        // initial step.
                        TimeStep last = timesteps.isEmpty() ? null : timesteps.get(Math.max(0, timesteps.size() - 1));
                        if (first != null) {
                            first.setTestDataChanged(new TestDataState[]{TestDataState.TESTDATA, TestDataState.EXECUTEABLE});
                            if (last != null) {
                                int duration = fScenario.getDuration();
                                // Example: a time step of 10 and a last step number of 4 give time
                                // 40; a duration of 50 inserts a new step at 50, which then
                                // becomes last.
                                int time = last.getNumber() * fScenario.getTimeStep();
                                if (duration > time) {
                                    last = fScenario.insertTimeStepAtTime(duration);
                                }
                                // Both ends are marked as test data and executable; with only the
                                // initial step, it is marked as test data only.
                                last.setTestDataChanged(new TestDataState[]{TestDataState.TESTDATA, TestDataState.EXECUTEABLE});
                                fTimeStepList.add(new TestStep[]{first, last});
                            } else {
                                first.setTestDataChanged(new TestDataState[]{TestDataState.TESTDATA});
                                fTimeStepList.add(new TestStep[]{first});
                            }
                            // The test case's data, which importTestData restored under the test
                            // case's own id, is copied into the first and the last step before the
                            // scenario is persisted.
                            fDatabase.copyTestItem((TestItem) teststep, (TestItem) first);
                            if (last != null) {
                                fDatabase.copyTestItem((TestItem) teststep, (TestItem) last);
                            }
                            fScenario.persist(false);
                        }
                        // The data under the test case id is deleted whether or not the scenario
                        // had an initial step.
                        fDatabase.delete(teststep);
                    }
                }
            } else if ("teststep".equals(qname)) {
                // Example: steps 11 and 12 of test case 5 are each copied to item -5 and then
                // deleted.
                if (fPreparing) {
                    // keep the step data under the negated test case id until the scenario is imported
                    TestStep from = new MyTestStep(fTestStepId);
                    TestStep to = new MyTestStep(-fTestCaseId);
                    fDatabase.copyTestItem((TestItem) from, (TestItem) to);
                    fDatabase.delete(from);
                    // Added once per test case, on its first teststep.
                    if (!fTestCaseIds.contains(Long.valueOf(fTestCaseId))) {
                        fTestCaseIds.add(fTestCaseId);
                    }
                }
            }
        }

        /**
         * Minimal test step that carries only an id and is used to address items in the database
         * copy and delete calls; its foreign id is always 0 and its test object is the importer's.
         */
        private class MyTestStep extends DefaultTestStep {
            private final long fId;

            MyTestStep(long id) {
                fId = id;
            }

            public TestObject getTestObject() {
                return fTestObject;
            }

            @Override
            public long getId() {
                return fId;
            }

            @Override
            public long getForeignId() {
                return 0;
            }
        }
    }

    /**
     * Runs the importer for one test object as a platform job and wires the job's monitor into the
     * given progress adapter. importModule joins the job and reads its result, so the returned
     * status decides between cancelling, failing and continuing.
     */
    private static class TestItemImportJob extends Job {
        private final TestItemImporter importer;
        private final TestObject testObject;
        private final ProgressAdapter progress;

        public TestItemImportJob(TestItemImporter importer, TestObject testObject, ProgressAdapter progress) {
            super(String.format("Import test items for test object `%s`", testObject.getName()));
            this.importer = importer;
            this.testObject = testObject;
            this.progress = progress;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime .IProgressMonitor)
         */
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            progress.adapt(monitor);
            importer.importTestItems(testObject, progress);
            // Whatever status the adapter reports, cancel or error included, becomes the job's
            // result.
            return progress.getResult();
        }

    }
}
