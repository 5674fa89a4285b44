/*
 * Represents a test step inside a test case: it writes itself as a "teststep" XML element, takes
 * its numbers from the parent, and passes state-bit changes up to the parent, which it always
 * casts to the test case type.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.TestcaseXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemContainerXMLEntity;
import com.obbebex.ite.tessy.logic.api.TeststepXMLEntity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of teststep xml entity data.
 *
 */
public class TeststepXMLEntityImpl
	extends TestitemXMLEntityImpl
	implements TeststepXMLEntity
{
	

	TeststepXMLEntityImpl(TestitemContainerXMLEntity parent, long number)
	{
		super(parent, number);
	}
	
	TeststepXMLEntityImpl(TestitemContainerXMLEntity parent, Element element)
	{
		super(parent, element);
	}
	
	Element toXML(Document doc)
	{
		// The superclass writes the shared item data into the new element, and the test code child
		// is added only when the delegate returns one.
		Element res = doc.createElement("teststep");
		super.toXML(res);
		Element testcodeElement = fTestcodeDelegate.toXML(doc);
		if (testcodeElement != null) res.appendChild(testcodeElement);
		return res;
	}
	
	@Override
	public long getTestcaseNumber()
	{
		return (((TestcaseXMLEntity)getParent())).getTestcaseNumber();
	}

	@Override
	public long getTeststepNumber()
	{
		// Step numbers are 1-based positions in the parent's item list, so an item missing from
		// that list gets 0.
		return (((TestcaseXMLEntity)getParent())).getTestitemList().indexOf(this) + 1;
	}

	@Override
	public void testDataChanged(long mask)
	{
		// replaces the state bits 0xFF01 with the given mask and propagates upwards
		setTestitemStateImpl(mask, 65281L, StateUpdateDirection.UP);
	}
	
	@Override
	protected void setTestitemStateImpl(long mask, long maskOfStateBitsToChange,
			StateUpdateDirection stateUpdateDirection)
	{
		// Clears the selected bits, then ORs in the mask unfiltered; for example, state 0x00FF
		// with bits 0xFF01 and mask 0x0100 gives 0x00FE, then 0x01FE.
		fStateMask &= ~maskOfStateBitsToChange;
		fStateMask |= mask;
		// Only the UP direction forwards the same mask and bits to the parent test case.
		if (stateUpdateDirection == StateUpdateDirection.UP)
		{
			((TestcaseXMLEntityImpl)getParent()).setTestitemStateImpl(mask, maskOfStateBitsToChange, stateUpdateDirection);
		}
	}

}
