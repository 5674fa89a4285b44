package com.obbebex.tessy.views.testitem.handler;

import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBValueGenerator;
import com.obbebex.tessy.tdb.database.DataType;

/**
 * Fills the input or expected values (the data type given) of an interface object and of all
 * its members with the values of a {@link TDBValueGenerator}. visit walks the whole object by
 * itself; of an array only the first element is filled unless the generator asks for all
 * elements. A value already defined is kept unless the generator overwrites test data. The
 * visitScalar, visitEnum and visitPointer methods answer true when they wrote a value.
 */
public class InitializeValueVisitor extends TDBTypedNodeVisitor
{
	private final TDBValueGenerator fGenerator;
	private final TDBTestdataProvider fProvider;
	private final DataType fDataType;

	public InitializeValueVisitor(TDBValueGenerator generator, TDBTestdataProvider provider, DataType data_type)
	{
		fGenerator = generator;
		fProvider = provider;
		fDataType = data_type;
	}

	public TDBTestdataProvider getProvider()
	{
		return fProvider;
	}

	@Override
	public boolean visit(TDBObject object)
	{
		// An array element is dispatched and descended through getArrayType() rather than through
		// itself.
		TDBObject walked = object instanceof TDBArrayElement ? ((TDBArrayElement) object).getArrayType() : object;

		// visitArray walks its own elements and returns false, so an array is not walked twice; a
		// null children list ends the descent.
		if (super.visit(walked) && walked.getChildren() != null)
		{
			for (TDBObject child : walked.getChildren())
				visit(child);
		}

		// Always false: the walk is complete here.
		return false;
	}

	@Override
	public boolean visitArray(TDBArray tdb_array)
	{
		TDBObjectList elements = tdb_array.getChildren();

		if (elements != null)
		{
			// Element 0 is always filled, the rest only when the generator asks for all elements;
			// an empty array fills nothing.
			for (int i = 0; i < elements.size() && (i == 0 || fGenerator.allArrayElements()); i++)
				visit(elements.get(i));
		}

		return false;
	}

	@Override
	public boolean visitScalar(TDBScalar tdb_scalar)
	{
		return setValue(tdb_scalar);
	}

	@Override
	public boolean visitEnum(TDBEnum tdb_enum)
	{
		return setValue(tdb_enum);
	}

	@Override
	public boolean visitPointer(TDBPointer tdb_pointer)
	{
		return setValue(tdb_pointer);
	}

	private boolean setValue(TDBInterfaceObject tdb_object)
	{
		// Checked before the generator is asked, so a kept value takes no generated value.
		if (!fGenerator.overwriteTestData() && isDefined(tdb_object))
			return false;

		TDBValue value = fGenerator.getValue(tdb_object);

		// A null value from the generator leaves the object as it is and counts as not written.
		if (value == null)
			return false;

		fProvider.setValue(tdb_object, fDataType, value);

		return true;
	}

	private boolean isDefined(TDBInterfaceObject tdb_object)
	{
		TDBValue value = fProvider.getValue(tdb_object);

		// Defined means a value of the data type being filled: an input value does not make the
		// expected value defined, nor the other way round.
		if (DataType.Expected == fDataType)
			return fProvider.getExpectedValue(tdb_object, value) != null;

		return fProvider.getInputValue(tdb_object, value) != null;
	}
}
