package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Low-level access to stored test data for test objects and items, keyed by stub ids and UUIDs.
 */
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
	 * Updates stub code ids for a module, given as parallel arrays or as a map from stub id to
	 * stub code id.
	 */
	public void updateModuleStubCode(UUID parent_module, int[] stub_id, int[] stub_code_id);


	public void updateModuleStubCode(UUID parent_module, Map<Integer, Integer> stub_code_id_mapping);


	/**
	 * Exclusive access to the database; each lock call needs a matching unlock.
	 */
	public void lock();


	public void unlock();
}
