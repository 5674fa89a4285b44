/*
 * Reads an idb module XML file with SAX and fills the database with its functions, removed
 * functions, type definitions, variables and defines. The root "mod" element sets options, last
 * variable id, version and UUID. Section elements then switch fState, which decides how each
 * nested element is read. currentObject holds the object being built: component elements descend
 * into it, and endElement climbs back to the enclosing structure or function. Structures with a
 * nonzero incomplete id are queued in incompleteList, which the database sees only during parse(),
 * and are linked when their enum, struct or union closes.
 */
package com.obbebex.tessy.idb.impl.parser;

import com.obbebex.tessy.idb.api.IDBVersion15Exception;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpState;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl;
import com.obbebex.tessy.idb.impl.IDBFunctionImpl;
import com.obbebex.tessy.idb.impl.IFFunctionImpl;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.IFStructureImpl;
import com.obbebex.tessy.idb.impl.defines.IFDefineImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for the idb module file: <i><b>parse()</b></i>.
 * The distributed elements functions, variables, types, defines are each parsed by this class.
 */
public class IDBXMLModuleHandler extends IDBXMLHandler {
	/** Used to fill type references after enum/struct/union definition **/
	protected ArrayList<IFStructureImpl> incompleteList = new ArrayList<IFStructureImpl>();

	/**
	 * Id counter handed to createObject for components that do not number from lastId; endElement
	 * resets it to 1 whenever an enum, struct or union closes, so numbering restarts for each
	 * definition.
	 */
	private AtomicInteger fComponentId = new AtomicInteger(1);

	//*********************************************
	// Parsing
	//*********************************************
	public IDBXMLModuleHandler(IDBDatabaseImpl aIDB, boolean aReferenceMode) {
		super(aIDB,aReferenceMode);
	}
	
	/**
	 * Start parsing the module file of the idb structure of <i>this</i> class.
	 * The information is added directly to the corresponding types for functions, types, vars, defines
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parse() throws SAXException, IOException {
		InputStream tFile = null;
		Throwable tException = null;
		
		// The database can reach the incomplete list only while parsing; the finally block sets it
		// back to null on success and on failure.
		idb.setIncompleteList(incompleteList);
		
		try {
			tFile = new FileInputStream( new File( idb.getModuleFilename() ) );
			saxParser.parse(tFile, this);
		}
		catch (Throwable tE) {
			tException = tE; //defer, because tE can be an IDBVersion15Exception, which must be thrown 'as is'!
			// Only exceptions other than the version 1.5 one get their stack trace printed.
			if( tE instanceof IDBVersion15Exception ) {
			}
			else {
				tE.printStackTrace();
			}
		}
		finally {
			idb.setIncompleteList(null);
			if (tFile != null) tFile.close();
			
			// The stream is closed before rethrowing. A version 1.5 exception keeps its type, but
			// any other throwable, including SAXException or IOException, is wrapped in a
			// RuntimeException that carries only its message.
			if( tException != null ) {
				if (tException instanceof IDBVersion15Exception) throw (IDBVersion15Exception)tException;
				else throw new RuntimeException( tException.getMessage() ); 
			}
		}
	}
	
	@Override
	public void startElement(String aUri, String aLName, String aQName, Attributes aAttr) throws SAXException {	
		// Outside any section, "mod" is read without changing state, section tags switch the
		// state, and any other element is ignored.
		if (fState == State.NONE) {
			if (aQName.equals("mod")) {
				int tOpt;
				int tVersion;
				try {
					// A missing "opt" makes parseInt fail on null, which is reported as invalid
					// options.
					tOpt = Integer.parseInt(aAttr.getValue("opt"));
					idb.setIDBOptions(tOpt);
				} catch (Exception tE) {
					throw new SAXException("invalid module options");
				}
				try {
					idb.setLastVarId(Integer.parseInt(aAttr.getValue("lid")));
					tVersion = Integer.parseInt(aAttr.getValue("ver"));
				} catch (Exception tE) {
					throw new SAXException("invalid module information");
				}
				// Versions below LAST_READABLE_VERSION are refused. For example, ver="15" raises
				// the dedicated exception that parse() passes on unchanged, while any other
				// too-old value raises a plain SAXException.
				if( tVersion < LAST_READABLE_VERSION ) {
					if( tVersion == 15 ) throw new IDBVersion15Exception("unable to read idb version " + tVersion); //version 1.5!
					else throw new SAXException("unable to read idb version " + tVersion);
				}
				idb.setVersion(tVersion);
				
				// The "id" attribute is optional; without it the database UUID is left untouched.
				String tUUIDValue = aAttr.getValue("id");
				if( tUUIDValue != null ) {
					idb.setUUID(UUID.fromString(tUUIDValue));
				}
				return;
			}
			if (aQName.equals("funcs")) {
				fState = State.FUNCTIONS;
			}
			else if (aQName.equals("rfns")) {
				fState = State.REMOVED_FUNCTIONS;
			}
			else if (aQName.equals("types")) {
				fState = State.TYPES;
			}
			else if (aQName.equals("vars")) {
				fState = State.VARIABLES;
			}
			else if (aQName.equals("defines")) {
				fState = State.DEFINES;
			}
		}
		else if( fState == State.FUNCTIONS || fState == State.REMOVED_FUNCTIONS) {
			// This relies on the version already set by "mod", so "mod" must precede "rfns". For
			// version 16 or lower, every element inside "rfns" is skipped.
			if( fState == State.REMOVED_FUNCTIONS && idb.getVersion() <= 16 ) //removed functions are ignored up to idb version 16
				return;
			
			// Every element inside these sections is read as a function, whatever its tag name; no
			// end handling is needed because each function is completed here.
			startFunction(aAttr);
		}
		else if (fState == State.TYPES) {
			if (aQName.equals("enum"))
				startTypeDef(IFType.ENUM, aAttr);
			else if (aQName.equals("struct"))
				startTypeDef(IFType.STRUCT, aAttr);
			else if (aQName.equals("union"))
				startTypeDef(IFType.UNION, aAttr);
			else {
				
				// "comp" and "fpp" add a child to currentObject, while "type" and "fpr" replace
				// currentObject with a type object.
				if (aQName.equals("comp")) {
					startComponent(aAttr);
				}
				else if (aQName.equals("type")) {
					startType(aAttr);
				}
				else if (aQName.equals("fpr")) {
					startType(aAttr);
				}
				else if (aQName.equals("fpp")) {
					startComponent(aAttr);
				}

				// Only objects created by these nested elements are checked, not the enum, struct
				// or union definitions themselves.
				if (currentObject != null && currentObject instanceof IFStructureImpl) {
					if ( ((IFStructureImpl)currentObject).getIncompleteId() != 0 )
						incompleteList.add( (IFStructureImpl)currentObject );
				}
			}
		}
		else if (fState == State.VARIABLES) {
			// "var" creates a top-level variable, and the following tags describe that variable's
			// type and its function-pointer parameters.
			if (aQName.equals("var"))
				startVariable(aAttr);
			else if (aQName.equals("type")) {
				startType(aAttr);
			}
			else if (aQName.equals("fpr")) {
				startType(aAttr);
			}
			else if (aQName.equals("fpp")) {
				startComponent(aAttr);
			}
		}
		else if (fState == State.DEFINES) {
			
			if (aQName.equals("define"))
				startDefine(aAttr);
		}
	}
	
	
	/**
	 * Requires "nam", a nonzero id, a scope of GLOBAL, STATIC or EXTERN, and "src" of at least 0.
	 * Missing optional attributes default to stub usage NONE_MOD, CURRENT compare state, complete,
	 * and type modifier 0.
	 */
	private void startFunction(Attributes aAttr) throws SAXException {
		
		int tScopeVal = 0;
		IFScope tScope;
		IFStubUsage tStubUsage = IFStubUsage.NONE_MOD;
		long tTypemodifier = 0;
		String tName = aAttr.getValue("nam");
		
		if (tName == null || tName.length() == 0)
			throw new SAXException("function without name");
		int tId = getId(aAttr);
		
		if (tId == 0)
			throw new SAXException("invalid function id for function " + tName);
		String tStr = aAttr.getValue("use");
		if (tStr != null) {
			try {
				tStubUsage = IFStubUsage.fromInt(Integer.parseInt(tStr));
			} catch (Exception e) {
				throw new SAXException("invalid stub usage for function " + tName);
			}
		}
	
		try {
			// The raw integer is kept in tScopeVal so the synthetic bit can be tested later. A
			// missing or non-numeric value yields UNKNOWN, which the check below rejects.
			tScopeVal = Integer.parseInt(aAttr.getValue("scp"));
			tScope = IFScope.fromInt(tScopeVal);
		} catch (Exception tE) {
			tScope = IFScope.UNKNOWN;
		}
		if (tScope != IFScope.GLOBAL && tScope != IFScope.STATIC && tScope != IFScope.EXTERN) {
			throw new SAXException("invalid function scope for function " + tName);
		}
		
		IDBCmpState tCmpState = IDBCmpState.CURRENT;
		UUID tCmpId = null;
		// "cid" is read only when "cmp" is present, and a parsed id is also registered with the
		// database through setReuseUUID.
		tStr = aAttr.getValue("cmp");
		if (tStr != null) {
			try {
				tCmpState = IDBCmpState.fromOrdinal(Integer.parseInt(tStr));
			} catch (Exception e) {
				throw new SAXException("invalid function state for function " + tName);
			}
			tStr = aAttr.getValue("cid");
			if (tStr != null) {
				try {
					tCmpId = UUID.fromString(tStr);
					idb.setReuseUUID(tCmpId);
				}catch (Exception tE) {
					throw new SAXException("invalid compare id for function " + tName);
				}
			}
		}
		
		int tSource;
		try {
			// A missing or non-numeric "src" becomes -1 so that it fails the range check below.
			tSource = Integer.parseInt(aAttr.getValue("src"));
		} catch (Exception tE) {
			tSource = -1;
		}
		if (tSource < 0) {
			throw new SAXException("invalid function source number for function " + tName);
		}

		// A removed function keeps only its id, name, scope, source, stub usage and compare id;
		// "cpl", "tmd", "empty", "hid" and the compare state are not read.
		if( fState == State.REMOVED_FUNCTIONS ) {
			idb.addRemovedFunction(tId, tName, tScope, tSource, tStubUsage, tCmpId);
		}
		else {
			boolean tIsComplete;
			tStr = aAttr.getValue("cpl");
			if (tStr != null) {
				try {
					// Any text other than "true", ignoring case, yields false; for example,
					// cpl="1" marks the function incomplete.
					tIsComplete = Boolean.parseBoolean(tStr);
				} catch (Exception e) {
					throw new SAXException("invalid function complete flag for function" + tName);
				}
			}
			else {
				tIsComplete = true;
			}
			
			tStr = aAttr.getValue("tmd");
			if (tStr != null) {
				try {
					tTypemodifier = readInt64(tStr);
				} catch (Exception e) {
					throw new SAXException("invalid typemodifier for function " + tName);
				}
			}
		
			IFObjectFactory.CreateParameter tParameter = fObjectFactory.new CreateParameter(idb, null, tScope, new AtomicInteger(tId) );
			tParameter.fName = tName;
			tParameter.fSource = tSource;
			tParameter.fStubUsage = tStubUsage;
			tParameter.fTypemodifier = tTypemodifier;
			tParameter.fComplete = tIsComplete;
			
			IDBFunctionImpl tFunction = fObjectFactory.createIDBFunction(tParameter);
			
			// scope flag for synthetic functions
			if( (tScopeVal & IFScope.IDB_SCOPE_SYNTHETIC) != 0 ) {
				tFunction.setIsSynthetic( true );
			}
			
			// State and compare id are stored only when the state is not CURRENT.
			if (tCmpState != IDBCmpState.CURRENT) {
				tFunction.setCmpState(tCmpState);
				tFunction.setCmpId(tCmpId);
			}

			tStr = aAttr.getValue("empty");
			if (tStr != null) {
				try {
					// Only the value 1 sets the flag; 0 or any other integer leaves it unset, and
					// non-numeric text is rejected.
					if ((Integer.parseInt(tStr) == 1) ) {
						tFunction.setInterfaceEmpty(true);
					}
				} catch (NumberFormatException e) {
					throw new SAXException("invalid flag 'empty' for function " + tName);
				}
				
			}
			tStr = aAttr.getValue("hid");
			if (tStr != null) {
				try {
					if ((Integer.parseInt(tStr) == 1))
						tFunction.setIsHidden(true);
				} catch (NumberFormatException e) {
					throw new SAXException("invalid flag 'hidden' for function " + tName);
				}
			}
			
			idb.addFunction( tFunction );
		}
	}


	/**
	 * Makes a new enum, struct or union the currentObject, so the "comp" elements that follow
	 * attach to it until its end tag. An empty "nam" is accepted; only an absent one is rejected.
	 */
	private void startTypeDef( IFType aType, Attributes aAttr) throws SAXException {
		String tag = aAttr.getValue("nam");
		if (tag == null)
			throw new SAXException("type without tagname");
		AtomicInteger id = new AtomicInteger();
		try {
			id.set(Integer.parseInt(aAttr.getValue("id")));
		} catch (Exception e) {
			throw new SAXException("invalid id in type " + tag);
		}
		String s_tessytag = aAttr.getValue("ttg");
		boolean tessytag = false;
		if (s_tessytag != null) {
			try {
				int value; 
				value = Integer.parseInt(s_tessytag);
				switch(value)
				{
					case 0: tessytag = false; break;
					case 1: tessytag = true; break;
					// Thrown so that any value other than 0 or 1 reaches the catch below and is
					// reported as an invalid tag flag.
					default: throw new Exception();
				}							
			}		
			catch (Exception e)
			{
				throw new SAXException("invalid tag flag in type " + tag);
			}		
		}
		
		boolean anonymous = false;
		if( aType.isStructure() ) {
			// Only the presence of "anon" matters, not its value.
			anonymous = (aAttr.getValue("anon") != null);
		}
		
		long typemodifier = 0;
		String value = aAttr.getValue("tmd");
		if (value != null) {
			try {
				typemodifier = readInt64(value); 
			} catch (Exception e) {
				String name = aAttr.getValue("nam");
				throw new SAXException("invalid typemodifier for variable " + name);
			}
		}
		
		currentObject = fObjectFactory.createType(idb, aType, id, tag, tessytag ,anonymous);

		// "atr" is read only when the modifier carries the extended-attributes bit, and it may be
		// null if the attribute is absent.
		if( typemodifier != 0 ) {
			currentObject.setModifier( typemodifier );
			// modifier flag for extended attributes
			if( (typemodifier & IFObjectImpl.TYPE_MODIFIER_EXTENDED_ATTRIBUTES) != 0 ) {
				value = aAttr.getValue("atr");
				currentObject.setExtendedAttributes(value);
			}
		}
		
		value = aAttr.getValue("tpr");
		if (value != null) {
			try {
				currentObject.setTypePragma( readInt64(value) ); 
			} catch (Exception e) {
				String name = aAttr.getValue("nam");
				throw new SAXException("invalid typepragma for type " + name);
			}
		}
		
	}


	/**
	 * Attaches a component to the current structure, or a parameter to the current function, and
	 * then descends into it. Enum constants, and parameters read inside the variables section,
	 * take ids from lastId; all others take them from fComponentId.
	 */
	private void startComponent(Attributes aAttr) throws SAXException {
		IFObjectImpl tObject;
		if (currentObject == null)
			throw new SAXException("invalid component tag");
		IFType tParentType = currentObject.getType();
		boolean tUseID = ((tParentType == IFType.ENUM) || (fState == State.VARIABLES && 
						  tParentType == IFType.FUNCTION));	
		tObject = createObject(idb, currentObject, aAttr, currentObject.getScope(), tUseID ? lastId : fComponentId );
		if (currentObject instanceof IFStructureImpl)
			((IFStructureImpl)currentObject).addComponent(tObject);
		else if (currentObject instanceof IFFunctionImpl)
			((IFFunctionImpl)currentObject).addParameter(tObject);
		else
			throw new SAXException("invalid component tag");
		// Descending lets nested type, fpr and fpp elements attach to this component; endElement
		// later climbs back up.
		currentObject = tObject;
	}

	@SuppressWarnings("boxing")
	private void startType(Attributes aAttr) throws SAXException {
		// In the types section no id counter is passed. In the variables section, lastId carries
		// the id that startVariable set for the enclosing variable.
		currentObject = createType(aAttr, (fState == State.TYPES) ?  null: lastId);
	}

	private void startVariable(Attributes aAttr) throws SAXException {
		IFScope tScope;
		int s_scope = 0;
		
		
		try {
			s_scope = Integer.parseInt(aAttr.getValue("scp"));
			tScope = IFScope.fromInt(s_scope);
		} catch (Exception e) {
			tScope = IFScope.UNKNOWN;
		}
		// Unlike functions, any known scope is accepted here; only UNKNOWN is rejected.
		if ((tScope == IFScope.UNKNOWN)) {
			String name = aAttr.getValue("nam");
			throw new SAXException("invalid scope for variable " + (name != null ? name : "?"));
		}
		int id = getId(aAttr);
		if (id == 0) {
			String name = aAttr.getValue("nam");
			throw new SAXException("invalid id for variable " + (name != null ? name : "?"));
		}
		// lastId is set before createObject so that the variable and the components below it share
		// this counter.
		lastId.set(id);
		currentObject = createObject(idb, null, aAttr, tScope, lastId);
		// scope flag for synthetic variables
		if(tScope == IFScope.GLOBAL && (s_scope & IFScope.IDB_SCOPE_SYNTHETIC) != 0) {
			// The synthetic bit is honoured only for GLOBAL variables.
			currentObject.setIsSynthetic( true );
		}
		idb.addVariable(currentObject);
	}

	private void startDefine(Attributes aAttr)  throws SAXException{
		String tName = aAttr.getValue("nam");
		String tValue = aAttr.getValue("val");
		// Both attributes must be present, but an empty value is accepted.
		if (tName == null || tValue == null)
			throw new SAXException("invalid define tag");
		int tId = getId(aAttr);
		if (tId == 0)
			throw new SAXException("invalid id for define " + tName);

		IFDefineImpl tDefine = new IFDefineImpl(tId, tName, tValue);
		idb.addDefine(tDefine);
	}
	
	
	
	
	@Override
	public void endElement(String aUri, String aLName, String aQName) throws SAXException {
		if (fState == State.FUNCTIONS || fState == State.REMOVED_FUNCTIONS) {
			if (aQName.equals("funcs") || aQName.equals("rfns")) {
				fState = State.NONE;
			}
		} else if (fState == State.TYPES) {
			if (aQName.equals("comp")) {
				// An enum constant sits directly under its enum, so one step up is enough. Any
				// other component climbs parent by parent until it reaches a structure, passing
				// whatever nested elements left as current.
				if (currentObject.getType() == IFType.ENUM_CONST) {
					currentObject = (IFObjectImpl)currentObject.getParent();
				}
				else {
					while( true ) {
						currentObject = (IFObjectImpl)currentObject.getParent();
						if( currentObject.isStructure() ) break;
					}
				}
				return;
			}
			if (aQName.equals("types")) {
				fState = State.NONE;
				// Entries still unresolved when the types section ends are discarded, and the list
				// reference is dropped.
				incompleteList.clear();
				incompleteList = null;
				return;
			}
			if (aQName.equals("enum") || aQName.equals("struct") || aQName.equals("union")) {
				// Component numbering restarts for the next definition.
				fComponentId.set(1);
				if (currentObject.getType() == IFType.ENUM) {
					idb.addEnum(currentObject);
				}
				else {
					idb.addStruct(currentObject);
				}
				
				// First, every queued structure whose incomplete id equals the closed definition's
				// type ref id gets that definition as its type reference. Then every entry whose
				// own type ref id equals that id is removed. For example, closing a struct with
				// type ref id 7 links queued entries with incomplete id 7.
				if (incompleteList.size() > 0) {
					for (int i = 0; i < incompleteList.size(); i++) {
						
						IFStructureImpl tStruct = incompleteList.get(i);
						if( tStruct.getIncompleteId() == ((IFStructureImpl)currentObject).getTypeRefId() ) {
							tStruct.setTypeRef( (IFStructureImpl)currentObject, null );
						}
					}
					ListIterator<IFStructureImpl> i = incompleteList.listIterator();
					while (i.hasNext()) {
						IFStructureImpl obj = i.next();
						if (obj.getTypeRefId() == ((IFStructureImpl)currentObject).getTypeRefId()) {
							i.remove();
						} 
					}
				}
				return;
			}
			
			if (aQName.equals("fpp") || aQName.equals("fpr")) {
				// Function-pointer elements end by climbing to the nearest FUNCTION ancestor.
				while(true){
					currentObject = (IFObjectImpl)currentObject.getParent();
					if (currentObject.getType() == IFType.FUNCTION) 
						break;
				}
				return;
			}
		} 
		else if (fState == State.VARIABLES) {
			if (aQName.equals("var")) {
				// The variable was already added in startVariable, so closing it only clears
				// currentObject.
				currentObject = null;
				return;
			}
			if (aQName.equals("vars")) {
				fState = State.NONE;
				return;
			}
			if (aQName.equals("fpp") || aQName.equals("fpr")) {
				while(true){
					currentObject = (IFObjectImpl)currentObject.getParent();
					if (currentObject.getType() == IFType.FUNCTION) 
						break;
				}
				return;
			}
		}
		else if (aQName.equals("defines")) {
			fState = State.NONE;
			return;
		}
	}
}
