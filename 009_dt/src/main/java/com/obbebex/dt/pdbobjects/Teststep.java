/*
 * Collects one test step's values from a reference and a compare side and turns them into row data
 * sets. The values are input and expected result pairs, prologs, epilogs, a repeat count and a
 * call trace, and the class also decides whether the two sides differ. The add methods merge
 * single cells into name-keyed rows: five slots for inputs, results, prologs and epilogs, and nine
 * for call traces. The repeat count lives in a fixed three-slot array. finalizeData builds the
 * display vectors, which stay null until it runs, except the call trace vector created by the
 * constructor. evaluateState compares the same rows without building vectors, and the blank flags
 * replace a side with empty cells.
 */
package com.obbebex.dt.pdbobjects;

import com.obbebex.dt.models.CallTraceDataSet;
import com.obbebex.dt.models.DiffDataSet;
import com.obbebex.dt.models.InputResultDataSet;
import com.obbebex.dt.models.PrologEpilogDataSet;
import com.obbebex.dt.models.TableEntry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Teststep {

	/**
	 * Slot indexes into the five-element rows of hmInputResult: the name, then the reference input
	 * and expected value, then the compare input and expected value. Prolog and epilog rows use
	 * arrays of the same size, but only slots 0 to 2 are read.
	 */
	static final int NAME = 0;
	static final int REF_IN = 1;
	static final int REF_EX = 2;
	static final int COMP_IN = 3;
	static final int COMP_EX = 4;

	/**
	 * Base offsets into nine-element call trace rows. Slot 0 holds the time key, slots 1 to 4 the
	 * reference measure type, unit, function and value, and slots 5 to 8 the same four for the
	 * compare side.
	 */
	static final int CT_REF = 0;
	static final int CT_COMP = 4;

	private String id;
	private int iState;
	private boolean bRefBlank;
	private boolean bCompBlank;
	private HashMap<String, String[]> hmInputResult = new HashMap<String, String[]>();
	private HashMap<String, String[]> hmPrologs = new HashMap<String, String[]>();
	private HashMap<String, String[]> hmEpilogs = new HashMap<String, String[]>();
	private HashMap<String, String[]> hmCallTrace = new HashMap<String, String[]>();
	private Vector<PrologEpilogDataSet> vRepeatCount;
	private Vector<PrologEpilogDataSet> vPrologs;
	private Vector<PrologEpilogDataSet> vEpilogs;
	private Vector<CallTraceDataSet> vCallTraces;
	private Vector<InputResultDataSet> vInputResults;
	private boolean bEmpty = true;
	/**
	 * Holds the label, the reference count and the compare count; "-" marks a side that was never
	 * set.
	 */
	private String[] repeatCount = new String[3];

	public Teststep(String id, boolean bRefBlank, boolean bCompBlank) {
		this.id = id;
		this.bRefBlank = bRefBlank;
		this.bCompBlank = bCompBlank;
		repeatCount[0] = "Repeat Count";
		repeatCount[1] = "-";
		repeatCount[2] = "-";
		this.vCallTraces = new Vector<CallTraceDataSet>();
	}

	public String getId() {
		return id;
	}

	public int getState() {
		return iState;
	}

	/**
	 * Call after all values and blank flags are set. The prolog, epilog, input/result and repeat
	 * count vectors are replaced by new ones on each call.
	 */
	public void finalizeData() {
		buildPrologDataSets();
		buildEpilogDataSets();
		buildInputResultDataSets();
		buildRepeatCount();

		buildCallTraceDataSet(this.vCallTraces);
	}

	public void addCallTraceRef(int iTime, String sMeasureType,
			String sUnitName, String sFuncName, String sValue) {
		addCallTraceDataToHashMap(Integer.toString(iTime), sMeasureType,
				sUnitName, sFuncName, sValue, CT_REF);
	}

	public void addCallTraceComp(int iTime, String sMeasureType,
			String sLibName, String sFuncName, String sValue) {
		addCallTraceDataToHashMap(Integer.toString(iTime), sMeasureType,
				sLibName, sFuncName, sValue, CT_COMP);
	}

	/**
	 * The target is resized to the row count, and each row is placed at the index parsed from its
	 * time key, so keys must run from 0 to n-1 without gaps. Times 0,1,2 fill a size-3 vector,
	 * while times 0 and 5 give size 2 and placing the row at 5 throws
	 * ArrayIndexOutOfBoundsException. With a null target nothing is placed, and it returns
	 * STATE_DIFFERENCES at the first unequal row; otherwise it returns STATE_OK.
	 */
	public int buildCallTraceDataSet(Vector<CallTraceDataSet> target) {
		int iRc = TsElement.STATE_OK;
		Iterator<String[]> iterator = hmCallTrace.values().iterator();
		CallTraceDataSet ctDataSet = null;

		if (target != null) {
			target.setSize(hmCallTrace.values().size());
		}

		while (iterator.hasNext()) {
			ctDataSet = new CallTraceDataSet();
			String[] sa = iterator.next();
			// Each data set always has eight cells, four per side, and a blank side's four are
			// empty.
			if (!bRefBlank) {
				ctDataSet.addElement(new TableEntry(sa[CT_REF + 1]));
				ctDataSet.addElement(new TableEntry(sa[CT_REF + 2]));
				ctDataSet.addElement(new TableEntry(sa[CT_REF + 3]));
				ctDataSet.addElement(new TableEntry(sa[CT_REF + 4]));
			} else {
				ctDataSet.addElement(new TableEntry());
				ctDataSet.addElement(new TableEntry());
				ctDataSet.addElement(new TableEntry());
				ctDataSet.addElement(new TableEntry());
			}
			if (!bCompBlank) {
				ctDataSet.addElement(new TableEntry(sa[CT_COMP + 1]));
				ctDataSet.addElement(new TableEntry(sa[CT_COMP + 2]));
				ctDataSet.addElement(new TableEntry(sa[CT_COMP + 3]));
				ctDataSet.addElement(new TableEntry(sa[CT_COMP + 4]));
			} else {
				ctDataSet.addElement(new TableEntry());
				ctDataSet.addElement(new TableEntry());
				ctDataSet.addElement(new TableEntry());
				ctDataSet.addElement(new TableEntry());
			}

			if (ctDataSet.evaluateState() != DiffDataSet.STATE_EQUAL) {
				if (target == null) {
					return TsElement.STATE_DIFFERENCES;
				}
			}

			// the key is the call index, which gives the row position
			if (target != null) {
				target.setElementAt(ctDataSet, Integer.parseInt(sa[0]));
			}
		}

		return iRc;
	}

	/**
	 * A null value keeps the "-" placeholder but still marks the step as not empty.
	 */
	public void setRepeatCountRef(String sValue) {
		bEmpty = false;
		if (sValue != null)
			repeatCount[1] = sValue;
	}

	public void setRepeatCountComp(String sValue) {
		bEmpty = false;
		if (sValue != null)
			repeatCount[2] = sValue;
	}

	public Vector<PrologEpilogDataSet> getPrologs() {
		return vPrologs;
	}

	public Vector<PrologEpilogDataSet> getEpilogs() {
		return vEpilogs;
	}

	public Vector<InputResultDataSet> getInputResults() {
		return vInputResults;
	}

	public Vector<PrologEpilogDataSet> getRepeatCount() {
		return vRepeatCount;
	}

	public Vector<CallTraceDataSet> getCallTraces() {
		return vCallTraces;
	}

	public void addProlog(String key, String sValue, int iType) {
		addToHashMap(hmPrologs, key, sValue, iType);
	}

	public void addEpilog(String key, String sValue, int iType) {
		addToHashMap(hmEpilogs, key, sValue, iType);
	}

	/**
	 * The four fields of one side go into the consecutive slots after iType. For example,
	 * addCallTraceComp(3,"t","lib","f","v") fills slots 5 to 8 of row "3" and leaves any reference
	 * values already stored under "3" intact.
	 */
	private void addCallTraceDataToHashMap(String key, String sMeasureType,
			String sUnitName, String sFuncName, String sValue, int iType) {

		bEmpty = false;
		String[] sa = null;
		if (key != null) {
			sa = hmCallTrace.get(key);
		}
		if (sa == null) {
			sa = new String[9];
		}
		sa[CT_REF + NAME] = key; // index
		sa[iType + 1] = sMeasureType;
		sa[iType + 2] = sUnitName;
		sa[iType + 3] = sFuncName;
		sa[iType + 4] = sValue;

		hmCallTrace.put(key, sa);
	}

	/**
	 * Works like the three-slot merge in the other element classes but with five slots. A null key
	 * always starts a new row, and iType must be 0 to 4.
	 */
	private void addToHashMap(HashMap<String, String[]> hashmap, String key,
			String sValue, int iType) {
		bEmpty = false;
		String[] sa = null;
		if (key != null) {
			sa = hashmap.get(key);
		}
		if (sa == null) {
			sa = new String[5];
			sa[0] = key;
		}
		sa[iType] = sValue;
		hashmap.put(key, sa);
	}

	public void addCompInput(String key, String sValue) {
		addToHashMap(hmInputResult, key, sValue, COMP_IN);
	}

	public void addRefInput(String key, String sValue) {
		addToHashMap(hmInputResult, key, sValue, REF_IN);
	}

	public void addCompResult(String key, String sValue, String sLibName,
			String sFuncName) {
		addToHashMap(hmInputResult, key, sValue, COMP_EX);
	}

	public void addRefResult(String key, String sValue, String sLibName,
			String sFuncName) {
		addToHashMap(hmInputResult, key, sValue, REF_EX);
	}

	/**
	 * A new vector is built on every call. It stays empty when neither side set a count, and
	 * otherwise holds one three-cell row.
	 */
	public void buildRepeatCount() {
		vRepeatCount = new Vector<PrologEpilogDataSet>();
		PrologEpilogDataSet proEpiDataSet = new PrologEpilogDataSet();

		// if both are empty, so just return empty vector
		if (repeatCount[1].equals("-")
				&& repeatCount[2].equals("-")) {
			return;
		}

		proEpiDataSet.addElement(new TableEntry(repeatCount[NAME]));
		if (!bRefBlank) {
			proEpiDataSet.addElement(new TableEntry(repeatCount[1]));
		} else {
			proEpiDataSet.addElement(new TableEntry());
		}
		if (!bCompBlank) {
			proEpiDataSet.addElement(new TableEntry(repeatCount[2]));
		} else {
			proEpiDataSet.addElement(new TableEntry());
		}
		proEpiDataSet.evaluateState();
		vRepeatCount.addElement(proEpiDataSet);
	}

	/**
	 * Both blank gives STATE_REF_MISS because the reference flag is tested first. The checks then
	 * run in order (inputs and results, prologs, epilogs, repeat count, call trace) and stop at
	 * the first difference. A NullPointerException raised in any of them is printed and reported
	 * as STATE_EMPTY.
	 */
	public int evaluateState() {

		if (bRefBlank == true) {
			return TsElement.STATE_REF_MISS;
		} else if (bCompBlank == true) {
			return TsElement.STATE_COMP_MISS;
		}
		try {
			if (processInputResultIteratorForDiff(hmInputResult.values()
					.iterator()) != TsElement.STATE_OK) {
				return TsElement.STATE_DIFFERENCES;
			}

			if (processPrologEpilogIteratorForDiff(hmPrologs.values()
					.iterator()) != TsElement.STATE_OK) {
				return TsElement.STATE_DIFFERENCES;
			}

			if (processPrologEpilogIteratorForDiff(hmEpilogs.values()
					.iterator()) != TsElement.STATE_OK) {
				return TsElement.STATE_DIFFERENCES;
			}

			// Compared as raw strings, so a count set on only one side, e.g. "3" against "-",
			// counts as a difference.
			if (!repeatCount[1].equals(repeatCount[2])) {
				return TsElement.STATE_DIFFERENCES;
			}

			if (buildCallTraceDataSet(null) != TsElement.STATE_OK) {
				return TsElement.STATE_DIFFERENCES;
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			return TsElement.STATE_EMPTY;
		}
		return TsElement.STATE_OK;
	}

	/**
	 * Returns STATE_DIFFERENCES at the first row whose five-cell data set is not STATE_EQUAL,
	 * otherwise STATE_OK; an empty iterator gives STATE_OK.
	 */
	public int processInputResultIteratorForDiff(
			Iterator<String[]> inputResultIterator) {
		while (inputResultIterator.hasNext()) {
			InputResultDataSet inResDataSet = new InputResultDataSet(5);
			String[] sa = inputResultIterator.next();
			inResDataSet.addElement(new TableEntry(sa[NAME]));
			if (!bRefBlank) {
				inResDataSet.addElement(new TableEntry(sa[REF_IN]));
				inResDataSet.addElement(new TableEntry(sa[REF_EX]));
			} else {
				inResDataSet.addElement(new TableEntry());
				inResDataSet.addElement(new TableEntry());
			}
			if (!bCompBlank) {
				inResDataSet.addElement(new TableEntry(sa[COMP_IN]));
				inResDataSet.addElement(new TableEntry(sa[COMP_EX]));
			} else {
				inResDataSet.addElement(new TableEntry());
				inResDataSet.addElement(new TableEntry());
			}

			if (inResDataSet.evaluateState() != DiffDataSet.STATE_EQUAL) {
				return TsElement.STATE_DIFFERENCES;
			}
		}

		return TsElement.STATE_OK;
	}

	private int processPrologEpilogIteratorForDiff(
			Iterator<String[]> iterator) {
		while (iterator.hasNext()) {
			PrologEpilogDataSet proEpiDataSet = new PrologEpilogDataSet();
			String[] sa = iterator.next();
			proEpiDataSet.addElement(new TableEntry(sa[NAME]));
			if (!bRefBlank) {
				proEpiDataSet.addElement(new TableEntry(sa[1]));
			} else {
				proEpiDataSet.addElement(new TableEntry());
			}
			if (!bCompBlank) {
				proEpiDataSet.addElement(new TableEntry(sa[2]));
			} else {
				proEpiDataSet.addElement(new TableEntry());
			}
			if (proEpiDataSet.evaluateState() != DiffDataSet.STATE_EQUAL) {
				return TsElement.STATE_DIFFERENCES;
			}
		}

		return TsElement.STATE_OK;
	}

	public void buildPrologDataSets() {
		vPrologs = processPrologEpilogIteratorForContent(hmPrologs.values()
				.iterator());
		return;
	}

	public void buildEpilogDataSets() {
		vEpilogs = processPrologEpilogIteratorForContent(hmEpilogs.values()
				.iterator());
		return;
	}

	/**
	 * Every row is kept whatever its state, and evaluateState runs on each data set before it is
	 * added.
	 */
	private Vector<PrologEpilogDataSet> processPrologEpilogIteratorForContent(
			Iterator<String[]> iterator) {
		Vector<PrologEpilogDataSet> vTargetVector = new Vector<PrologEpilogDataSet>();
		while (iterator.hasNext()) {
			PrologEpilogDataSet proEpiDataSet = new PrologEpilogDataSet();
			String[] sa = iterator.next();
			proEpiDataSet.addElement(new TableEntry(sa[NAME]));
			if (!bRefBlank) {
				proEpiDataSet.addElement(new TableEntry(sa[1]));
			} else {
				proEpiDataSet.addElement(new TableEntry());
			}
			if (!bCompBlank) {
				proEpiDataSet.addElement(new TableEntry(sa[2]));
			} else {
				proEpiDataSet.addElement(new TableEntry());
			}

			proEpiDataSet.evaluateState();
			vTargetVector.addElement(proEpiDataSet);
		}
		return vTargetVector;
	}

	/**
	 * Builds the input/result data sets from the collected values; reference
	 * or compare columns stay empty when that side is blank.
	 */
	public void buildInputResultDataSets() {
		// Each data set has five cells: the name, then the input and expected value for each side.
		// Rows are kept whether equal or not, and the vector is replaced on every call.
		vInputResults = new Vector<InputResultDataSet>();
		Iterator<String[]> iterator = hmInputResult.values().iterator();

		String[] dataSets;
		while (iterator.hasNext()) {
			InputResultDataSet inResDataSet = new InputResultDataSet(5);
			dataSets = iterator.next();
			inResDataSet.addElement(new TableEntry(dataSets[NAME]));
			if (!bRefBlank) {
				inResDataSet.addElement(new TableEntry(dataSets[REF_IN]));
				inResDataSet.addElement(new TableEntry(dataSets[REF_EX]));
			} else {
				inResDataSet.addElement(new TableEntry());
				inResDataSet.addElement(new TableEntry());
			}
			if (!bCompBlank) {
				inResDataSet.addElement(new TableEntry(dataSets[COMP_IN]));
				inResDataSet.addElement(new TableEntry(dataSets[COMP_EX]));
			} else {
				inResDataSet.addElement(new TableEntry());
				inResDataSet.addElement(new TableEntry());
			}

			inResDataSet.evaluateState();
			vInputResults.addElement(inResDataSet);
		}
		return;
	}

	public boolean isEmpty() {
		return bEmpty;
	}

}
