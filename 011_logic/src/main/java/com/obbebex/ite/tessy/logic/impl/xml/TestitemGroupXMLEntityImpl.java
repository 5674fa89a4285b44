/*
 * Represents a node in the test item tree that can hold test cases and nested groups, storing its
 * children through a container delegate. The create methods take a fresh id from the test object,
 * build the child with this group as its parent and append it. toXML writes the group's own fields
 * and then each child's XML in list order. A state change is applied to this node first, then
 * pushed down to every child or up to a parent group.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.TestcaseXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemContainerXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemGroupXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemXMLEntity;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestitemGroupXMLEntityImpl extends TestitemXMLEntityImpl  implements TestitemGroupXMLEntity  {
	//= attributes 
	TestitemContainerXMLEntityImpl fContainerDelegate = new TestitemContainerXMLEntityImpl();
	
	//==properties 

	//empty constructor (main)
	TestitemGroupXMLEntityImpl(TestitemContainerXMLEntity aParent, long aId) {
		super(aParent, aId);
	}

	//loader
	TestitemGroupXMLEntityImpl(TestitemContainerXMLEntity aParent, Element aNode) {
		super(aParent, aNode);
		//TODO
	}

	Element toXML(Document aDocument)
	{
		Element li = aDocument.createElement("testitemgroup");
		super.toXML(li);

		for(TestitemXMLEntity item : this.getTestitemList())
		{
			li.appendChild(((TestitemXMLEntityImpl)item).toXML(aDocument));
		}//for

		return li;
	}

	//TODO overload (return Groups)
	public TestcaseXMLEntity createTestcase()
	{
		long newTcId = this.getTestobject().nextChildId(); //get new child id
		TestcaseXMLEntity newTc = new TestcaseXMLEntityImpl(this, newTcId);

		addTestitem(newTc);
		return newTc;
	}

	public TestitemGroupXMLEntity createTestitemGroup()
	{
		long newTigId = this.getTestobject().nextChildId(); //get new child id
		TestitemGroupXMLEntity newTig = new TestitemGroupXMLEntityImpl(this, newTigId);

		addTestitem(newTig);
		return newTig;
	}

	//==properties
	//==testitem container
	public TestitemXMLEntity addTestitem(TestitemXMLEntity aTestitem)
	{
		return this.fContainerDelegate.addTestitem(aTestitem);
	}

	public List<? extends TestitemXMLEntity> getTestitemList()
	{
		return this.fContainerDelegate.getTestitemList();
	}

	public void removeTestitem(TestitemXMLEntity aTestitem)
	{
		this.fContainerDelegate.removeTestitem(aTestitem);
	}

	//= testitem methods
	@Override
	protected void setTestitemStateImpl(long aState, long aStateMask, StateUpdateDirection aDirection) 
	{
		// The bits in aStateMask are cleared first, so only aState's bits stay set inside the
		// mask. For example, with mask 0x0F and state 0x03, an old value of 0x1C becomes 0x10 and
		// then 0x13.
		fStateMask &= ~aStateMask;
		fStateMask |= aState;
		if(aDirection == StateUpdateDirection.DOWN)
		{
			for(TestitemXMLEntity child : this.getTestitemList())
			{
				((TestitemXMLEntityImpl)child).setTestitemStateImpl(aState, aStateMask, aDirection);
			}//for
		}
		else if(aDirection == StateUpdateDirection.UP)
		{
			// Upward propagation stops at the first parent that is not a group.
			if(getParent() instanceof TestitemGroupXMLEntityImpl)
				((TestitemGroupXMLEntityImpl)getParent()).setTestitemStateImpl(aState, aStateMask, aDirection);
		}

	}

}
