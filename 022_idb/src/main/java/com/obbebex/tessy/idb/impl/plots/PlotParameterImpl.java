/*
 * Represents one variable, or one dynamic name, drawn in a plot, with its passing, display name,
 * signal set, report flag and optional array index. The constructor limits the requested passing
 * to what the variable allows and derives default signals from the result. Whether it is a scalar,
 * an array or an array element, and its displayed name, are computed on each call from the dynamic
 * name, the array flag, the index and the variable's type.
 */
package com.obbebex.tessy.idb.impl.plots;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.idb.api.types.IFObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class PlotParameterImpl implements PlotParameter {

	/**  Variable that has to be plotted */
	private final IFObject fIFObject;
	
	/**  The variable passing */
	private IFPass fPassing;
	
	/**  Plot name */
	private String fName;
	
	/**  The plot signals */
	private Set<SignalType> fSignalTypes;
	
	/**  
	 * Use the Parameter in the Report
	 */
	private boolean fUseInReport;
	
	/**  Array index value list(multi-dimensional). null if no array element. */
	private int[] fArrayIndex;
	
	/**  
	 * Dynamic array name for dynamic plots 
	 */
	private String fDynamic;
	
	/**  
	 * If the dynamicArrayname represents an Array of Pointer.
	 */
    private boolean fDynamicArray;
    
	/**  
	 * Constructor.
	 * 
	 * @param ifObject Variable to be plotted, must not be null.
	 * 
	 * @param passing initial passing type.
	 *  
	 * @throws IllegalArgumentException ifObject is null.
	 */
	PlotParameterImpl(IFObject ifObject, IFPass passing) {
		this.fIFObject = ifObject;
		// This check must come before setPassing, which reads the variable's own passing.
		if (ifObject == null)
			throw new IllegalArgumentException("IFObject must not be null");
		
		setPassing(passing);
		
		// Default signals follow the stored passing. An input passing adds Input, and an output
		// passing adds Expected, Actual and Failed.
		this.fSignalTypes = new HashSet<SignalType>();
        if (this.fPassing.isIN()) {
            this.fSignalTypes.add(SignalType.Input);
        }
        if (this.fPassing.isOUT()) {
            this.fSignalTypes.add(SignalType.Expected);
            this.fSignalTypes.add(SignalType.Actual);
            this.fSignalTypes.add(SignalType.Failed);
        }
		this.fName = "";
        this.fUseInReport = true;
        this.fDynamic = "";
        this.fDynamicArray = false;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public IFObject getIFObject() {
		return this.fIFObject;
	}
	
	/**  
	 * {@inheritDoc}
	 */
	public IFPass getPassing() {
		
		return fPassing;
	}
	
	void setPassing(IFPass newPassing) {
		
		// A requested IN or OUT is kept only if the variable allows that direction. A requested
		// INOUT is narrowed to the variable's passing, so INOUT on an OUT variable stores OUT. Any
		// other request falls back to the variable's passing.
		final IFPass ifObjectPassing = this.fIFObject.getPassing();
		//restrict allowed passing to pass of IFObject
		if(( newPassing == IFPass.IN )  && ifObjectPassing.isIN() ) {
			this.fPassing = newPassing;
		} else if(( newPassing == IFPass.OUT )  && ifObjectPassing.isOUT() ) {
			this.fPassing = newPassing;
		} else if( newPassing == IFPass.INOUT ) {
		    if( ifObjectPassing == IFPass.INOUT )	{
		        this.fPassing = newPassing;
		    } else if( ifObjectPassing == IFPass.OUT ) {
		        this.fPassing = IFPass.OUT;
		    } else if( ifObjectPassing == IFPass.IN ) {
		        this.fPassing = IFPass.IN;
		    } else {
		        this.fPassing = ifObjectPassing;
		    }
		} else {
			this.fPassing = ifObjectPassing;
		}
	}

	
	/**  
	 * {@inheritDoc}
	 */
	public boolean isArray() {
        // For dynamic parameters the stored array flag decides, not the variable's type; an index
        // turns an array into an element.
        if (isDynamic()) {
            return (fDynamicArray && !isArrayElement());
        } else {
            return (fIFObject.getType() == IFType.ARRAY && !isArrayElement());
        }
	}

	/**  
	 * {@inheritDoc}
	 */
	public boolean isScalar() {
		// In the dynamic case this is exactly the negation of isArray; for static ones, array
		// elements count as scalars.
		if (isDynamic()) {
            return !(fDynamicArray && !isArrayElement());
        } else {
			return (fIFObject.getType().isScalar() || isArrayElement());
        }
	}

    @Override
	public String toString() {
		return getName();
	}

	/**  
	 * {@inheritDoc}
	 */
    public Set<SignalType> getSignalTypes() {
        // The set itself is returned and stored, not a copy, so caller changes show up here and in
        // the XML output.
        return this.fSignalTypes;
    }

    /**  
     * {@inheritDoc}
     */
    public void setSignalTypes(Set<SignalType> signalTypes) {
        this.fSignalTypes = signalTypes;
    }

    /**  
     * {@inheritDoc}
     */
    public void setUseForReport(boolean use) {
        this.fUseInReport = use;
    }
    
    /**  
     * {@inheritDoc}
     */
    public boolean useForReport() {
        return this.fUseInReport;
    }

    /**  
     * {@inheritDoc}
     */
    public boolean isArrayElement() {
        // An index only counts when the parameter is an array, static or dynamic; an index stored
        // on anything else is ignored.
        if (isDynamic()) {
            return (fDynamicArray && fArrayIndex != null);
        } else {
            return ((fIFObject.getType() == IFType.ARRAY) && (this.fArrayIndex != null));
        }
    }

    /**  
	 * {@inheritDoc}
	 */
	public void setArrayIndex(int[] arrayIndex) {
        // The index is copied in and out, so callers cannot change the stored array.
        this.fArrayIndex = (arrayIndex == null) ? null : Arrays.copyOf(arrayIndex, arrayIndex.length);
	}
    
	/**  
	 * {@inheritDoc}
	 */
	public int[] getArrayIndex() {
	    // Returns null whenever isArrayElement is false, even if an index is stored.
	    return (isArrayElement()) ? Arrays.copyOf(fArrayIndex, fArrayIndex.length) : null;
	}

    /**  
     * {@inheritDoc}
     */
    public boolean isDynamic() {
        return !fDynamic.isEmpty();
    }
    
    /**  
     * {@inheritDoc}
     */
    public boolean isDynamicArray() {
        return fDynamicArray;
    }

    /**  
     * {@inheritDoc}
     */
    public String getDynamic() {
        return fDynamic;
    }
    
    /**  
     * {@inheritDoc}
     */
    public void setDynamic(String dynamicArrayname, boolean isArray) {
        // Null becomes "", which is the value isDynamic tests for.
        this.fDynamic = dynamicArrayname != null ? dynamicArrayname : "";
        fDynamicArray = isArray;
    }

    /**  
     * {@inheritDoc}
     */
    public String getName() {
        // Name precedence is the dynamic name, then an explicit name, then the qualified variable
        // name with one bracket pair per index; for example, "buf" with {1,2} gives "buf[1][2]".
        if (isDynamic()) {
            return this.fDynamic;
        } else if (!this.fName.isEmpty()) {
            return this.fName;
        }

        StringBuilder name = new StringBuilder();

        name.append(this.fIFObject.getQualifiedName(false));
        if (isArrayElement()) {
            for (int value : getArrayIndex()) {
                name.append('[');
                name.append(value);
                name.append(']');
            }
        }
        return name.toString();
    }

    /**  
    * {@inheritDoc}
    */
    public void setName(String newname) {
        this.fName = newname != null ? newname : "";
    }
}
