/*
 * Data record for a dynamically created object, carrying a dimension and a name. Identity is
 * inherited from Data, so the name plays no part in equality or hashing.
 */
package com.obbebex.tessy.tdb.database;

public class Dynamic extends Data
{
    public Dynamic(long teststep_id, DataType data_type, long value_id, long type_id, int dimension, String name)
    {
        super(teststep_id, data_type, value_id, type_id);
        fDimension = dimension;
        fName = name;
    }

    /**
     * Copies the identity and dimension under a new name, with the test step id set to 0.
     */
    public Dynamic(Dynamic other, String name)
    {
        super(0, other.getDataType(), other.getValueId(), other.getTypeId());
        fDimension = other.fDimension;
        fName = name;
    }

    public int getDimension()
    {
        return fDimension;
    }

    public String getName()
    {
        return fName;
    }

    @Override
    public String toString()
    {
    	// Writes the text form "D valueId typeId dimension name"; a null name is appended as
    	// "null".
    	StringBuilder sb = new StringBuilder("D ");
    	sb.append(fValueId);
    	sb.append(' ');
		sb.append(fTypeId);
		sb.append(' ');
    	sb.append(fDimension);
    	sb.append(' ');
    	sb.append(fName);
    	return sb.toString();
    }

    private final int fDimension;
    private final String fName;
}
