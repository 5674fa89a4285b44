/*
 * Holds one plot definition (id, title, mode, report flag, an optional exclude or include list of
 * test case ids, and its parameters) and writes it to a DOM "plot" element. createParameter is the
 * only path that adds parameters. It checks the plot mode against the variable's array shape,
 * drops out-of-range array indices, and replaces any parameter with the same object, index, name
 * and dynamic name. getParameter returns a sorted copy, while toXMLElement walks the internal list
 * in insertion order.
 */
package com.obbebex.tessy.idb.impl.plots;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlotImpl implements Plot {
	
	/**
	 * The constructor and setTitle store both null and this value as "", and toXMLElement writes
	 * this value back for an empty title, so a plot titled "DEFAULT" and an untitled one serialize
	 * the same way.
	 */
	private static final String DEFAULT_TITLE = "DEFAULT";
	
	/** Own id */
	private int id;

	/** name of the plot */
	private String title;
	
	/**  Plot mode (TC, TS , Array Plot) */
	private PlotMode mode;
	
	/**  Use/Not use this plot in the report */
	private boolean useInReport;
	
	/**  Exclude list. */
	private long[] excludedTestcases;
	
	/**  Include list */
	private long[] includedTestcases;
	
	/**  Plot parameters. */
	private List<PlotParameter> parameter;

	/**  
	 * Constructor.
	 */
	public PlotImpl(String title, PlotMode mode, boolean useInReport, int id) {
		// Same rule as setTitle, so title is never null and toString can call isEmpty on it.
		this.title = (title == null || DEFAULT_TITLE.equals(title)) ? "" : title;
		this.mode = mode;
		this.useInReport = useInReport;
		this.id = id;
		this.excludedTestcases = null;
		this.includedTestcases = null;
		
		this.parameter = new ArrayList<PlotParameter>();
	}

	/**  
	 * {@inheritDoc}
	 */
	public int getId() {
		return id;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public void setTitle(String title) {
		this.title = (title == null || DEFAULT_TITLE.equals(title)) ? "" : title;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public String getTitle() {
		return title;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public void setMode(PlotMode mode) {
		this.mode = mode;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public PlotMode getMode() {
		return mode;
	}

	/**  
	 * {@inheritDoc}
	 */
	public void setExcludeList(long[] list)
	{
		// A null or empty list clears the exclusion, so getExcludeList returns null rather than a
		// zero-length array, and toXMLElement only has to test for null.
		if (list == null || list.length == 0) {
			this.excludedTestcases = null;
			return;
		}
		// The setter copies the input, so later changes to the caller's array do not reach this
		// plot; getExcludeList, however, returns the stored array itself.
		this.excludedTestcases = new long[list.length];
		
		for (int i = 0; i < list.length; i++) {
			this.excludedTestcases[i] = list[i];
		}
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public long[] getExcludeList() {
		return excludedTestcases;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public void setIncludeList(long[] list)
	{
		if (list == null || list.length == 0) {
			this.includedTestcases = null;
			return;
		}
		this.includedTestcases = new long[list.length];
		
		for (int i = 0; i < list.length; i++) {
			this.includedTestcases[i] = list[i];
		}
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public long[] getIncludeList() {
		return includedTestcases;
	}

	/**  
	 * {@inheritDoc}
	 */
	public void setUseForReport(boolean use) {
		this.useInReport = use;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public boolean useForReport() {
		return useInReport;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public String getFilename(long testCaseId, long testStepId) {
		// The base name depends on the mode: id 5, test case 12 and step 3 give "tcp_5",
		// "tsp_5_12" or "arp_5_12_3" for TC, TS and array plots.
		String result = "";
		if (useInReport) {
		    switch (mode) {
		        case TC_PLOT:
		            result = "tcp_" + id;
		            break;
		        case TS_PLOT:
		            result = "tsp_" + id + "_" + testCaseId;
		            break;
		        case ARRAY_PLOT:
		            result = "arp_" + id + "_" + testCaseId + "_" + testStepId;
		    }
		}
		// The extension is always appended, so when useInReport is false the result is just
		// ".png".
		result += ".png";
		return result;
	}


	/**  
	 * {@inheritDoc}
	 */
	public PlotParameter createParameter(IFObject variable, IFPass passing, int[] arrayIndex, String name, String dynamic, boolean isDynamicArray)
	{
		if (variable == null)
			return null;
		PlotParameter result = null;
		boolean isScalar = false;
		boolean isArray = false;
		boolean isArrayElement = false;
		// With a non-empty dynamic name the variable's type is ignored: isDynamicArray alone
		// decides scalar versus array, and any given index makes the parameter an element.
		boolean isDynamic = (dynamic != null && !dynamic.isEmpty());
		if (isDynamic) {
			isScalar = !isDynamicArray;
			isArray = isDynamicArray;
			isArrayElement = (arrayIndex != null);
		} else {
			IFType type = variable.getType();
			isScalar = type.isScalar();
			isArray = (type == IFType.ARRAY && arrayIndex == null); 	//ONLY Array if no arrayIndex Value is given
			isArrayElement =  (type == IFType.ARRAY && arrayIndex != null);
		}

		if (name == null)
			name = "";

		// TC and TS plots accept only single values (scalars or array elements), and array plots
		// accept only whole arrays; any other case leaves result null, and nothing is added.
		switch (mode) {
		case TC_PLOT:
		case TS_PLOT:
			if (isScalar || isArrayElement) {
				result = new PlotParameterImpl(variable, passing);
				result.setName(name);
				result.setArrayIndex(arrayIndex);
				result.setDynamic(dynamic, isDynamicArray );
				
			}
			break;

		case ARRAY_PLOT:
			if (isArray) {
				result = new PlotParameterImpl(variable, passing);
				result.setName(name);
				result.setDynamic(dynamic, isDynamicArray );
			}
			break;
		}
		
		//check array index values
		if( !isDynamic && isArrayElement ) {
			// Only static array elements are bounds checked. For a 3x4 array, index {2,3} passes,
			// {2,4} fails because 4 >= 4, and {2} fails because it gives one entry for two
			// dimensions.
			final IFArray ifArray = ((IFArray) variable);
			if( arrayIndex.length == ifArray.getNumberDimensions() ) {
				final List<IFObject> arrayDimensions = ifArray.getDimensions();
				for( int i = 0; i < arrayIndex.length; ++i ) {
					final int index = arrayIndex[i];
					if( index >= arrayDimensions.get(i).getSize() ){
						result = null;
						break;
					}
				}
			} else {
				result = null;
			}
		}

		// A matching parameter is replaced rather than duplicated. The new one brings its own
		// passing and default signal types, so custom signals set on the old one are lost.
		if (result != null) {
			PlotParameter tmp = findParameter(result.getIFObject(), result.getArrayIndex(), result.getName(), result.getDynamic() );
			if (tmp != null) {
				parameter.remove(tmp);
			}
			parameter.add(result);
		}
		
		return result;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public void removeParameter(PlotParameter parameter) {
		if (parameter == null)
			return;
		
		this.parameter.remove(parameter);
		
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public List<PlotParameter> getParameter() {
		List<PlotParameter> result = new ArrayList<PlotParameter>(parameter);
		Collections.sort(result, PlotParameter.COMPARATOR);
		return result;
	}

	
	/**  
	 * {@inheritDoc}
	 */
	public PlotParameter findParameter(IFObject ifObject, int[]arrayIndex, String name, String dynamic) {
		if (ifObject == null)
			return null;

		// Null name and dynamic are compared as "", matching how PlotParameterImpl stores them.
		if (name == null)
			name = "";
		if (dynamic == null)
			dynamic = "";
		
		for (PlotParameter p : parameter) {
			// Objects match by identity, not equals; Arrays.equals treats two null indices as
			// equal, so parameters that are not array elements match on null.
			if (p.getIFObject() == ifObject && Arrays.equals(p.getArrayIndex(),arrayIndex) && name.equals(p.getName()) && dynamic.equals(p.getDynamic())) {
				return p;
			}
		}
		return null;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public void updateParameter(PlotParameter parameter, IFPass passing)
	{
		// Only parameters held by this plot are changed. The cast expects them to come from
		// createParameter, and the stored passing may be narrowed from the one requested.
		if (this.parameter.contains(parameter) == true)
		{
			((PlotParameterImpl)parameter).setPassing(passing);
		}
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public String toString() {
		
		if (title.isEmpty()) {
			return Plot.Title.getDefault(this);
		} else {
			return title;
		}
	}
	  
	
	public Element toXMLElement(Document doc)
	{
		Element result = doc.createElement("plot");

		result.setAttribute("id", Integer.toString(this.id));
		result.setAttribute("nam", this.title.isEmpty() ? DEFAULT_TITLE : this.title);
		result.setAttribute("mod", this.mode.toString());
		
		// The exclude list wins: if both lists are set, only "exc" is written. Ids are joined with
		// commas, so {4, 7, 9} becomes "4,7,9".
		if (this.excludedTestcases != null) {			// use excludeList
			String numbers = new String();
			for (long nr : this.excludedTestcases) {
				if (numbers.isEmpty() == false) {
					numbers += ",";
				}
				numbers += Long.toString(nr);
			}
			result.setAttribute("exc", numbers);
		} else  if (this.includedTestcases != null) {	// use includeList
			String numbers = new String();
			for (long nr : this.includedTestcases) {
				if (numbers.isEmpty() == false) {
					numbers += ",";
				}
				numbers += Long.toString(nr);
			}
			result.setAttribute("inc", numbers);
		}
		// On the plot, "use" is written only when true, while each parameter always writes "1" or
		// "0".
		if (this.useInReport) {
			result.setAttribute("use", Integer.toString(1));
		}
		if (this.parameter.size() > 0) {

			Element elParms = doc.createElement("parms");
			result.appendChild(elParms);
			
			for (PlotParameter parameterElement : this.parameter) {
				Element elParm = doc.createElement("parm");
				elParms.appendChild(elParm);
				
				// Each parameter is keyed by its object's id, plus "idx" for array elements and
				// "dyn"/"arr" for dynamic parameters; its signal set is packed into one integer by
				// SignalType.SetToInt.
				elParm.setAttribute("id", Integer.toString(parameterElement.getIFObject().getId()));
				elParm.setAttribute("pas", parameterElement.getPassing().name());
				elParm.setAttribute("nam", parameterElement.getName());
				elParm.setAttribute("sig", Integer.toString(SignalType.SetToInt(parameterElement.getSignalTypes())));
				elParm.setAttribute("use", parameterElement.useForReport() ? "1":"0");
				if (parameterElement.isArrayElement() == true) {
					elParm.setAttribute("idx", PlotParameter.ArrayIndex.toString(parameterElement.getArrayIndex()));
				}
				if (parameterElement.isDynamic() == true) {
					elParm.setAttribute("dyn", parameterElement.getDynamic());
					elParm.setAttribute("arr", parameterElement.isDynamicArray() ? "1":"0");
				}
			}
		}
		return result;
	}
}
