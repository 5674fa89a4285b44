/*
 * Test data operations on model objects (Module, TestObject, TestItem and TestStep) rather than
 * raw ids. They cover opening and closing a test object, copying and resetting data, existence
 * checks and removal. A call-trace no-call flag can be set on a step, and shutdown takes a module.
 */
package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;

import java.util.List;

public interface ITestDatabaseService {

	public void shutdown(Module module);


	public void open(TestObject to);


	public void close(TestObject to);


	public void copyTestData(TestItem<?> source, TestItem<?> destination);


	public void copyTestObject(TestObject source, TestObject destination);


	public void resetTestObject(TestObject to);


	public boolean exists(TestItem<?> item);


	public void setCallTraceNoCall(TestStep step, boolean call_trace_no_call);


	public void removeTestData(TestItem<?> item);


	public void removeTestData(List<TestItem<?>> items);


	public void removeCTETestData(TestObject to);
}
