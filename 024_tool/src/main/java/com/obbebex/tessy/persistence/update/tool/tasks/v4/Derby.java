/*
 * Clears two driver bits in the STATE_1 flags of each BASE row that belongs to a test object,
 * rewriting each row with its own UPDATE.
 */
package com.obbebex.tessy.persistence.update.tool.tasks.v4;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class Derby extends AbstractUpdate
{

	// mask that clears the two driver flag bits
	private static final long FLAGS = ~0x0000030000000000L;

	@Override
	protected void removeDriverFlags(EntityManager entityManager)
	{
		final Query query = entityManager.createNativeQuery("SELECT BASE_ID, STATE_1 FROM BASE WHERE BASE_ID IN (SELECT BASE_ID FROM TESTOBJECT)");
		
		final List<Object[]> results = query.getResultList();
		
		for(final Object[] result:results)
		{
			final long id = (long) result[0];
			// ANDing with the mask zeroes bits 40 and 41 and keeps all other bits, so
			// 0x0000030000000005 becomes 0x5.
			final long flags = (long) result[1] & FLAGS;
			
			entityManager.createNativeQuery(String.format("UPDATE BASE SET STATE_1 = %d WHERE BASE_ID = %d",flags,id)).executeUpdate();
		}
	}

}
