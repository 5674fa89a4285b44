/*
 * Gathers a test object's properties, attributes, prologs, epilogs and stub bodies for a reference
 * and a compare side, holds its test cases by id, and turns the gathered values into row data
 * sets. Every add method merges one cell into a name-keyed three-slot row of its map. finalizeData
 * converts all five maps into their vectors, and evaluateState uses the same builder without a
 * target to check for differences. Source file text is gathered separately and moved into the
 * "Source Files" property by finalizeRefSource or finalizeCompSource. The blank flags decide which
 * side becomes empty cells, so they should be set before finalizing.
 */
package com.obbebex.dt.pdbobjects;

import com.obbebex.dt.models.DiffDataSet;
import com.obbebex.dt.models.PrologEpilogDataSet;
import com.obbebex.dt.models.TableEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class Testobject {

	public static final int NAME = 0;
	public static final int REF = 1;
	public static final int COMP = 2;

	private HashMap<String,Testcase> hmTestcases;
	private HashMap<String,String[]> hmProp;
	private HashMap<String,String[]> hmAttributes;
	private HashMap<String,String[]> hmPrologs;
	private HashMap<String,String[]> hmEpilogs;
	private HashMap<String,String[]> hmStubs;
	private Vector<PrologEpilogDataSet> vPrologs;
	private Vector<PrologEpilogDataSet> vEpilogs;
	private Vector<PrologEpilogDataSet> vProperties;
	private Vector<PrologEpilogDataSet> vAttributes;
	private Vector<PrologEpilogDataSet> vStubs;
	/**
	 * Holds the source blocks of one side at a time; it is emptied each time its text is moved
	 * into hmProp.
	 */
	private StringBuffer sbSourceFiles;
	private String name;
	private boolean bRefBlank;
	private boolean bCompBlank;
	/**
	 * Set false by any call that reaches addToHashMap, including the finalize source methods even
	 * when no source was added; addSource and addTestcase alone leave it true.
	 */
	private boolean bEmpty = true;

	public Testobject(boolean bRefBlank, boolean bCompBlank) {
		this.bRefBlank = bRefBlank;
		this.bCompBlank = bCompBlank;
		hmTestcases = new HashMap<String,Testcase>();
		hmProp = new HashMap<String,String[]>();
		hmAttributes = new HashMap<String,String[]>();
		hmPrologs = new HashMap<String,String[]>();
		hmEpilogs = new HashMap<String,String[]>();
		hmStubs = new HashMap<String,String[]>();
		vPrologs = new Vector<PrologEpilogDataSet>();
		vEpilogs = new Vector<PrologEpilogDataSet>();
		vProperties = new Vector<PrologEpilogDataSet>();
		vAttributes = new Vector<PrologEpilogDataSet>();
		vStubs = new Vector<PrologEpilogDataSet>();
		sbSourceFiles = new StringBuffer(255);

	}
    public Testobject() {
        this(false, false);
    }

	/**
	 * The first value for a key creates {key,null,null}, and later values fill slot REF or COMP. A
	 * null key always starts a new row, and an iType outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException.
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

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Appends one block per call, e.g. ("a.c","-O2") adds "File: a.c\nCompiler Options: -O2\n";
	 * blocks collect until a finalize source call stores them.
	 */
	public void addSource(String FilePath, String CompilerOptions) {
		sbSourceFiles.append("File: ");
		sbSourceFiles.append(FilePath);
		sbSourceFiles.append("\nCompiler Options: ");
		sbSourceFiles.append(CompilerOptions);
		sbSourceFiles.append("\n");
	}
	
	/**
	 * The stub is stored under its context key as the signature followed by the body in braces on
	 * separate lines. For example, ("ctx","int f(void)","return 0;") puts "int f(void)\n{\nreturn
	 * 0;\n}" in the REF slot of row "ctx". addStubComp fills the COMP slot of the same row.
	 */
	public void addStubRef(String sTestObjContext, String sStubSignature, String sStubBody) {
		StringBuffer sb = new StringBuffer();
		sb.append(sStubSignature);
		sb.append("\n{\n");
		sb.append(sStubBody);
		sb.append("\n}");
		addToHashMap(hmStubs,sTestObjContext, sb.toString(), REF);
	}

	public void addStubComp(String sTestObjContext, String sStubSignature, String sStubBody) {
		StringBuffer sb = new StringBuffer();
		sb.append(sStubSignature);
		sb.append("\n{\n");
		sb.append(sStubBody);
		sb.append("\n}");
		addToHashMap(hmStubs,sTestObjContext, sb.toString(), COMP);
	}
	
	public Vector<PrologEpilogDataSet> getStubs() {
		return vStubs;	
	}
	
	public Vector<PrologEpilogDataSet> getPrologs() {
		return vPrologs;
	}
	
	public Vector<PrologEpilogDataSet> getEpilogs() {
		return vEpilogs;
	}
	
	public Vector<PrologEpilogDataSet> getProperties() {
		return vProperties;
	}
	
	public Vector<PrologEpilogDataSet> getAttributes() {
		return vAttributes;
	}
	
	/**
	 * The vectors are not cleared first, so each further call appends every row again.
	 */
	public void finalizeData() {
		buildStubDataSets();
		buildPrologDataSets();
		buildEpilogDataSets();
		buildAttributeDataSets();
		buildPropertyDataSets();
	}
	
	/**
	 * Call after the reference side's addSource calls and before the compare side's; clearing the
	 * buffer keeps the reference files out of the compare text.
	 */
	public void finalizeRefSource(){
		addToHashMap(hmProp,"Source Files", sbSourceFiles.toString(), REF);
		sbSourceFiles.delete(0, sbSourceFiles.length());	
	}
		
	public void finalizeCompSource(){
		addToHashMap(hmProp,"Source Files", sbSourceFiles.toString(), COMP);
		sbSourceFiles.delete(0, sbSourceFiles.length());	
	}
	
	public void setRefBlank(boolean bRefBlank) {
		this.bRefBlank = bRefBlank;
	}
	
	public void setCompBlank(boolean bCompBlank) {
		this.bCompBlank = bCompBlank;
	}
	
     /**
      * The caller passes the slot itself: NAME, REF or COMP.
      */
     public void addProlog(String key, String value, int index){
        addToHashMap(hmPrologs,key, value, index);
    }

    public void addEpilog(String key, String value, int index){
        addToHashMap(hmEpilogs,key, value, index);
    }
		
	public void addRefProp(String key, String sValue){
		addToHashMap(hmProp, key, sValue, REF);
	}
	
	public void addCompProp(String key, String sValue){
		addToHashMap(hmProp, key, sValue, COMP);
	}
	
	public void addRefAttr(String key, String sValue){
		addToHashMap(hmAttributes, key, sValue, REF);
	}

	public void addCompAttr(String key, String sValue){
		addToHashMap(hmAttributes, key, sValue, COMP);
	}
	
	public void addTestcase(Testcase testcase) {
		hmTestcases.put(testcase.getId(), testcase);
	}
	
	public Collection<Testcase> getTestcases() {
		return hmTestcases.values();
		
	}
	
	public Testcase getTetcase(String id) {
		return hmTestcases.get(id);
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Both blank gives STATE_REF_MISS because the reference flag is tested first. Otherwise the
	 * five maps are checked in this order, and the first unequal row ends the check. Test cases
	 * are not evaluated.
	 */
	public int evaluateState() {
		if(bRefBlank == true){
			return TsElement.STATE_REF_MISS;
		} else if(bCompBlank == true){
			return TsElement.STATE_COMP_MISS;
		}
		if (processHmIteratorForContent(null,hmProp.values().iterator()) != TsElement.STATE_OK){
			return TsElement.STATE_DIFFERENCES;
		}
		if (processHmIteratorForContent(null,hmAttributes.values().iterator()) != TsElement.STATE_OK){
			return TsElement.STATE_DIFFERENCES;
		}
		if (processHmIteratorForContent(null,hmPrologs.values().iterator()) != TsElement.STATE_OK){
			return TsElement.STATE_DIFFERENCES;
		}
		if (processHmIteratorForContent(null,hmEpilogs.values().iterator()) != TsElement.STATE_OK){
			return TsElement.STATE_DIFFERENCES;
		}
		if (processHmIteratorForContent(null,hmStubs.values().iterator()) != TsElement.STATE_OK){
			return TsElement.STATE_DIFFERENCES;
		}
		return TsElement.STATE_OK;
	}

	public void buildPropertyDataSets() {
		processHmIteratorForContent(vProperties, hmProp.values().iterator());
		return;
	}
	
	public void buildAttributeDataSets() {
		processHmIteratorForContent(vAttributes,hmAttributes.values().iterator());
		return;
	}

	public void buildPrologDataSets() {
		processHmIteratorForContent(vPrologs, hmPrologs.values().iterator());
		return;
	}
	
	public void buildEpilogDataSets() {
		processHmIteratorForContent(vEpilogs, hmEpilogs.values().iterator());
		return;
	}

	public void buildStubDataSets() {
		processHmIteratorForContent(vStubs,hmStubs.values().iterator());
		return;
	}

	/**
	 * With a null target, it returns STATE_DIFFERENCES at the first row whose data set is not
	 * STATE_EQUAL. With a target, it appends all rows and returns STATE_OK whatever their state.
	 * Blank sides get empty entries, so each data set keeps three cells.
	 */
	private int processHmIteratorForContent(Vector<PrologEpilogDataSet> vTargetVector,
								  			Iterator<String[]> iterator) {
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
			if (proEpiDataSet.evaluateState() != DiffDataSet.STATE_EQUAL){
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
