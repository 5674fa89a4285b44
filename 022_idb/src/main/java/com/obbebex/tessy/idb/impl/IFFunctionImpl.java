package com.obbebex.tessy.idb.impl;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.types.IFFunction;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.idb.impl.compare.IFCmpFunctionImpl;
import com.obbebex.tessy.idb.impl.compare.IFCmpObjectInterface;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.util.EnumSet;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * implementation of function prototype in db
 */
public class IFFunctionImpl extends IFObjectImpl implements IFFunction {

	private IFObjectImpl returnValue;
	private IFObjectListImpl parameterList;

	public IFFunctionImpl(IFObjectFactory.CreateParameter param) {
		super(param);
		returnValue=null;
		parameterList = new IFObjectListImpl();
		// passing is irrelevant for functions
		setPassing(IFPass.IRRELEVANT);
		setInitialPassing(IFPass.IRRELEVANT);		
	}

	protected IFFunctionImpl(IFFunctionImpl function, IDBParent db, IFObjectImpl parent, AtomicInteger id, IFScope scope) {
		super(function, db, parent, id, scope);
		// The return value is cloned with this clone as parent, like the
		// parameters below.
		if (function.returnValue != null) {
			returnValue = (IFObjectImpl) function.returnValue.clone(db, this,
					id, scope);
		} else {
			returnValue = null;
		}
		// need to clone manually, otherwise types within function would point to original types not to clones
		parameterList = new IFObjectListImpl();
		for(IFObject parameter : function.parameterList) {
			parameterList.add(parameter.clone(db, this, id, scope));
		}				
	}
	
	@Override
	public IFObject clone(IDBParent db, IFObject parent, AtomicInteger lastid,
			IFScope scope) {
		// clone as compare object when needed
		if (this instanceof IFCmpFunctionImpl || parent instanceof IFCmpObjectInterface) {
			return new IFCmpFunctionImpl(this, db, (IFObjectImpl) parent,
					lastid, scope);
		}
		return new IFFunctionImpl(this, db, (IFObjectImpl) parent, lastid,
				scope);
	}

	/**
	 *  add a parameter to the parameter list, will be added last
	 *  Should not be set to null because this could create null pointer exceptions in various functions
	 * @param parameter, must be valid
	 */
	public void addParameter(IFObjectImpl parameter) {
		parameterList.add(parameter);
	}
	
	/**
	 *  sets the function return value
	 * @param returnValue, must be valid
	 */
	public void setReturn(IFObjectImpl returnValue) {
		this.returnValue = returnValue;
	}
	
	
	@Override
	public IFObjectList getParameter() {
		return parameterList;
	}
									
	@Override
	public IFObject getReturn() {
		return returnValue;
	}

	/**
	 *  passing does not matter here at all, so this will always be set to irrelevant
	 */
	@Override
	public void setPassing(IFPass passing) {
		// Any requested passing is ignored; functions always keep IRRELEVANT.
		super.setPassing(IFPass.IRRELEVANT);
	}

	/**
	 * Passing does not matter for functions at all, therefore only allowed passing is irrelevant
	 */
	@Override
	public EnumSet<IFPass> getAllowedPassing() {
		return EnumSet.of(IFPass.IRRELEVANT);
	}

	@Override
	public void updatePassing(IFPass passing) {
		// nothing to do
	}

	@Override
	protected void updatePassing(IFPass passing, boolean child,
			boolean initial) {
		// nothing to do
	}	
	
	@Override
	protected String createNameTemplate() {
		// create template including parameter
		String result = returnValue.getNameTemplate();
		StringBuilder builder = new StringBuilder();
		builder.append("%s (");
		ListIterator<IFObject> i=parameterList.listIterator();
		while(i.hasNext()) {
			IFObject param = i.next();
			builder.append(param.getDeclaration());
            if(i.hasNext()) {
                builder.append(", ");
            }
		}
		builder.append(')');
		result = String.format(result, builder.toString() );
		return result;
	}	

	@Override
	public IFCmpResult compare(IFObject ifobject) {
		IFCmpResult result = super.compare(ifobject);
		if(result!=IFCmpResult.NOT_EQUAL) {
			// Relies on super.compare returning NOT_EQUAL for objects that are not functions,
			// otherwise this cast fails.
			IFFunctionImpl other = (IFFunctionImpl) ifobject;
			IFCmpResult paramresult =returnValue.compare(other.returnValue);
			// A weaker but non-EQUAL result from the return value is kept, unless a parameter
			// gives a worse one later.
			if(paramresult!=IFCmpResult.EQUAL) {
				result=paramresult;
			}
			if(result != IFCmpResult.NOT_EQUAL) {
				// if both functions parameter size is different, it is not equal at all
				if(parameterList.size()==other.parameterList.size()) {
					for(int i=0; i< parameterList.size(); i++) {
						paramresult=parameterList.get(i).compare(other.parameterList.get(i));
						if(paramresult!=IFCmpResult.EQUAL) {
							result=paramresult;
							// Only NOT_EQUAL stops the loop; a weaker result can still be
							// overwritten by later parameters.
							if(result == IFCmpResult.NOT_EQUAL) {
								break;
							}
						}
					}
				} else {
					result= IFCmpResult.NOT_EQUAL;
				}
			}
		}
		return result;
	}

	@Override
	public void merge(IFObject object) {
		super.merge(object);
		IFFunction cmpFunction = (IFFunction) object;
		IFObjectList cmpParameter = cmpFunction.getParameter();
		returnValue.merge( cmpFunction.getReturn() );
		// The index walks this function's parameters, so the other function must have at least as
		// many parameters.
		for (int i = 0; i < parameterList.size(); i++) {
			((IFObjectImpl)parameterList.get(i)).merge( cmpParameter.get(i) );
		}
	}
	
    /**
     * In case of functions, all parameters are dumped here as well and algo is called recursively
     * typeinfo _must_ be true in this case, otherwise parameters would not be exported
     */
	@Override
	protected Element variableToXMLElement(Document doc, String tagname,
			boolean typeinfo, boolean pass, int id) {
			Element element = super.variableToXMLElement(doc, tagname, typeinfo, pass, id);
			if(element!=null && typeinfo) {
				// add return and parameters
				if(returnValue!=null) {
                    // Return value and parameters are always exported with type info and id 0,
                    // under tags fpr and fpp.
                    element.appendChild(returnValue.variableToXMLElement(doc, "fpr", true, false, 0));
				}
				for(IFObject parameter : parameterList) {
                    element.appendChild(((IFObjectImpl)parameter).variableToXMLElement(doc, "fpp", true, false, 0));
				}
				return element;
			}
			return element;
	}
	
	@Override
	protected IFObject findGlobalTypeRefId(int id) {
		// handles return values as well as parameters
		IFObject result = (returnValue!=null) ? returnValue.findGlobalTypeRefId(id) : null;
		if(result==null) {
			result=parameterList.findGlobalTypeRefId(id);
		}
		return result;
	}
	
	@Override
	public boolean validTarget(IFObject target) {
		// function has only pointer to function or pointer to void as valid target
		if(target instanceof IFFunction || target instanceof IFVoid) {
			return true;
		}
		return false;	
	}	
}
