package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * implementation of pointer abstract class in db 
 *  
 */
public abstract class IFPointerBaseImpl extends IFObjectImpl implements IFPointerBase {

	/**
	 * Null until set by a subclass; the copy constructor does not copy it. Most methods below
	 * dereference it without checking.
	 */
	protected IFObjectImpl fTarget;

	protected IFPointerBaseImpl(IFObjectFactory.CreateParameter param) {
		super(param);
		fTarget = null;
	}

    /**
     * copy constructor, should be called only from subclasses
     * the target is not copied here
     */
	protected IFPointerBaseImpl(IFPointerBaseImpl pointer, IDBParent db, IFObjectImpl parent, AtomicInteger id, IFScope scope) {
		super(pointer,	db, parent, id, scope);	
	}
	
	@Override
	public int getDerefCount() {
		int result=1;
		// Counts levels along the target chain: a pointer to a pointer to int gives 2.
		if(fTarget.getType().isPointer() ) {		
			result += ((IFPointerBaseImpl)fTarget).getDerefCount();
		}
		return result;
	}	
	
    /**
     * Generates a name template from base type including pointer brackets and call to base class
     * to create var name
     * @return name template
     */
	@Override
	protected String createNameTemplate() {
		IFObjectImpl target = (IFObjectImpl) getFinalTarget();
		String result = target.getNameTemplate();
		// handle functionpointer and pointer to array type
		if(target.getType() == IFType.FUNCTION ||
		   target.getType() == IFType.ARRAY) {
			 // Function and array targets need parentheses around the declarator: "int %s[3]"
			 // becomes "int (%s)[3]", so the later stars bind as a pointer.
			 result=String.format(result, "(%s)");
		}
		// create the pointer stars
		String stars="";
		for(int i=0; i<getDerefCount(); i++) {
			stars += "*";
		}
		// For derefCount 2 this gives "** %s", which is put into the target template.
		stars += " %s";
		result=String.format(result, stars );
		return result;
	}
	
	/**
	 * Returns the type this pointer eventually points to. This might be an array type as well
	 * @return the final target
	 */
	public abstract IFObject getFinalTarget();
	
	@Override
	public abstract IFObject clone(IDBParent db, IFObject parent, AtomicInteger lastid, IFScope scope);
	
	@Override
	public IFObject getTarget() {
		return fTarget;
	}
	
	@Override
	public int getTargetId() {
		return fTarget==null ? 0 : fTarget.getId();
	}

	@Override
	public void setAdvancedStubVariable() {
		super.setAdvancedStubVariable();
		// apply to variables pointed to as well
		fTarget.setAdvancedStubVariable();
	}	
	
	@Override
	protected void updateChildPassing(IFPass passing, boolean initial) {
		IFPass tgtpassing=getFinalTarget().getPassing();
		// update invalid passing, pointer chains and external targets as well
		if(initial || passing==IFPass.EXTERN || passing==IFPass.IRRELEVANT || tgtpassing==IFPass.UNKNOWN
				|| fTarget.getType().isPointer() || tgtpassing==IFPass.EXTERN) {
			fTarget.updatePassing(passing, false, initial);
		}
		// if own passing does not include in, but target, then add it
		if(tgtpassing.isIN() && !passing.isIN()) {
			fTarget.updatePassing(passing, false, initial);
		}
	}
	
	@Override
	public void updateParentPassing(IFPass oldpassing) {
		IFObject target = getFinalTarget();
        if(target==null)
            return;
		IFPass passing = getPassing();
		IFPass tgtpassing = target.getPassing();
		// if allowed passing has changed ext must be used
		if(tgtpassing==IFPass.EXTERN && passing!=IFPass.EXTERN) {
			setPassing(IFPass.EXTERN);
		// if passing is different take the one from child otherwise take already available
		} else if (tgtpassing!=IFPass.IRRELEVANT) {
			// Only a top-level function parameter counts here; nested members have a parent.
			boolean parameter = getScope()==IFScope.PARAMETER && getParent()==null;
			if(passing == IFPass.IRRELEVANT) {							
				if(parameter) {
					// nicer to have at least in in headline if irrelevant and parameter
					setPassing(IFPass.IN);
				} else {
					setPassing(tgtpassing);
				}
			} else if(tgtpassing.isIN() && !passing.isIN()) {
				// A top-level parameter falls back to IN instead of INOUT.
				if(passing.isOUT() && !parameter) {
					// only go to INOUT if not parameter
					setPassing(IFPass.INOUT);
				} else {
					setPassing(IFPass.IN);
				}																																
			}				
		// allow resetting irrelevant for child if necessary
		} else if(passing==IFPass.EXTERN && tgtpassing==IFPass.IRRELEVANT) {
			setPassing(IFPass.IRRELEVANT);
		} 		
		super.updateParentPassing(oldpassing);
	}

	@Override
	protected void clearAllowedPassing() {
		super.clearAllowedPassing();
		fTarget.clearAllowedPassing();
	}	

	/**
	 * Compare two pointers by dereference count and final target.
	 * @param ifobject the original object
	 * @return compare result
	 */
	@Override
	public IFCmpResult compare(IFObject ifobject) {
		IFCmpResult result = super.compare(ifobject);
		if(result!=IFCmpResult.NOT_EQUAL) {
			IFPointerBaseImpl other = (IFPointerBaseImpl) ifobject;
			if( getDerefCount()==other.getDerefCount() ){
				// RPOINTER targets are not compared; an equal deref count is enough.
				if(getType()==IFType.RPOINTER) {
					result=IFCmpResult.EQUAL;
				} else {
					IFCmpResult targetresult =getFinalTarget().compare(other.getFinalTarget());
					if(targetresult!=IFCmpResult.EQUAL) {
						result=targetresult;
					}
				}
			} else {
				result = IFCmpResult.NOT_EQUAL;
			}
		}
		return result;		
	}
		
	@Override
	public void merge(IFObject object) {
		super.merge(object);
		fTarget.merge( ((IFPointerBase)object).getTarget() );
	}

	@Override
	public boolean validTarget(IFObject target) {
		 // valid for void
		if(target instanceof IFVoid) {
			return true;
		}
		// valid for pointer if target is valid as well
		if(target instanceof IFPointerBase) {
			// Pointer targets are checked level by level against this pointer's own target.
			return fTarget.validTarget(((IFPointerBase)target).getTarget());
		}
		return false;
	}
}
