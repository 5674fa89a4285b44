package com.obbebex.tessy.coverageviewer.model.code;

import com.obbebex.tessy.coverageviewer.misc.ArrayHelper;

import java.util.Collection;
import java.util.HashMap;

/**
 * Branch data is held in three parallel arrays that share one index; the first listpointer entries
 * are valid, and all three must be grown, sorted and written together.
 */
public class Teststep {

	
	private String id;

	/**
	 * Growth factor on overflow, e.g. 100 becomes 150, then 225.
	 */
	private final static double LOAD_FACTOR = 1.5;
	private static final int INITIAL_SIZE = 100;

	private int[] branchDataIds = new int[INITIAL_SIZE];
	private int[] branchDataCount = new int[INITIAL_SIZE];
	private int[] branchDataFallThrough = new int[INITIAL_SIZE];

	private int listpointer = 0;
	private HashMap<String, FunctionReference> functions;
	/**
	 * Cleared by every add, so the next lookup sorts once before binary searching.
	 */
	private boolean sorted = false;

	/**
	 * Adds another branch to this list.
	 * 
	 * @param branchId
	 * @param count
	 * @param fallThrough
	 */
	private void add(int branchId, int count, int fallThrough) {
		// A new element can break the order the binary search relies on.
		sorted = false; // we have a new element, it's not sorted anymore
		if (listpointer >= branchDataIds.length) { // we should resize
			// Each array is grown by the same factor so indexes stay aligned.
			branchDataIds = ArrayHelper.copyOf(branchDataIds,
					(int) (branchDataIds.length * LOAD_FACTOR)); // Copy and resize
			branchDataCount = ArrayHelper.copyOf(branchDataCount,
					(int) (branchDataCount.length * LOAD_FACTOR));
			branchDataFallThrough = ArrayHelper.copyOf(branchDataFallThrough,
					(int) (branchDataFallThrough.length * LOAD_FACTOR));
		}

		branchDataIds[listpointer] = branchId;
		branchDataCount[listpointer] = count;
		branchDataFallThrough[listpointer] = fallThrough;

		listpointer++;
	}

	/**
	 * This method is used to get a BranchReference to a special Branch. Search
	 * is performed by using the branch ID.
	 * 
	 * @param branchId
	 *            the branches ID.
	 * @return the BranchReference or null if there is no branch with id
	 *         <b>branchId</b>.
	 */
	public BranchReference getBranchByID(int branchId) {

		// Sorts all three arrays by ID over [0, listpointer) so counts and flags follow their IDs.
		if (sorted == false) { // List is not sorted - sort it
			ArrayHelper.sort1(branchDataIds, branchDataCount,
					branchDataFallThrough, 0, listpointer);
			sorted = true;
		}

		int index = ArrayHelper.binarySearch(branchDataIds, 0, listpointer,
				branchId);

		// A negative search result means the ID is absent.
		if (index < 0) {
			return null;
		} else {
			return getBranchAtIndex(index);
		}
	}

	/**
	 * This method is used to get the index of a special Branch. Search is
	 * performed by using the branch ID.
	 * 
	 * @param branchId
	 *            the branches ID.
	 * @return the index or a negative value if there is no branch with id
	 *         <b>branchId</b>.
	 */
	private int getBranchIndexByID(int branchId) {

		// Same lazy sort as in getBranchByID; the returned index is only valid until the next add.
		if (sorted == false) { // List is not sorted - sort it
			ArrayHelper.sort1(branchDataIds, branchDataCount,
					branchDataFallThrough, 0, listpointer);
			sorted = true;
		}

		return ArrayHelper.binarySearch(branchDataIds, 0, listpointer,
				branchId);

	};

	/**
	 * This method is used to get a BranchReference to a special Branch. May
	 * throw an ArrayIndexOutOfBoundsException
	 * 
	 * @param index
	 *            the branches index.
	 * @return the BranchReference
	 */
	public BranchReference getBranchAtIndex(int index) {

		// Only the upper bound is checked; a negative index fails on the array access.
		if (index >= listpointer) {
			throw new ArrayIndexOutOfBoundsException(index);
		}

		// Stored flag 1 maps to true, anything else to false.
		return new BranchReference(Integer.toString(branchDataIds[index]),
				branchDataCount[index], branchDataFallThrough[index] == 1);
	}

	public Teststep(String id) {
		this.id = id;
		functions = new HashMap<String, FunctionReference>();

	}

	public String getID() {
		return id;
	}

	/*###########################################
    Branch operations
    ###########################################*/
	/**
	 * Adds a new Branch/Decision to this Teststep. If an entry with the same ID
	 * exists the tested times will be added to the existing count and the fall
	 * through attribute will be updated.
	 * 
	 * @param branchId
	 *            the decision' ID.
	 * @param count
	 *            the tested times of this branch.
	 * @param fallThrough
	 *            wether this branch is a fall through branch or not.
	 */
	public void addBranch(String branchId, String count, String fallThrough) {

		// Only the exact string "1" counts as fall-through; null or any other value gives 0.
		int flag = 0;

		if (fallThrough != null && fallThrough.equals("1")) {
			flag = 1;
		}

		// A non-numeric branchId or count throws NumberFormatException.
		int branchNumber = Integer.parseInt(branchId);
		int index = getBranchIndexByID(branchNumber);

		// A new fall-through branch is dropped entirely, so every added entry starts with flag 0.
		if (index < 0) {
			// Does not exist
			if (flag == 0) // Only new branches that are not fall through are added
				add(branchNumber, Integer.parseInt(count), flag);

		} else {

			// A fall-through report leaves the count as is.
			if (flag == 0) // Only change count if not fall through
				branchDataCount[index] += Integer.parseInt(count);

			/*
			 * Only change fallthrough value if necessary
			 */
			if (branchDataFallThrough[index] != 0) {
				branchDataFallThrough[index] = flag;
			}

		}
	}

	/**
	 * Returns a list containing only unique branch IDs
	 * 
	 * @return a copy of the branch IDs.
	 */
	public int[] getRawIDList() {
		// Copies just the used part; IDs come out sorted only if a lookup has run since the last
		// add.
		return ArrayHelper.copyOf(branchDataIds, listpointer);
	}

	/**
	 * Returns wether the branch with this index is a fallthrough branch or not.
	 * May throw an ArrayIndexOutOfBoundsException
	 * 
	 * @param index
	 * @return true if the branch is a fallthrough branch.
	 */

	public boolean isFallThrough(int index) {
		// Unlike getBranchAtIndex, index == listpointer passes this check and reads an unused
		// slot.
		if (index > listpointer) {
			throw new ArrayIndexOutOfBoundsException(index);
		}

		if (branchDataFallThrough[index] == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Returns a BranchReference to the branch specified by its ID. Is currently
	 * a wrapper to getBranchByID(int branchId). {@link #getBranchByID(int)}
	 * 
	 * @param branchId
	 * @return the BranchReference or null if there is no such branch.
	 */
	public BranchReference getBranchByID(String branchId) {
		// Throws NumberFormatException for a non-numeric ID.
		return getBranchByID(Integer.parseInt(branchId));
	}

	/*##############################################
    Function operations
    ################################################*/
	/**
	 * Adds a new Function reference to this Teststep. Overrides old values.
	 * 
	 * @param functionId
	 * @param count
	 */
	public void addFunction(String functionId, String count) {
		// A repeated functionId replaces the earlier count instead of adding to it.
		functions.put(functionId, new FunctionReference(functionId,
				Integer.parseInt(count)));
	}

	/**
	 * Returns the list of all functions.
	 * 
	 * @return the function references.
	 */
	public Collection<FunctionReference> getFunctions() {
		// Returns the live map view, not a copy.
		return functions.values();
	}

	/**
	 * Gets a FunctionReference by its ID.
	 * 
	 * @param functionId
	 * @return the FunctionReference or null if there is none.
	 */
	public FunctionReference getFunctionByID(String functionId) {
		return functions.get(functionId);
	}

	/*##################################################
    Inner Classes for coverage data
    ##################################################*/

	public class BranchReference {
		private String id;
		private int iCount;
		private boolean bIsFallThrough = false;

		public BranchReference(String id, int iCount, boolean bIsFallThrough) {
			this.id = id;
			this.iCount = iCount;
			this.bIsFallThrough = bIsFallThrough;
		}

		public String getID() {
			return id;
		}

		public int getCount() {
			return iCount;
		}

		public boolean isFallThrough() {
			return bIsFallThrough;
		}

	}

	public class FunctionReference {
		private String id;
		private int iCount;

		public FunctionReference(String id, int iCount) {
			this.id = id;
			this.iCount = iCount;
		}

		public String getID() {
			return id;
		}

		public int getCount() {
			return iCount;
		}

	}

}
