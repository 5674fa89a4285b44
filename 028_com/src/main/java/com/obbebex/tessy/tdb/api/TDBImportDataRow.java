package com.obbebex.tessy.tdb.api;

import java.util.LinkedList;
import java.util.List;

/**
 * Object which holds the data provided by one single row of an import data file.
 */
public class TDBImportDataRow
{
    private long fTestCaseNumber;
    private long fTestStepNumber;
    /**
     * Holds a TDBValue or a TDBInterfaceObject placeholder for a dynamic or array object, in
     * column order.
     */
    public List<Object>/*<TDBValue or TDBInterfaceObject-Placeholder for dyn/array>*/ fValueList;

    /**
     * Constructor.
     */
    public TDBImportDataRow(long testcaseNumber, long teststepNumber)
    {
        this.fTestCaseNumber = testcaseNumber;
        this.fTestStepNumber = teststepNumber;
        this.fValueList = new LinkedList<Object>();
    }

    /**
     * Replaces a placeholder by a value.
     *
     * @param placeHolder
     * @param value
     */
    public void replaceValue(TDBInterfaceObject placeHolder, TDBValue value)
    {
        // Uses equals, so the first element equal to the placeholder is replaced.
        int position = fValueList.indexOf(placeHolder);

        // Not found directly: look for an import column whose wrapped object equals the
        // placeholder.
        if(-1 == position )
        {
            // fall back to an import column wrapping the placeholder
            for (Object o : fValueList)
            {
                if( (o instanceof TDBImportDataColumn))
                {
                    TDBInterfaceObject ifobject = ((TDBImportDataColumn)o).getfInterfaceObject();
                    if( ifobject != null && ifobject.equals( placeHolder ) )
                    {
                        position = fValueList.indexOf(o);
                        break;
                    }
                }
            }

            if(-1 == position )
            {
                // Unchecked, so a placeholder that cannot be resolved stops the whole import of
                // the row.
                throw new RuntimeException("Resolving pointer to dynamic object failed: " + placeHolder.getQualifiedName());
            }
        }
        // The value takes over that slot; the order of the list is kept.
        fValueList.set(position, value);
    }


    public void addValue(TDBValue value)
    {
        fValueList.add(value);
    }


    /**
     * Reserves a position to be filled later through replaceValue.
     */
    public void addPlaceHolder(TDBInterfaceObject object)
    {
        fValueList.add(object);
    }


    public long getTestCaseNumber()
    {
        return fTestCaseNumber;
    }

    public long getTestStepNumber()
    {
        return fTestStepNumber;
    }

    /**
     * Returns the list of values provided by this row.
     *
     * @return A list of values in the order as provided by this row. List may contain "null" elements if no value was provided for a column.
     */
    public List<TDBValue> getValues()
    {
        // Returns a new list, so changes to it do not affect this row.
        List<TDBValue> list = new LinkedList<TDBValue>();

        for (Object o : this.fValueList)
        {
            if(o instanceof TDBValue)
            {
                list.add((TDBValue)o);
            }
            else
            {
                // Placeholders that were never resolved appear as null, which keeps column
                // positions aligned.
                list.add(null);
            }
        }
        return list;
    }

    @Override
    public String toString()
    {
        return "<" + fTestCaseNumber + "."  + fTestStepNumber + ": " + fValueList +">";
    }

}
