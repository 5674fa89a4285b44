/*
 * Supplies a comparator that orders reference items by test definition name, then procedure name,
 * then the number in the item name.
 */
package com.obbebex.tessy.application.helper;

import com.obbebex.ite.procedure.api.ReferenceItem;

import java.util.Comparator;

public class ReferenceItemHelper {

	private static final String TEST_CASE = "Test Case ";

	public static Comparator<? super ReferenceItem> getComparator() {
		Comparator<ReferenceItem> comp = new Comparator<ReferenceItem>() {
			@Override
			public int compare(ReferenceItem o1, ReferenceItem o2) {
				ReferenceItem ref1 = o1;
				ReferenceItem ref2 = o2;

				String module1 = ref1.getProcedure().getTestDefinition()
						.getName();
				String module2 = ref2.getProcedure().getTestDefinition()
						.getName();
				String testobject1 = ref1.getProcedure().getName();
				String testobject2 = ref2.getProcedure().getName();
				String s1 = ref1.getName();
				String s2 = ref2.getName();

				try {

					int compareResult = module1.compareTo(module2);
					if (compareResult != 0) {
						return compareResult;
					}

					compareResult = testobject1.compareTo(testobject2);
					if (compareResult != 0) {
						return compareResult;
					}

					// The prefix is cut from both names when the first one has it, so "Test Case
					// 2" sorts before "Test Case 10" by number rather than as text.
					if (s1.startsWith(TEST_CASE)) {
						s1 = s1.substring(TEST_CASE.length());
						s2 = s2.substring(TEST_CASE.length());
					}

					int i1 = Integer.parseInt(s1);
					int i2 = Integer.parseInt(s2);

					return i1 - i2;
				} catch (Exception nfe) {
					return 0;
				}
			}
		};

		return comp;
	}

}
