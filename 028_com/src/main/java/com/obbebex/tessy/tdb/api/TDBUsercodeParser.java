/*
 * Parses usercode text: it converts a TessyObject with a test-item mapping and returns
 * declarations, definitions, per-item prolog and epilog, and stub functions.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;

import java.util.Map;

public interface TDBUsercodeParser {

	public void convert(TessyObject<?> tessyObject, Map<TestItem<?>, TestItem<?>> tiMap);

	public String getDeclarations();

	public String getDefinitions();

	public String getProlog(TestItem<?> testItem);

	public String getEpilog(TestItem<?> testItem);

	public Map<String, String> getStubFunctions();

	public void commit();

	/**
	 * Both parse overloads take a TDBProvider section and representation plus a new length and
	 * return a String; only this one also takes a start index.
	 */
	public String parse(TDBProvider.Section section, TDBProvider.Representation representation, int startIndex, int newLength, String usercode);

	public String parse(TDBProvider.Section section, TDBProvider.Representation representation, int newLength, String usercode);

	public void reset(TestObject testObject);

}
