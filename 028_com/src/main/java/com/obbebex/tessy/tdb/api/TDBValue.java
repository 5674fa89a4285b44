/*
 * Serializable value for one interface object. It holds flag bits, an evaluation mode, a result,
 * and input, expected and actual strings selected by DataType, and it saves itself into a
 * TestDatabase.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.io.Serializable;

public interface TDBValue extends Serializable {

    /**
     * Each flag is a single bit (1, 2, 4, 8, 16, 32), so flags combine with | and are tested with
     * & on the one int that getFlags and setFlags exchange.
     */
    public static final int VALUE_FLAG_FROM_CTE = 1;

    public static final int VALUE_FLAG_DEFINE = 2;

    public static final int VALUE_FLAG_VECTOR = 4;

    public static final int VALUE_FLAG_EMPTY = 8;

    public static final int VALUE_FLAG_PASSED = 16;

    public static final int VALUE_FLAG_FAILED = 32;

	/**
	 * Mask of both result bits: 16 | 32 = 48. For example, flags 20 (VECTOR 4 plus PASSED 16)
	 * masked with 48 leaves 16.
	 */
	public static final int VALUE_FLAGS_RESULT = VALUE_FLAG_PASSED| VALUE_FLAG_FAILED;
 
    public static final String UNKNOWN_VALUE = "*unknown*";

    public static final String IGNORE_VALUE = "*none*";

    public static final String MIN_VALUE = "*min*";

    public static final String MAX_VALUE = "*max*";

    public static final String MIN_PLUS_ONE_VALUE = "*min+1*";

    public static final String MAX_MINUS_ONE_VALUE = "*max-1*";

    public static final String EMPTY_VALUE = "-";

	public static final String NULL_VALUE = "NULL";

    public static final String DEFINE_SEPARATOR = "#";

    public static enum Result {NA, Passed, Failed};	

	
	public int getFlags();

	public void setFlags(int flags);

	public TDBEvaluationMode getEvaluationMode();

	public void setEvaluationMode(TDBEvaluationMode tdbEvaluationMode);

	public void setInputValue(String inputValue);

	public void setExpectedValue(String inputValue);

	public void clearActualValue();

	public void copyActualToExpected();

	public long getValueId();

	public long getTypeId();

	public boolean isIgnoreValue(TDBInterfaceObject tdb_interfaceObject);

	public boolean hasValue(DataType dataType);

	public String getValue(DataType dataType);

	public void save(TestDatabase testDatabase, DataType dataType, long previousTypeId, TDBObject tdbObject);

	boolean canModify();

	void setResult(Result result);

	public Result getResult();

	/**
	 * Redeclares Object.clone as public and returning TDBValue, so callers can call it without a
	 * cast.
	 */
	public TDBValue clone();

	public String getInputValue(TDBInterfaceObject tdb_interfaceObject, TDBConverter converter);

	public String getExpectedValue(TDBInterfaceObject tdb_interfaceObject, TDBConverter converter);

	public String getActualValue(TDBInterfaceObject tdbInterfaceObject, TDBConverter converter);

	public void setActualValue(TDBInterfaceObject object, TDBConverter converter, String value);

}
