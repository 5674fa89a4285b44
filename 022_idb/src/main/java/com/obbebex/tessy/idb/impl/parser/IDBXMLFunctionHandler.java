/*
 * Builds one function of an IDB database from its XML file with a SAX parser, adding its return
 * value, parameters, variables, HIL signals, called functions with stub data, and plots.
 * startElement chooses its work from fState: a top-level tag (calls, ret, parms, vars, plots)
 * switches the state, and endElement sets it back to NONE when that section closes. Inside a
 * variable section, currentObject moves down the object tree on nested comp, type, fpr and fpp
 * tags, and endElement moves it back up. When skipStack is non-null, a whole subtree of tags is
 * ignored until its opening tag closes.
 */
package com.obbebex.tessy.idb.impl.parser;

import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.idb.impl.AdvStubVariable;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl;
import com.obbebex.tessy.idb.impl.IDBFunctionImpl;
import com.obbebex.tessy.idb.impl.IFArrayImpl;
import com.obbebex.tessy.idb.impl.IFFunctionImpl;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.IFPointerImpl;
import com.obbebex.tessy.idb.impl.IFStructImpl;
import com.obbebex.tessy.idb.impl.asap.ASAPInfoManagerImpl;
import com.obbebex.tessy.idb.impl.plots.PlotImpl;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** this class extends IDBXMLHandler to parse
 * variables, parameters, return-types, called functions and plots
 *
 */
public class IDBXMLFunctionHandler extends IDBXMLHandler {

	/**
	 * Every call, parameter, variable, signal and plot that is parsed is added to this function.
	 */
	protected IDBFunctionImpl function;
	/**
	 * May be null, and then setASAPInfo does nothing.
	 */
	private ASAPInfoManagerImpl asapManager;

	/**
	 * Set by startPlot and handed to the function when the plot tag ends; while it is null, plot
	 * parm tags are ignored.
	 */
	private PlotImpl currentPlot;
	
	/**
	 * Stub info of the call element being read; advvar tags and old-format passing lists add to
	 * it, and the end of call clears it.
	 */
	private IDBFunctionImpl.StubInfo currentStubInfo;
	
	/**
	 * True only for component tests on the function named "Scenarios"; startCall then overrides
	 * the stub usage of non-extern callees.
	 */
	private boolean fScenarioTest;
	
	/* version of IDB file */
	private int fIDBVersion;
	
	/* is IDB saved by 2.9 ? */
	private boolean f29IDB;
	
	/* used for skipping fpr/fpp tags and unresolved synthetic variables */
	private Stack<String> skipStack;

	/** Constructor
	 * 
	 * @param idb - reference to the current database
	 * @param function - current function to parse
	 * @param ASAPManager - ASAP information manager to add ASAP information to variables
	 */
	public IDBXMLFunctionHandler(IDBDatabaseImpl idb, IDBFunctionImpl function, ASAPInfoManagerImpl ASAPManager, boolean compareMode) {
		super(idb, compareMode);
		
		this.function = function;
		this.asapManager = ASAPManager;
		fScenarioTest = this.idb.getModule().getTestType() == TestType.COMPONENT && this.function.getName().equals("Scenarios");
		fIDBVersion = this.idb.getVersion();
		// Versions up to and including IDB_VERSION_29 count as 2.9 files, which change how passing
		// and stub visibility are read.
		f29IDB = fIDBVersion <= IDBDatabaseImpl.IDB_VERSION_29;
	}


	/** parses the IDB file
	 * 
	 * @param filename - the path of the file to parse
	 * @throws SAXException - to signal an error while parsing the file
	 * @throws IOException  - to signal an io error
	 */
	public void parse(String filename) throws SAXException, IOException {
		InputStream   is      = null;
		String        message = null;

		// Any Throwable, from opening the file or from parsing, is printed and then rethrown from
		// finally as a SAXException with its message, after the stream is closed.
		try {
			is = new FileInputStream(new File(filename));
			saxParser.parse(is, this);
		}
		catch(Throwable t) {
			// Falls back to toString when the throwable has no message.
			message = t.getMessage() != null ? t.getMessage() : t.toString();
			t.printStackTrace();
		}
		finally {
			if(is != null) is.close();
			if(message != null) throw new SAXException(message);
		}
	}

	/**
	 * Looks up ASAP info by the object's qualified name; a return-scope object uses the function
	 * name plus "_RETURN" instead, e.g. "foo_RETURN", and a return object without a parent gets
	 * nothing.
	 */
	private void setASAPInfo() {
		if(asapManager != null && currentObject != null) {
			String name;
			if(currentObject.getScope() == IFScope.RETURN) {
				if(currentObject.getParent() == null)
					return;
				name = function.getName()+"_RETURN";
			}
			else
				name = currentObject.getQualifiedName(false);

			currentObject.setASAPInfo(asapManager.getASAPInfo(name));
		}
	}

	/**
	 * Skipping begins only when there is no current object or it is a struct member; otherwise it
	 * returns false so the caller handles the tag normally. The pushed name is popped by the
	 * matching end tag.
	 */
	private boolean startSkipping(String tagName) {
		if(currentObject != null && !currentObject.isStructMember())
			return false;
		skipStack = new Stack<String>();
		skipStack.push(tagName);
		return true;
		
	}

	@Override
	public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException { 

		// While skipping, each nested start tag is only pushed, so endElement can count back down
		// to the tag that started skipping.
		if(skipStack != null) {
			skipStack.push(qname);
			return;
		}
		

		if(fState == State.NONE) {
			if(qname.equals("calls"))
				fState = State.CALLS;
			else if(qname.equals("ret")) {
				fState = State.VARIABLES;
				int id = getId(attributes);
				if(id == 0) 
					throw new SAXException("invalid type id for return type");
				// lastId starts at the element's id and is passed on to the createObject and
				// createType calls for this object's nested tags.
				lastId = new AtomicInteger(id);
				currentObject = createObject(function, null, attributes, IFScope.RETURN, lastId);
				// Void and array returns get no passing here; an array's passing comes later from
				// its type tag in startType.
				if(currentObject.getType() != IFType.VOID && currentObject.getType() != IFType.ARRAY)
					readPassing(attributes, currentObject);
				setASAPInfo();
				function.setReturn(currentObject);
			}
			else if(qname.equals("parms") ||
					qname.equals("vars")) 
				fState = State.VARIABLES;
			else if(qname.equals("plots"))
				fState = State.PLOTS;
		}
		else if(fState == State.CALLS) {
			if(qname.equals("call"))
				startCall(attributes);
			else if(qname.equals("advvar"))
				startAdvStubVariable(attributes);
		}
		else if(fState == State.VARIABLES) {
			if(qname.equals("parm")) {
				int id = getId(attributes);
				if(id == 0) 
					throw new SAXException("invalid type id for parameter");
				lastId = new AtomicInteger(id);
				currentObject = createObject(function, null, attributes, IFScope.PARAMETER, lastId);
				function.addParameter(currentObject);
				readPassing(attributes, currentObject);
				// In 2.9 files, an OUT parameter's passing is replaced by its initial passing.
				if(f29IDB && currentObject.getPassing().isOUT())
					currentObject.setPassing(currentObject.getInitialPassing());
			}
			else if(qname.equals("var")){
				startVariable(attributes);
				setASAPInfo();
			}
			else if(qname.equals("comp")) {
				startComponent(attributes);
				setASAPInfo();
			}
			else if(qname.equals("type"))
				startType(attributes);
			else if(qname.equals("fpr")) {
				if(startSkipping(qname))
					return;
				startType(attributes);
			}
			else if(qname.equals("fpp")) {
				if(startSkipping(qname))
					return;
				startComponent(attributes);
			}
			else
				throw new SAXException("invalid tag "+qname);
		}
		else if(fState == State.PLOTS) {
			if(qname.equals("plot"))
				startPlot(attributes);
			else if(qname.equals("parm")) {
				// A plot parm is resolved to an existing object by id, searching the return value,
				// parameters, globals, externals and HIL signals in that order. The first match
				// wins, and an id with no match adds nothing.
				if(currentPlot != null) {
					int id = getId(attributes);
					if(id <= 0) 
						throw new SAXException("invalid plot parameter id");
					IFObject parameter = null;
					IFPass passing = null;
					String attrValue = attributes.getValue("pas");
					if(attrValue != null) 
						passing = IFPass.valueOf(attrValue);
					String name = attributes.getValue("nam");
					if(name == null) 
						name = "";
					int[] arrayIndex = PlotParameter.ArrayIndex.fromString(attributes.getValue("idx"));
					String dynamic = attributes.getValue("dyn");
					// Only the exact value "1" marks a dynamic array.
					boolean isDynamicArray = "1".equals(attributes.getValue("arr"));
					PlotParameter plotParam = null;
					if(id == function.getReturn().getId())
						plotParam = currentPlot.createParameter(function.getReturn(), passing , arrayIndex, name, dynamic, isDynamicArray);
					else if((parameter = function.getParameter().findId(id, true)) != null)
						plotParam = currentPlot.createParameter(parameter, passing , arrayIndex, name, dynamic, isDynamicArray);
					else if((parameter = function.getGlobals().findId(id, true)) != null) 
						plotParam = currentPlot.createParameter(parameter, passing , arrayIndex, name, dynamic, isDynamicArray);
					else if((parameter = function.getExternals().findId(id, true)) != null) 
						plotParam = currentPlot.createParameter(parameter, passing , arrayIndex, name, dynamic, isDynamicArray);
					else if((parameter = function.getHILSignals().findId(id, true)) != null) 
						plotParam = currentPlot.createParameter(parameter, passing , arrayIndex, name, dynamic, isDynamicArray);
					
					if(plotParam != null) {
						attrValue = attributes.getValue("sig");
						if(attrValue != null) {
							int signals;
							try{ 
								signals = Integer.parseInt(attrValue);
							}
							catch(Exception e) {	
								throw new SAXException("invalid signals for plot parameter "+plotParam.getName());
							}
							// sig is an integer bitmask that SignalType.IntToSet turns into a set
							// of signal types.
							plotParam.setSignalTypes(SignalType.IntToSet(signals));
						}
						attrValue = attributes.getValue("use");
						// A missing use attribute means the parameter is used for the report; only
						// "0" turns this off.
						plotParam.setUseForReport(!"0".equals(attrValue));
					}
				}
			}
			else if(qname.equals("parms"))
				;
			else
				throw new SAXException("invalid tag "+qname);
		}
	}
	
	private void startCall(Attributes attributes) throws SAXException{
		int id = getId(attributes);
		if(id == 0)
			throw new SAXException("invalid call id");
		// A call whose id is the function's own id is ignored, and so is one that
		// addCalledFunction cannot resolve.
		if(id == function.getId())
			return;
		IDBFunctionImpl callee = function.addCalledFunction(id);
		if(callee == null)
			return;
		
		boolean directcall = false;
		boolean genuine = true;
		
		int usage;
		IFStubUsage stubusage;
		try {
			usage = Integer.parseInt(attributes.getValue("use"));
		}
		catch(Exception e) {
			throw new SAXException("invalid stubusage for function "+callee.getName());
		}
		stubusage = IFStubUsage.fromInt(usage);
		// The use value carries flag bits besides the stub usage: 256 marks a direct call and 512
		// a call that is not genuine. For example, 768 sets both, and fromInt still gets the whole
		// value.
		if((usage & 256) != 0)
			directcall = true;
		
		if((usage & 512) != 0)
			genuine = false;
		
		// For scenario tests, non-extern callees get NONE_TOBJ. Any comp attribute, whatever its
		// value, stops use as a component function. An sv attribute shows variables; without it,
		// only a 2.9 file whose usage is a stub shows them.
		if(fScenarioTest && callee.getScope() != IFScope.EXTERN) {
			
			stubusage = IFStubUsage.NONE_TOBJ;
			
			String value = attributes.getValue("comp");
			boolean use = true;
			if(value != null) 
				use = false;
			callee.setUseAsComponentFunction(use);
			
			value = attributes.getValue("sv");
			boolean show = false;
			if(value == null) {
				if(f29IDB && IFStubUsage.fromInt(usage).isStub()) {
					show = true;
					stubusage = IFStubUsage.NONE_TOBJ;
				}
			}
			else {
				show = true;
			}
			callee.setShowVariables(show);
		}
		
		currentStubInfo = function.addStubInfo(callee, stubusage, directcall, genuine);
		
		if(stubusage.isAdvancedStub() && fIDBVersion < 18) {  // older IDB versions have no advvar tag, so the old format is read here
			readAdvStubVariables( attributes.getValue("pas"));
		}
	}

	/**
	 * Reads one advanced stub variable for the enclosing call. A missing pas gives IRRELEVANT, df
	 * must name an IFDataFormat constant, and any uir attribute turns off report use.
	 */
	private void startAdvStubVariable(Attributes attributes) throws SAXException {
	
			
		int id;
		
		try {
			id = Integer.parseInt(attributes.getValue("id"));
		}
		catch(Exception e) {
			throw new SAXException("invalid advanced stub variable id for function "+currentStubInfo.getCallee().getName());
		}
		IFPass passing;
		
		String value=attributes.getValue("pas");

		if (value != null){ 
			passing=IFPass.fromInt(Integer.parseInt(value));
		} else {
			passing = IFPass.IRRELEVANT;
		}

		AdvStubVariable advVar = new AdvStubVariable(id, passing);
		
		value=attributes.getValue("vs");
		if(value != null){
			int vectorsize=Integer.parseInt(value);
			advVar.setVectorsize(vectorsize);
		}
		
		value=attributes.getValue("df");
		if(value != null) {
			advVar.setDataFormat(IFDataFormat.valueOf(value));
		}
		value=attributes.getValue("uir");
		if(value != null) {
			advVar.setUseInReport(false);
		}
		
		currentStubInfo.addAdvStubVar(advVar);
		
	}
	
	
	/**
	 * The list is comma-separated if it holds any comma, otherwise space-separated. An entry is
	 * either "id:pass[:vectorsize]" or an id and a passing as two tokens in a row. For example,
	 * "5:2:3,7:1" gives variable 5 with vector size 3 and variable 7 with vector size 0.
	 */
	private void readAdvStubVariables(String stubpassing) throws SAXException {
		try {
			if(stubpassing != null && stubpassing.length() > 0) {
				String separator = stubpassing.contains(",") ? "," : " ";
				String list[] = stubpassing.split(separator);
				
				int i = 0;
				int vectorsize = 0;
				while(i < list.length) {
					int id;
					IFPass passing;
					if(-1 != list[i].indexOf(':')) {
						String[] entry = list[i].split(":");
						id = Integer.parseInt(entry[0]);
						passing = IFPass.fromInt(Integer.parseInt(entry[1]));
						if(entry.length > 2)
							vectorsize = Integer.parseInt(entry[2]);
						else
							vectorsize = 0;
						
						i++;
					}
					else {
						id = Integer.parseInt(list[i]);	 
						passing = IFPass.fromInt(Integer.parseInt(list[i+1]));
						// The two-token form reuses the vector size left by the last colon entry,
						// which is 0 if there was none.
						i+=2;
					}
					AdvStubVariable advStubVar = new AdvStubVariable(id, passing);
					advStubVar.setVectorsize(vectorsize);
					currentStubInfo.addAdvStubVar(advStubVar);
				}
			}
		}
		catch(Exception e) {
			throw new SAXException("invalid passing information for "+currentStubInfo.getCallee().getName());
		}
	}
	
	private void startVariable(Attributes attributes) throws SAXException {
		int id = getId(attributes);
		if(id == 0)
			throw new SAXException("invalid variable id");
		
		int scope;
		IFScope ifscope;
		try {
			// scp holds the scope plus flag bits such as IDB_SCOPE_CALLREF and
			// IDB_SCOPE_SYNTHETIC; a value that maps to UNKNOWN is rejected.
			scope = Integer.parseInt(attributes.getValue("scp"));
			ifscope = IFScope.fromInt(scope);
			if(ifscope == IFScope.UNKNOWN)
				throw new Exception();
		}
		catch(Exception e) {
			throw new SAXException("invalid variable scope");
		}
			
		if(ifscope == IFScope.EXTERN ||
		   ifscope == IFScope.GLOBAL ||
		   ifscope == IFScope.STATIC ||
		   ifscope == IFScope.STATIC_LOCAL) {
			// These scopes are looked up in the function by id and yield null when the id is
			// unknown.
			currentObject = function.addVariable(ifscope, id);	
		}
		else if(ifscope == IFScope.SIGNAL) {
			// A signal is a clone, owned by this function, of the database global with the same
			// id.
			IFObject global = idb.getGlobals().findId(id) ;
			currentObject = (IFObjectImpl)global.clone(function, null, null, null);
			function.addHILSignal(currentObject);
		}
		else {
			throw new SAXException("invalid variable scope");
		}
		
		// An unresolved synthetic variable skips its whole var subtree, since currentObject is
		// null and startSkipping always accepts; any other unresolved id is an error.
		if(currentObject == null) {
			if((scope & IFScope.IDB_SCOPE_SYNTHETIC) != 0) { // we are skipping synthetic component functions
				if(startSkipping("var"))
					return;
			}
			throw new SAXException("variable not found in IDB (Id: "+id+")");
		}
		
		if((scope & IFScope.IDB_SCOPE_CALLREF) != 0) 
			currentObject.setIsCallRef(true);
		if((scope & IFScope.IDB_SCOPE_SYNTHETIC) != 0) 
			currentObject.setIsSynthetic(true);
		if((scope & IFScope.IDB_SCOPE_NOTGENUINE) != 0) 
			currentObject.setIsGenuine(false);
			
		
		readPassing(attributes, currentObject);
			
		// Call references are read only for top-level objects. The list is comma- or
		// space-separated, and duplicates merge in the set, so "3,9,3" gives {3, 9}.
		if(currentObject.getParent() == null) {
			String value=attributes.getValue("crf");
			if(null != value) {
				try {
					Set<Integer> callrefs = new HashSet<Integer>();
					String separator = value.contains(",") ? "," : " ";
					String list[] = value.split(separator);
					for(int i = 0; i < list.length; i++) {
						callrefs.add(Integer.parseInt(list[i]));
					}
					currentObject.setCallRefs(callrefs);
				}
				catch(Exception e) {
					throw new SAXException("invalid call reference ids for variable "+currentObject.getName());
				}
			}
		}
	}

	/**
	 * Moves currentObject down to a component; endElement for comp or fpp moves it back up.
	 */
	private void startComponent(Attributes attributes) throws SAXException {
		if(currentObject == null)
			throw new SAXException("invalid component tag");

		IFObjectImpl component = null;
		
		if(currentObject.isStructure()) { 
			int id = getId(attributes);
			if(id == 0) 
				throw new SAXException("invalid component id");
			// The comp id is a 1-based index into the struct's children, so id 2 selects
			// children.get(1).
			component = (IFObjectImpl) ((IFStructImpl)currentObject).getChildren().get(id-1);
			readPassing(attributes, component);
			if(component.getType() != IFType.ARRAY)
				fixParentPassing(currentObject, component);
		}
		else if(currentObject.getType() == IFType.FUNCTION) { // function components
			// On a function-typed object, a component becomes a new parameter of that function,
			// with the function's scope.
			component = createObject(function, currentObject, attributes, currentObject.getScope(), lastId);
			((IFFunctionImpl)currentObject).addParameter(component);
		}
		else {
			throw new SAXException("invalid component tag for `"+currentObject.getName()+"`");
		}
		
		currentObject = component;
	}
	

	/**
	 * Reads passing for the object that a type tag describes and moves currentObject to it.
	 * endElement has no case for type, so the object stays current until a comp, fpr, fpp, var or
	 * parm end tag moves or clears it.
	 */
	private void startType(Attributes attributes) throws SAXException {
		if(currentObject == null)
			throw new SAXException("invalid type tag");

		IFObjectImpl type = currentObject;
		
		// For top-level parameters and return values, createType builds the type object. If an
		// array gets itself back, the tag is ignored.
		if((currentObject.getScope() == IFScope.PARAMETER || currentObject.getScope() == IFScope.RETURN)
		   && !currentObject.isStructMember()) {
			type = createType(attributes, lastId);
			if(currentObject.getType() == IFType.ARRAY && type == currentObject)
				return;
		}
		else if(currentObject.getType() == IFType.ARRAY) {
			// On other arrays, passing is read into the element type only when pas is present;
			// otherwise nothing changes.
			String value = attributes.getValue("pas");
			if(value == null) 
				return;
			type = (IFObjectImpl) ((IFArrayImpl)currentObject).getArrayType();
		}
		else if(currentObject.getType() == IFType.POINTER) {
			type = (IFObjectImpl) ((IFPointerImpl)currentObject).getTarget();
		}
		readPassing(attributes, type);
			
		// An array not used as a pointer takes its passing from its element type, and a struct
		// parent is then checked against it.
		if( currentObject.getType() == IFType.ARRAY 
			&& !((IFArrayImpl)currentObject).useAsPointer() ) { 
			currentObject.setPassing(type.getPassing());
			currentObject.setInitialPassing(type.getInitialPassing());
			
			IFObjectImpl parent = (IFObjectImpl) currentObject.getParent();
			if(parent != null && parent.getType().isStructure()) {
				fixParentPassing(parent, currentObject);
			}
			
		}

		currentObject = type;
	}
	
	private void fixParentPassing(IFObjectImpl parent, IFObjectImpl child) {
		// in compare mode, a parent whose passing does not cover the child's passing is updated for interface-changed test objects
		if(child.getPassing() != IFPass.IRRELEVANT && !parent.getPassing().hasPassing(child.getPassing())) {
			if(function instanceof IDBCmpFunction) {
				TestObject testobject = function.getIDBDatabase().getModule().getTestObject(function.getName());
				if(testobject != null && testobject.getTestObjectState().contains(TestObjectState.INTERFACE)) {
					parent.updateParentPassing(parent.getPassing());
				}
			}
		}
	}
	
	/**
	 * Reads pas and ips as IFPass codes, using UNDEFINED for any that is missing; a malformed
	 * number becomes a SAXException naming the object.
	 */
	private void readPassing(Attributes attributes, IFObjectImpl object) throws SAXException {
		IFPass passing, initial;
				
		try {
			String value = attributes.getValue("pas");
			
			if (value != null){ 
				passing=IFPass.fromInt(Integer.parseInt(value));
			} else {
				passing = IFPass.UNDEFINED;
			}
				
			value = attributes.getValue("ips");
			if (value != null){ 
				initial=IFPass.fromInt(Integer.parseInt(value));
			} else {
				initial = IFPass.UNDEFINED;
			}
					
		}
		catch(Exception e) {
			throw new SAXException("invalid passing for "+object.getQualifiedName(false));
		}
		
		// A void that a pointer points to gets IRRELEVANT for both passing values.
		if(object instanceof IFVoid && object.getParent() instanceof IFPointerBase)
			passing = initial = IFPass.IRRELEVANT;
		// In 2.9 files, UNKNOWN passing becomes IRRELEVANT when the parent's passing is known.
		if(f29IDB && passing == IFPass.UNKNOWN && object.getParent() != null && object.getParent().getPassing() != IFPass.UNKNOWN)
			passing = IFPass.IRRELEVANT;
		
		object.setPassing(passing);
		object.setInitialPassing(initial);
		// The initial passing goes up the chain of pointer ancestors, except the topmost one. For
		// a chain P1 to P2 to T, reading T sets P2, whose parent P1 is a pointer, but not P1.
		if(object.getParent() != null && object.getParent().getType() == IFType.POINTER) {
			IFObjectImpl parent = (IFObjectImpl) object.getParent();
			for(; parent != null && parent.getParent() != null && parent.getParent().getType() == IFType.POINTER; parent = (IFObjectImpl) parent.getParent() ) {
				parent.setInitialPassing(initial);
			}
		}
		
		// df must name an IFDataFormat constant, and any uir attribute, whatever its value, turns
		// off report use.
		String value=attributes.getValue("df");
		if(value != null)
			object.setDataFormat(IFDataFormat.valueOf(value));
		
		value=attributes.getValue("uir");
		if(value != null)
			object.setUseInReport(false);
	}

	/**
	 * Splits on commas only, so "4,10" gives {4, 10}; a non-numeric entry throws
	 * NumberFormatException, which startPlot reports.
	 */
	private long[] readIds(String ids) {
		String Ids[] = ids.split(",");
		long result[] = new long[Ids.length];
		for(int i = 0; i < result.length; i++) {
			result[i] = Long.parseLong(Ids[i]);
		}
		return result;
	}
	
	/**
	 * A plot needs a positive id, a nam title and a mod that names a PlotMode constant. A missing
	 * mod also fails in valueOf and is reported as an invalid mode.
	 */
	private void startPlot(Attributes attributes) throws SAXException {
		int id = getId(attributes);
		if(id <= 0) 
			throw new SAXException("invalid plot id");
		String title=attributes.getValue("nam");
		if(title == null)
			throw new SAXException("missing plot title");
		
		PlotMode mode;
		try {
			mode = PlotMode.valueOf(attributes.getValue("mod"));
		}
		catch(Exception e) {
			throw new SAXException("invalid plot mode");
		}
		
		boolean use;
		// Any use attribute, even "0", marks the plot as used.
		if(attributes.getValue("use") != null)
			use = true;
		else
			use = false;
		
		currentPlot = new PlotImpl(title, mode, use, id);
		
		String value;
		
		// When exc is present, inc is not read.
		if((value = attributes.getValue("exc")) != null) {
			try {
				currentPlot.setExcludeList(readIds(value));
			}
			catch(Exception e) {
				throw new SAXException("invalid id in plot exclude list");
			}
		}
		else if((value = attributes.getValue("inc")) != null) {
			try {
				currentPlot.setIncludeList(readIds(value));
			}
			catch(Exception e) {
				throw new SAXException("invalid id in plot include list");
			}
		}
	}
	

	@Override
	public void endElement(String uri, String localName, String qname) throws SAXException {
		
		// Pops one level while skipping; when the stack empties, the tag that began skipping has
		// closed and normal handling resumes.
		if(skipStack != null) {
			skipStack.pop();
			if(skipStack.isEmpty())
				skipStack = null;
			return;
		}

		if(fState == State.CALLS) {
			if(qname.equals("calls")) 
				fState = State.NONE;
			else if(qname.equals("call"))
				currentStubInfo = null; 
		}
		else if(fState == State.VARIABLES) {
			if(qname.equals("comp")) {
				// Climbs to the nearest structure ancestor, so after a nested comp the struct that
				// owns it is current again, even if type tags went down through pointers or arrays
				// in between.
				currentObject = (IFObjectImpl) currentObject.getParent();
				while(!currentObject.isStructure()) {
					currentObject = (IFObjectImpl) currentObject.getParent();
				}
				return;
			}
			else if(qname.equals("var") || qname.equals("parm"))
				currentObject = null;
			else if(qname.equals("vars") || qname.equals("parms") || qname.equals("ret")) {
				currentObject = null;
				fState = State.NONE;
			}
			else if(qname.equals("fpp") || qname.equals("fpr")) {
				// Climbs to the nearest function-typed ancestor, undoing the steps down made by
				// fpr, fpp and their type tags.
				currentObject = (IFObjectImpl) currentObject.getParent();
				while(currentObject.getType() != IFType.FUNCTION) {
					currentObject = (IFObjectImpl) currentObject.getParent();
				}
				return;
			}
		}
		else if(fState == State.PLOTS) {
			if(qname.equals("plot")) {
				if(currentPlot != null) {
					// A plot is added to the function only when its end tag is reached.
					function.addPlot(currentPlot);
					currentPlot = null;
				}
			}
			else if(qname.equals("plots"))
				fState = State.NONE;
		}
	}
}
