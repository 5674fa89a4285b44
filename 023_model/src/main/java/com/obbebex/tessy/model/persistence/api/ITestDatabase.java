/*
 * Storage interface for test data held per test object and test item: stub code, prolog and epilog
 * lines, expected and actual call traces, evaluation macro results and UUID records. Many
 * operations come in two forms, one taking model objects and one taking raw long ids, e.g.
 * getActualCalltrace(TestStep) and getActualCalltrace(long, long). Connection, locking, import and
 * several kinds of transaction are declared as separate start and commit methods.
 */
package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ITestDatabase {
	
	public void updateStubCode(TestObject to, long stub_id, long stub_code_id);


	public void removeStubCode(TestObject to, long stub_id);


	public void removeTestData(TestItem<?> item);


	public void removeTestData(List<TestItem<?>> items);


	public void removeCTETestData(TestObject to);


	public void resetTestObject(TestObject to);


	public void createUUID(UUID uuid);


	public void deleteUUID(UUID uuid);


	/**
	 * Maps stub ids to stub code ids for the module given by UUID. The mapping is passed either as
	 * two int arrays or as one Integer-to-Integer map.
	 */
	public void updateModuleStubCode(UUID parent_module, int[] stub_id, int[] stub_code_id);


	public void updateModuleStubCode(UUID parent_module, Map<Integer, Integer> stub_code_id_mapping);


	/**
	 * Declared as a pair with unlock below.
	 */
	public void lock();


	public void unlock();

	public void connect();
	public void disconnect();
	public void commit();
	public void startLoadTransaction();
	public void startTransaction();
	public void commitTransaction();
	public void commitLoadTransaction();
	public void startImportTransaction(String filename);
	public void commitImportTransaction();
	public void commitUpdateTransaction();
	public void startImport(TestStep teststep);
	public void commitImport();
	public void exportData(TestObject testobject, String filename);
	/**
	 * Existence checks come in three forms: by test object and step ids, by a TestItem, or by
	 * function, test object and item ids.
	 */
	public boolean exists(long testobject_id, long teststep_id);
	public boolean exists(TestItem<?> testitem);
	public boolean exists(long function_id, long testobject_id, long testitem_id);
	public String getStubCode(long function_id, long testobject_id, long testitem_id);
	public void setStubCode(long function_id, UUID uuid, long testobject_id, long testitem_id, String code);
	public void deleteStubCode(long function_id, TessyObject<?> object);
	/**
	 * Takes old and new ids for both the test object and the test item, the same parameters as
	 * changeTestData.
	 */
	public void updateTestData(long old_testobject_id, long new_testobject_id, long old_testitem_id, long new_testitem_id);
	public void fixTestObject(long testobject_id);
	public void prepareImport(boolean scenario);
	public void completeImport();
	public void changeTestData(long old_testobject_id, long new_testobject_id, long old_testitem_id, long new_testitem_id);
	public void insert(long testobject_id, long teststep_id);
	public void insert(TestItem<?> testitem);
	public void delete(long testobject_id, long teststep_id);
	public void delete(TestStep teststep);
	public void deleteTestobject(long testobject_id);
	public void deleteCteTestcases(long testobject_id);
	public String getActualCalltrace(long testobject_id, long teststep_id);
	public String getActualCalltrace(TestStep teststep);
	public String getExpectedCalltrace(long testobject_id, long teststep_id);
	public String getExpectedCalltrace(TestStep teststep);
	public void setActualCalltrace(long testobject_id, long teststep_id, String value);
	public void setActualCalltrace(TestStep teststep, String value);
	public void setExpectedCalltrace(long testobject_id, long teststep_id, String value);
	public void setExpectedCalltrace(TestStep teststep, String value);
	public String getEvaluationMacrosResult(TestStep teststep);
	/**
	 * Prolog and epilog are read and written as String arrays per test item.
	 */
	public String[] getProlog(TestItem<?> testitem);
	public String[] getEpilog(TestItem<?> testitem);
	public void setProlog(TestItem<?> testitem, String[] value);
	public void setEpilog(TestItem<?> testitem, String[] value);
	public void copyTestItem(TestItem<?> from_testitem, TestItem<?> to_testitem);
	public void copyTestObject(TestObject from_testobject, TestObject to_testobject);
	public void changeTestObject(long from_testobject_id, long to_testobject_id);
	public void purgeStubCode(TestObject testobject);
}
