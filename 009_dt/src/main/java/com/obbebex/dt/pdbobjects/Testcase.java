/*
 * Collects a test case's prolog and epilog values from a reference and a compare side and turns
 * them into row data sets. addProlog and addEpilog merge single cells into name-keyed three-slot
 * rows. finalizeData converts those rows into the prolog and epilog vectors, and evaluateState
 * runs the same row builder without a target to test whether the sides agree. The blank flags
 * choose which side is replaced by empty cells, so they should be set before either call.
 */
package com.obbebex.dt.pdbobjects;

import com.obbebex.dt.models.DiffDataSet;
import com.obbebex.dt.models.PrologEpilogDataSet;
import com.obbebex.dt.models.TableEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Testcase {

	/**
	 * Slot indexes into each three-element row of hmPrologs and hmEpilogs; they are also the only
	 * valid iType values for addProlog and addEpilog.
	 */
	public static final int NAME = 0;
	public static final int REF = 1;
	public static final int COMP = 2;

	private HashMap<String,Teststep> hmTeststeps;
	private HashMap<String,String[]> hmPrologs = new HashMap<String,String[]>();
	private HashMap<String,String[]> hmEpilogs = new HashMap<String,String[]>();
	private Vector<PrologEpilogDataSet> vPrologs;
	private Vector<PrologEpilogDataSet> vEpilogs;
	boolean bRefBlank;
	boolean bCompBlank;
	private String id;
	private String sSpecification;
	private boolean bEmpty = true;

	public Testcase(String id, String sSpecification, boolean bRefBlank, boolean bCompBlank) {
		hmTeststeps = new HashMap<String,Teststep>();
		vPrologs = new Vector<PrologEpilogDataSet>();
		vEpilogs = new Vector<PrologEpilogDataSet>();
		this.id = id;
		this.sSpecification = sSpecification;
		this.bRefBlank = bRefBlank;
		this.bCompBlank = bCompBlank;
	}
	
	public void addTeststep(Teststep teststep) {
		 hmTeststeps.put(teststep.getId(), teststep);
	}
	
	public String getId() {
		return id;
	}
	
	public String getSpecification() {
		return sSpecification;
	}
	
	public Collection<Teststep> getTeststeps() {
		return hmTeststeps.values();
	}
	
	public Teststep getTetstep(String id) {
		return  hmTeststeps.get(id);
	}
	
	/**
	 * The vectors are not cleared first, so each further call appends every row to them again.
	 */
	public void finalizeData() {
		buildPrologDataSets();
		buildEpilogDataSets();
	}

	public Vector<PrologEpilogDataSet> getPrologs() {
		return vPrologs;
	}
	
	public Vector<PrologEpilogDataSet> getEpilogs() {
		return vEpilogs;
	}
	
	public void setRefBlank(boolean bRefBlank) {
		this.bRefBlank = bRefBlank;
	}
	
	public void setCompBlank(boolean bCompBlank) {
		this.bCompBlank = bCompBlank;
	}
	
	public void addProlog(String key, String sValue, int iType){
		addToHashMap(hmPrologs,key, sValue,iType);
	}
	
	public void addEpilog(String key, String sValue, int iType){
		addToHashMap(hmEpilogs,key, sValue,iType);
	}
	
	/**
	 * The first value for a key creates the row with the key in slot NAME, and later calls fill
	 * the other slots: addProlog("x","1",REF) then addProlog("x","2",COMP) gives {"x","1","2"}. A
	 * null key skips the lookup, so each such call starts a new row. An iType outside 0 to 2
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void addToHashMap(HashMap<String,String[]> hashmap, String key, String sValue, int iType){
		bEmpty = false;
		String[] sa = null;
		if(key != null)
			sa = hashmap.get(key);
		if(sa == null){
			sa = new String[3];
			sa[0] = key;
		}
		sa[iType] = sValue;
		hashmap.put(key, sa);
	}
	
	public int evaluateState() {
	
		// The reference flag is tested first, so when both sides are blank the result is
		// STATE_REF_MISS.
		if(bRefBlank == true){
			return TsElement.STATE_REF_MISS;
		} else if(bCompBlank == true){
			return TsElement.STATE_COMP_MISS;
		}
		// Only prologs and epilogs are compared; the stored test steps do not affect the result.
		if (processHmIteratorForContent(null,hmPrologs.values().iterator()) != TsElement.STATE_OK){
			return TsElement.STATE_DIFFERENCES;
		}
		if (processHmIteratorForContent(null,hmEpilogs.values().iterator()) != TsElement.STATE_OK){
			return TsElement.STATE_DIFFERENCES;
		}
		return TsElement.STATE_OK;
	}


	public void buildPrologDataSets() {
		processHmIteratorForContent(vPrologs, hmPrologs.values().iterator());
		return;
	}

	public void buildEpilogDataSets() {
		processHmIteratorForContent(vEpilogs, hmEpilogs.values().iterator());
		return;
	}
	
	/**
	 * With a null target it acts as a comparison and returns STATE_DIFFERENCES at the first row
	 * whose data set is not STATE_EQUAL. With a target it appends every row, equal or not, and
	 * returns STATE_OK.
	 */
	private int processHmIteratorForContent(Vector<PrologEpilogDataSet> vTargetVector, Iterator<String[]> iterator) {
		int iRc = TsElement.STATE_OK;
		while(iterator.hasNext()){
			PrologEpilogDataSet proEpiDataSet = new PrologEpilogDataSet();
			String[] sa = iterator.next();
			proEpiDataSet.addElement(new TableEntry(sa[NAME]));
			if(!bRefBlank){
				proEpiDataSet.addElement(new TableEntry(sa[REF]));
			} else{
				proEpiDataSet.addElement(new TableEntry());
			}
			if(!bCompBlank){
				proEpiDataSet.addElement(new TableEntry(sa[COMP]));
			} else{
				proEpiDataSet.addElement(new TableEntry());
			}
			if(proEpiDataSet.evaluateState() != DiffDataSet.STATE_EQUAL){
				if(vTargetVector == null) {
					return TsElement.STATE_DIFFERENCES;
				}
			}
			
			if(vTargetVector != null){
				vTargetVector.addElement(proEpiDataSet);
			}
		}
		
		return iRc;
	}
	
	public boolean isEmpty(){
		return bEmpty;
	}	

}
