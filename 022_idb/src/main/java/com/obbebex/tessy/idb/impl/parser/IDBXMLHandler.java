package com.obbebex.tessy.idb.impl.parser;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl;
import com.obbebex.tessy.idb.impl.IFArrayImpl;
import com.obbebex.tessy.idb.impl.IFEnumImpl;
import com.obbebex.tessy.idb.impl.IFFunctionImpl;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.IFPointerImpl;
import com.obbebex.tessy.idb.impl.IFStructImpl;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class IDBXMLHandler extends DefaultHandler {
	/**
	 * Section of the document being read; the constructor starts it at NONE.
	 */
	protected enum State {
		NONE, 
		FUNCTIONS, 
		REMOVED_FUNCTIONS,
		TYPES,
		CALLS,
		VARIABLES,
		PLOTS,
		DEFINES
	};
	protected IDBDatabaseImpl idb;
	protected SAXParser saxParser;
	protected State fState;
	protected IFObjectImpl currentObject;
	/**
	 * Starts at 1 and is passed by reference, so every object created through this handler draws
	 * from the same counter.
	 */
	protected AtomicInteger lastId;
	protected IFObjectFactory fObjectFactory;
	
	protected static final int LAST_READABLE_VERSION = 16;
	
	protected IDBXMLHandler(IDBDatabaseImpl idb, boolean compareMode) {
		super();
		this.idb = idb;
		fState = State.NONE;
		lastId = new AtomicInteger(1);
		// compareMode is used only to configure the factory.
		fObjectFactory = new IFObjectFactory(compareMode);
		// A parser configuration failure is rethrown unchecked, so a handler is never built
		// without a saxParser.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = factory.newSAXParser();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		} 
	}

	/**
	 * A missing id makes parseInt(null) throw NumberFormatException, so absent, non-numeric and
	 * negative ids all become 0; for example "-5" gives 0 and "12" gives 12.
	 */
	protected int getId (Attributes attributes) {
		int id;
		try {
			id = Integer.parseInt(attributes.getValue("id"));
		} catch (NumberFormatException e) {
			id = -1;
		}
		if (id < 0)
			id = 0;
		return id;
	}
	
	/**
	 * "0x1F" is read in radix 16 as 31. longValue keeps only the low 64 bits, so
	 * "0xFFFFFFFFFFFFFFFF" yields -1 instead of failing. A null value throws at startsWith, so
	 * callers check for null first.
	 */
	protected long readInt64(String value) throws NumberFormatException {
		int radix = 10;
		
		if ((value.startsWith("0x")) || (value.startsWith("0X"))) {
			value = value.substring(2);
			radix = 16;
		}
		
		return new BigInteger(value, radix).longValue();
	}
	
	
	/**
	 * Walks up the parents until one yields a non-empty qualified name, and falls back to "???" so
	 * error messages always name something.
	 */
	private String getNameForError(String name, IFObjectImpl pobject) {
		String result = name;
		IFObjectImpl parent = pobject;
		
		while (((result == null) || result.isEmpty()) && (parent != null)) {
			result = parent.getQualifiedName(false);
			parent = (IFObjectImpl)parent.getParent();
		}
		
		if ((result == null) || result.isEmpty())
			result = "???";
		
		return result;
	}
	
	/**
	 * Three paths: a child of an enum becomes an enum constant, an array inside an array adds a
	 * dimension to the parent and returns the parent, and anything else is decoded fully from the
	 * tc, trf, tmd, vmd, nam, src, tpr, vpr and atr attributes.
	 */
	protected IFObjectImpl createObject( IDBParent db, IFObjectImpl parent, Attributes attributes, IFScope scope, AtomicInteger lastId ) throws SAXException {

		boolean			arraydim	= false;
		String			value		= null;
		int				typerefid	= 0;

		IFObjectFactory.CreateParameter createParam = fObjectFactory.new CreateParameter(db, parent, scope, lastId);
		
		// Enum constants take only nam here; their value and value state are read further down.
		if ((parent != null) && (parent.getType() == IFType.ENUM)) {
			createParam.fType = IFType.ENUM_CONST;
			createParam.fName = attributes.getValue("nam");
		} else {
			try {
				// A missing or unparsable tc ends up as NONE and is rejected just below.
				createParam.fType = IFType.fromSACC(Integer.parseInt(attributes.getValue("tc")));
			} catch (Exception e) {
				createParam.fType = IFType.NONE;
			}
	
			if (createParam.fType == IFType.NONE) {
				String name = getNameForError(attributes.getValue("nam"), parent);
				throw new SAXException(String.format("invalid typecode (%s) for variable %s", 
																						 attributes.getValue("tc"), name));
			}
			
			if ((createParam.fType == IFType.ARRAY) && (parent != null) && (parent.getType() == IFType.ARRAY)) 
				arraydim = true;
			else {
				
				if ((createParam.fType == IFType.ENUM) || (createParam.fType.isStructure())) {
					try {
						// trf is mandatory only for enums and structure types.
						typerefid = Integer.parseInt(attributes.getValue("trf"));
					} catch (Exception e) {
						String name = getNameForError(attributes.getValue("nam"), parent);
						throw new SAXException("invalid typereference for struct/enum "+name);
					}
				}
				
				value = attributes.getValue("tmd");
				
				if (value != null) {
					try {
						createParam.fTypemodifier = readInt64(value);
					} catch (Exception e) {
						String name = getNameForError(attributes.getValue("nam"), parent);
						throw new SAXException("invalid typemodifier for variable "+name);
					}
				}
				
				value = attributes.getValue("vmd");
				
				if (value != null) {
					long varmod;
					try {
						varmod = readInt64(value);
					} catch (Exception e) {
						String name = attributes.getValue("nam");
						throw new SAXException("invalid variablemodifier for variable "+name);
					}		 
					// For example tmd "0x1" and vmd "0x4" give a combined modifier of 0x5.
					createParam.fTypemodifier |= varmod; // Man muss beide Modifier betrachten!
				}
				
				if ((createParam.fType != IFType.POINTER) || (parent == null) || (parent.getType() != IFType.POINTER)) {
					createParam.fName = attributes.getValue("nam");
					try {
						// A missing or non-numeric src means source 0.
						createParam.fSource = Integer.parseInt(attributes.getValue("src"));
					} catch (Exception e) {
						createParam.fSource = 0;
					}
					
					value = attributes.getValue("tpr");
					if (value != null) {
						try {
							createParam.fTypepragma = readInt64(value);
						} catch (Exception e) {
							String name = getNameForError(attributes.getValue("nam"), parent);
							throw new SAXException("invalid typepragma for variable "+name);
						}		
					}
					value = attributes.getValue("vpr");
					if (value != null) {
						try {
							createParam.fVariablepragma = readInt64(value);
						} catch (Exception e) {
							String name = attributes.getValue("nam");
							throw new SAXException("invalid typepragma for variable "+name);
						}		
					}
					
					// atr is read only when the combined modifier has the extended-attributes bit
					// set.
					if ((createParam.fTypemodifier & IFObjectImpl.TYPE_MODIFIER_EXTENDED_ATTRIBUTES) != 0)
						createParam.fExtendedAttributes = attributes.getValue("atr");
				}
			}
		}

		// siz is optional for scalars and enums; without it fSize keeps whatever the
		// CreateParameter starts with.
		if (createParam.fType.isScalar() || (createParam.fType == IFType.ENUM)) {
			String ssize = attributes.getValue("siz");
			
			if (ssize != null) {
				try {
					createParam.fSize = Integer.parseInt(ssize);
				} catch (Exception e) {
					String name = getNameForError(createParam.fName, parent);
					throw new SAXException("invalid size for "+name);
				}
			}
			
			if (createParam.fType == IFType.ENUM) {
				// The lookup result may be null; the raw id is kept in fIncompleteId either way.
				createParam.fTypeRef = (IFEnumImpl)idb.getEnumList().findId(typerefid);
				createParam.fIncompleteId = typerefid;
			}
		} else if (createParam.fType == IFType.ENUM_CONST) {
			try {
				// An enum constant's value is carried in fSize.
				createParam.fSize = Integer.parseInt(attributes.getValue("val"));
			} catch (Exception e) {
				String name = getNameForError(createParam.fName, parent);
				throw new SAXException("invalid value for enum "+name);
			}
			try {
				createParam.fValueState = IFEnumValue.ValueState.fromInt(Integer.parseInt(attributes.getValue("vdf")));
			} catch (Exception e) {
				String name = getNameForError(createParam.fName, parent);
				throw new SAXException("invalid value state for enum "+name);
			}
		} else if ((createParam.fType == IFType.STRUCT) || (createParam.fType == IFType.UNION)) {
			createParam.fTypeRef = (IFStructImpl)idb.getStructList().findId(typerefid);
			
			// The shared struct entry is retyped in place, so every object referring to it sees
			// UNION.
			if ((createParam.fType == IFType.UNION) && (createParam.fTypeRef != null) && (createParam.fTypeRef.getType() == IFType.STRUCT)) {
				createParam.fTypeRef.setType(IFType.UNION);
			}
			createParam.fIncompleteId = typerefid;
		} else if (createParam.fType == IFType.ARRAY) {
			int defaultsize;
			int size;
			
			try {
				// hix is the highest index, so hix 9 gives a default size of 10; siz, when
				// present, overrides only the size. A missing hix fails the parse and raises the
				// dimension error.
				defaultsize = Integer.parseInt(attributes.getValue("hix")) + 1;
				value = attributes.getValue("siz");
				
				if (value != null)
					size = Integer.parseInt(value);
				else
					size = defaultsize;
				
				if (scope == IFScope.PARAMETER) {
					// Only the presence of uap matters, not its value.
					value = attributes.getValue("uap");
					if (value != null) {
						createParam.fUseAsPointer = true;
					}
				}
			} catch (Exception e) {
				String name = getNameForError(createParam.fName, parent);
				throw new SAXException("invalid dimension size for array "+name);
			}

			// The returned parent is how createType recognises an added dimension.
			if (arraydim) {
				((IFArrayImpl)parent).addDimension(lastId, size, defaultsize);
				return parent;
			}
			
			createParam.fDefaultSize = defaultsize;
			createParam.fSize = size;
		}

		
		IFObjectImpl result = fObjectFactory.createIFObject(createParam);
		// For example "12.counter.3@2" gives function id 12, count 3, block 2 and the name "<name
		// of function 12>::counter#3"; without "@" the block is 1. Any parse or lookup exception,
		// including one from too few parts, becomes a SAXException.
		if (scope == IFScope.STATIC_LOCAL) {
			// name format: <functionId>.<name>.<count>[@<block>]
			if ((createParam.fParent == null) && (createParam.fName != null) && (createParam.fName.length()!= 0)) {
				try {
					String [] parts = createParam.fName.split("\\.");
					int functionId = Integer.parseInt(parts[0]);
					createParam.fName = parts[1];
					
					String[] s_count = parts[2].split("@");
					int count;
					int block;
					if (s_count.length == 2) {
						count = Integer.parseInt(s_count[0]);
						block = Integer.parseInt(s_count[1]);
					} else {
						count = Integer.parseInt(s_count[0]);
						block = 1; // unknown ???
					}
					
					result.setFunctionId(functionId);
					result.setBlocknumber(block);
					IDBFunction f = idb.getKnownFunctions().findId(functionId);
					createParam.fName = f.getName() + "::" + createParam.fName + '#' + count;
					result.setName(createParam.fName);
				} catch (Exception e) {
					throw new SAXException("invalid name for static local variable "+result.getName());
				}
				
			}
		}
		return result;
	}

	
	/**
	 * Requires a currentObject; the type element is created as its child, using its database and
	 * scope.
	 */
	protected  IFObjectImpl createType(Attributes attributes, AtomicInteger lastId) throws SAXException {
		IFObjectImpl type;
		
		if (currentObject == null) 
			throw new SAXException("invalid type tag");
		
		type = this.createObject(currentObject.getParentDB(), 
														 currentObject, 
														 attributes, 
														 currentObject.getScope(),
														 lastId);
		
		switch (currentObject.getType()) {
			case FUNCTION : ((IFFunctionImpl)currentObject).setReturn(type); 
											break;
			// createObject returned the array itself, so a dimension was added and no element type
			// is set.
			case ARRAY		: if (type == currentObject) {
													return currentObject; // Multi-Dimension-Array
												} else {
													((IFArrayImpl)currentObject).setArrayType(type);
												}
											break;
			case POINTER	: ((IFPointerImpl)currentObject).setTarget(type); 
			                break;
			// Any other enclosing type cannot hold a type tag.
			default				: throw new SAXException(String.format("invalid type tag for %s", 
			                 																			currentObject.getType().toString()));
		}
		return type;
	}
}
