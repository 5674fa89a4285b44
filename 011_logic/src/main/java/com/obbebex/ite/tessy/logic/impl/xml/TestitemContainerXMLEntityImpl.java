/*
 * Keeps an ordered list of test items for the classes that delegate their container calls to it.
 * Items are appended without a duplicate check and removed by matching id.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.TestitemContainerXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemXMLEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TestitemContainerXMLEntityImpl implements TestitemContainerXMLEntity {

	//= attributes (serialized)
	private List<TestitemXMLEntity> fTestitemList = new ArrayList<TestitemXMLEntity>();
	
	//==testitem container
	public List<? extends TestitemXMLEntity> getTestitemList()
	{
		return Collections.unmodifiableList(fTestitemList);
	}

	public TestitemXMLEntity addTestitem(TestitemXMLEntity aTestitem)
	{
		this.fTestitemList.add(aTestitem);
		return aTestitem;
	}

	public void removeTestitem(TestitemXMLEntity aTestitem)
	{
		int oldItemIndex = -1;
		int testitemCount = 0;
		// Removal matches by getId, not by reference, so only the first item with an equal id is
		// removed; if no id matches, it throws.
		for(TestitemXMLEntity ti : fTestitemList)
		{
			if(aTestitem.getId() == ti.getId())
			{
				oldItemIndex = testitemCount;
				break;
			}
			++testitemCount;
		}//for
		if(-1 == oldItemIndex)
			throw new RuntimeException("not found");

		fTestitemList.remove(oldItemIndex);
	}

}
