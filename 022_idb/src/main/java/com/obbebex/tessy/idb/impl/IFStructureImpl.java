/*
 * Models C struct, union and enum types as objects that hold an ordered list of child components,
 * a tag name and a flag marking direct TESSY database entries. Instances are built from parsed
 * factory parameters, from explicit arguments, or by cloning. An instance built while its type is
 * still incomplete keeps that incomplete id until setTypeRef completes it, copying the tag and
 * flag, restoring the id, and merging modifiers and extended attributes. Comparison, merging and
 * XML output all pair or number children by position, so the order in which addComponent adds them
 * matters. Enum clones share their children list with the source, and enum children are skipped by
 * deep id lookup and by passing output.
 */
package com.obbebex.tessy.idb.impl;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class IFStructureImpl extends IFObjectImpl implements IFStructure {

	/**
	 * Ordered components. compareChildren and merge pair them by index. For an enum clone this is
	 * the same list object as the source's, so adding to either one changes both.
	 */
	protected IFObjectListImpl 	children   = null;
	private   String 			tagname;
	private   boolean			tessytag;	// identifies direct TESSY database entries
	/**
	 * Nonzero only for an instance created from a still-incomplete type. getTypeRefId returns it
	 * while no typeRef is set, and setTypeRef turns it into the object id and resets it to 0.
	 */
	private   int    			incompleteId;

	
	protected IFStructureImpl(IFObjectFactory.CreateParameter param) {
		
		super(param);

		this.children = new IFObjectListImpl();
		
		this.tagname  = "";
		this.tessytag = false;
		this.incompleteId = 0;
		
		// The parsed incomplete id is kept only when there is no type reference or when the
		// referenced type is itself still incomplete; otherwise the field stays 0.
		if (param.fTypeRef == null || param.fTypeRef.getIncompleteId() != 0) {
			this.incompleteId = param.fIncompleteId;
		}
	}
	
	
	
	protected IFStructureImpl(IDBParent idb, IFType type, AtomicInteger lastid, String tagname, boolean tessytag) {

		super(idb, lastid, type);
		
		this.incompleteId = 0;
		this.children = new IFObjectListImpl();
		
		this.tagname  = tagname;
		this.tessytag = tessytag;
	}

	
	protected IFStructureImpl(IFStructureImpl source_struct, IDBParent idb, IFObjectImpl parent, AtomicInteger lastid, IFScope scope) {

		super(source_struct, idb, parent, lastid, scope);
		
		// clone basic attributes
		this.tagname  		= source_struct.tagname;
		this.tessytag 		= source_struct.tessytag;
		this.incompleteId   = source_struct.incompleteId;

		// clone children
		if (getType() == IFType.ENUM) {
			// enums share the children list of the source
			this.children = (IFObjectListImpl) source_struct.getChildren();
		} else {
			this.children = new IFObjectListImpl();
			// A null parent still gets deep copies. Each child is cloned with this object as its
			// new parent, so the copies belong to the new tree, not the source.
			if (source_struct.getChildren() != null && (parent == null || parent.getType() != IFType.RPOINTER)) {
				// only clone children if the parent is no r-pointer
				for (IFObject object : (IFObjectListImpl) source_struct.getChildren()) {
					this.children.add(object.clone(idb, this, lastid, scope));
				}
			}
		}
	}



	/**********************************************************************************************
	 ** getter/setter
	 *********************************************************************************************/

	@Override
	public
	IFObjectList getChildren() {
		
		return this.children;
	}


	@Override
	public
	String getTagname() {
		
		return this.tagname;
	}


	@Override
	public
	boolean declaredInsideStruct() {

		// Tags that start with "ts_tag_" mark types declared inside another struct.
		// createNameTemplate leaves such tags out of the shown name.
		return this.tagname.startsWith("ts_tag_");	
	}

	@Override
	protected
	String createNameTemplate() {

		// For example, a STRUCT tagged "point" gives "struct point %s" and one tagged "ts_tag_3"
		// gives "struct %s". For any other type ret starts as "", so the result is " point %s"
		// with a leading space.
		String ret = "";
		
		switch (getType()) {
		case ENUM:
			ret = "enum";
			break;
			
		case STRUCT:
			ret = "struct";
			break;
			
		case UNION:
			ret = "union";
			break;
		}
		
		if (! this.tagname.startsWith("ts_tag_")) {
			ret += " " + this.tagname;
		}
		
		ret += " %s";
		
		return ret;
	}
	
	
	@Override
	protected
	boolean isUnknown() {

		// A structure counts as unknown if the base check says so or if any child is unknown. The
		// loop stops at the first unknown child.
		boolean ret = super.isUnknown();
		
		if (! ret) {
			for (IFObject object : this.children) {
				
				if (((IFObjectImpl)object).isUnknown()) {
					ret=true;
					break;
				}
			}
		}		
		
		return ret;
	}

	
	@Override
	public
	boolean hasTessyTag() {
		
		return this.tessytag;
	}
	

	/**********************************************************************************************
	 ** methods to create struct/enum by parsing idb database
	 *********************************************************************************************/
	
	
	public
	int getIncompleteId() {
		
		return this.incompleteId;
	}

	
	// id of a structure/enum that was instantiated while still incomplete
	public
	void setIncompleteId(int incompleteId) {
		
		this.incompleteId = incompleteId;
	}
	
	
	public
	void addComponent(IFObject object) {

		this.children.add(object);
	}


	/**
	 * Completes an instance that was created while its type was incomplete. It takes the
	 * referenced type's tag and flag, ORs its modifiers into this object's modifiers, and merges
	 * extended attributes. A null typeref leaves everything unchanged.
	 */
	public
	void setTypeRef(IFStructureImpl typeref, AtomicInteger lastid/*not used*/) {

		if (typeref != null) {
			
			this.typeRef = typeref;

			// no longer incomplete structure
			this.tagname  = typeref.getTagname();
			this.tessytag = typeref.hasTessyTag(); 
			
			// we have a typeref... so update the id with the original incomplete id
			if (this.incompleteId != 0) {
				
				setId(this.incompleteId);
			}
			
			this.incompleteId = 0;

			setModifier(getModifier() | typeref.getModifier());
			String typerefattr = typeref.getExtendedAttributes();
			// For example, own attributes "a" and typeref attributes "b" give "ab", while equal
			// strings give the typeref value alone. Empty typeref attributes leave the object's
			// own attributes untouched.
			if (typerefattr != null && ! typerefattr.isEmpty()) {
				String attr = getExtendedAttributes();
				if (attr != null && ! attr.isEmpty()) {
					if (! attr.equals(typerefattr)) {
						typerefattr = attr + typerefattr;
					}
				}
				if (! isStructMember()) {
					// do not set extended attributes for struct members
					setExtendedAttributes(typerefattr);
				}
			}
		}
	}

	
	@Override
	public
	int getTypeRefId() {
		
		// Follows the typeRef chain down to the final referenced type. For example, an unresolved
		// object with incompleteId 7 reports 7, and one with neither a typeRef nor an incomplete
		// id reports its own id.
		if (this.typeRef != null) {
			return this.typeRef.getTypeRefId();
		}
		
		// in this case we have an incomplete instantiated
		if (this.incompleteId != 0) {
			return this.incompleteId;
		}
		
		return getId();
	}


	@Override
	protected
	boolean createNamemapEntry(IDBNameMapImpl namemap) {
		
		return super.createNamemapEntry(namemap);
	}
	
	
	/**********************************************************************************************
	 ** methods to manipulate struct as object
	 *********************************************************************************************/
	
	@Override
	abstract 
	public
	IFObject clone(IDBParent newidb, IFObject parent, AtomicInteger lastid, IFScope newscope);


	
	@Override
	public 
	IFObject 
	findId(int id, boolean deep) {
		
		IFObject ret = super.findId(id, deep);
		
		// look in children ....
		if (ret == null && deep && getType() != IFType.ENUM) {
			ret = this.children.findId(id, deep);
		}
		
		return ret;
	}


	
	@Override
	public
	IFCmpResult compare(IFObject target) {

		IFCmpResult ret = super.compare(target);
		
		if (ret != IFCmpResult.NOT_EQUAL) {

			// Reaching this cast requires the target to be an IFStructureImpl. The base compare
			// has already ruled out NOT_EQUAL.
			IFStructureImpl cmpTarget = (IFStructureImpl)target;
			
			// Children decide the result only if the tag and TESSY flag both match, or both sides
			// are anonymous, or both were declared inside a struct. Any other combination is
			// NOT_EQUAL.
			if ((cmpTarget.getTagname().equals(this.tagname) && cmpTarget.hasTessyTag() == this.tessytag) || 
					 (this.isAnonymousStructure() && cmpTarget.isAnonymousStructure())||
					 (this.declaredInsideStruct() &&  cmpTarget.declaredInsideStruct())) {
				
				// identical tessy tag or both my be anonymous structure that may have different tagnames....
				// then compare children...
				ret = compareChildren(target);
			} else {
				ret = IFCmpResult.NOT_EQUAL;
			}
		}
		
		return ret;
	}

	
	protected
	IFCmpResult compareChildren(IFObject target) {
		
		IFCmpResult ret = IFCmpResult.EQUAL;
		
		IFStructureImpl cmpTarget = (IFStructureImpl)target;

		// The result is the last non-EQUAL child result, and the loop stops at the first
		// NOT_EQUAL. For example, EQUAL, X, EQUAL gives X, and different child counts give
		// NOT_EQUAL at once.
		if (this.children.size() == cmpTarget.children.size()) {
		
			for (int ii=0; ii<this.children.size(); ii++) {
				
				IFObjectImpl child = (IFObjectImpl)this.children.get(ii);

				IFCmpResult result = child.compare(cmpTarget.children.get(ii));
				
				if (result != IFCmpResult.EQUAL) {
					ret = result;
					if (ret == IFCmpResult.NOT_EQUAL)
						break;
				}
			}
		} else {
			ret = IFCmpResult.NOT_EQUAL;
		}

		return ret;
	}
	

	@Override
	public
	void merge(IFObject source) {
		// A null source is skipped with a trace only for a global type declared inside a struct.
		// Any other null goes on to the base merge.
		if (source == null && getScope() == IFScope.GLOBALTYPE && declaredInsideStruct()) {
			FileUtilities.trace("merge unassigned\n");
			return;
		}
		super.merge(source);

		IFStructure cmpStruct = (IFStructure)source;
		

		if (getType().isStructure() ||
				(getType() == IFType.ENUM && getScope() == IFScope.GLOBALTYPE)) {
			// only merge children for directly declared structures or globally declared enums.
		
			IFObjectList cmpChildren = cmpStruct.getChildren();
			// Children are merged pairwise up to the shorter list. For example, with 3 own
			// children and 2 source children, the first two are merged and the third is left as
			// is.
			for (int ii=0; ii<this.children.size() && ii<cmpChildren.size(); ii++) {

				IFObjectImpl child    = (IFObjectImpl)this.children.get(ii);
				child.merge(cmpChildren.get(ii));
			}
		}
	}

	
	@Override
	protected
	Element variableToXMLElement(Document doc, 
			                     String tagname, 
				                 boolean typeinfo, 
				                 boolean passing, 
				                 int id) {
		
		
		Element element = super.variableToXMLElement(doc, tagname, typeinfo, passing, id);

		if (element != null) {

			// Components are written only for passing output of structs and unions. An enum's
			// members carry no passing of their own.
			if (passing && getType() != IFType.ENUM) {
			
				int component_index=1;
				for (IFObject component : this.children) {
					
					IFCmpObject cmpChild = null;
					
					if (component instanceof IFCmpObject) {
						cmpChild = (IFCmpObject)component;
					}
					
					IFPass cmppassing;
				
					// an assigned struct member's passing has precedence over the member's own passing
					if (cmpChild != null && cmpChild.isAssigned()) {
						// always use the assigned passing object here and
						// not the initial passing object
						cmppassing = cmpChild.getAssigned().getPassing();
					} else {
						cmppassing = component.getPassing();
					}
					
					
					// A component is left out only if both its effective passing and its initial
					// passing are IRRELEVANT. component_index still advances, so each written
					// component keeps its 1-based position, and skipping the third leaves the
					// fourth at index 4.
					if (cmppassing != IFPass.IRRELEVANT || component.getInitialPassing() != IFPass.IRRELEVANT){
						IFObjectImpl impl = (IFObjectImpl)component;
						
						// assign parent structure passing to member passing...
						if (cmpChild != null && !cmpChild.isAssigned()) {
							
							// This changes the component's own passing while XML is being built.
							// The struct's passing replaces it unless hasPassing says the struct's
							// passing already covers it.
							IFPass structpassing = this.getPassing();
							
							// parent passing must have higher priority....
							
							if (!structpassing.hasPassing(impl.getPassing())) {
								impl.setPassing(structpassing);
							}
						}
					
						Element component_element = impl.variableToXMLElement(doc, "comp", false, true, component_index);
						element.appendChild(component_element);
					}
					
					component_index++;
				}
			}
		
			if (typeinfo) {
				// With type info, the element points to the resolved type id, the same id written
				// as "id" by typeToXMLElement.
				element.setAttribute("trf", Integer.toString(getTypeRefId()));
			}
		}
		
		return element;		
	}
	
	
	protected
	Element typeToXMLElement(Document doc) {

		Element element;

		switch (getType()) {
		case ENUM:
			element = doc.createElement("enum");
			break;

		case STRUCT:
			element = doc.createElement("struct");
			break;
			
		case UNION:
			element = doc.createElement("union");
			break;

		default: 
			// Types other than enum, struct and union produce no type element, and callers receive
			// null.
			return null;
		}

		element.setAttribute("id",  Integer.toString(getTypeRefId()));
		element.setAttribute("nam", this.tagname);
		if (this.tessytag) {
			// if Tessy tag then output ttg attribute, otherwise not.
			element.setAttribute("ttg", "1");
		}
		if (isAnonymousStructure()) {
			element.setAttribute("anon", "1");
		}
		if (getModifier() != 0) {
			element.setAttribute("tmd", long2uint64String(getModifier()));
		}
		String attributes = getExtendedAttributes();
		if (attributes != null && attributes.length() != 0) {
			element.setAttribute("atr", attributes);
		}
		if (getTypePragma() != 0) {
			element.setAttribute("tpr", long2uint64String(getTypePragma()));
		}
		
		int component_index=1;
		for (IFObject component : this.children) {
			
			// Every child is written with type info and without passing, numbered from 1 in list
			// order.
			Element comp_element = ((IFObjectImpl)component).variableToXMLElement(doc, "comp", true, false, component_index++);
			element.appendChild(comp_element);
		}

		return element;
	}


	@Override
	public 
	boolean validTarget(IFObject target) {
		
		// A void target is always accepted. Structure targets must have exactly the same tag name,
		// whatever their kind or TESSY flag.
		if (target instanceof IFVoid) return true;

		if  (target instanceof IFStructure) {
			return ((IFStructure)target).getTagname().equals(this.getTagname());
		}
		
		return false;
	}



}
