package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.StubfunctionXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestcodeProviderXMLEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each capability passed in enables one group of accessors; using an accessor without its
 * capability throws RuntimeException.
 */
public class TestcodeProviderXMLEntityImpl implements TestcodeProviderXMLEntity {

	enum Capability
	{
		STUBFUNCTIONS, //use stubfunction collection
		DECLARATIONS, //use declaration model 
		PROLOG //use prolog parts
	}
	//= attributes 
	private String fProlog [] = new String[3];
	private String fEpilog [] = new String[3];
	private String fDeclarations;
	private String fDefinitions;
	private List<StubfunctionXMLEntity> fStubfunctionList;

	//= attributes (not-serialized)
	private Map<Long, Integer> fStubfunctionsIdMap;
	private Map<String, Integer> fStubfunctionsNameMap;
	private Set<Capability> fCapabilities = new HashSet<Capability>();
	private Set<TestcodeType> fSupportedCodeTypes = new HashSet<TestcodeType>();
	//==properties 

	//main constructor (empty if aNode is null, otherwise loader)
	TestcodeProviderXMLEntityImpl(Element aNode, Set<Capability> aCapabilities) {
		fCapabilities.addAll(aCapabilities);
		
		//current: source only
		fSupportedCodeTypes.add(TestcodeType.Source);
				
		// A null node gives an empty provider. The stub function structures are created up front
		// only with the STUBFUNCTIONS capability.
		if(aNode == null)
		{
			//empty constructor
			//note fields are lazily initialized, if needed
			if(fCapabilities.contains(Capability.STUBFUNCTIONS))
			{
				//init empty structures
				fStubfunctionList = new ArrayList<>();
				fStubfunctionsIdMap  = new HashMap<Long, Integer>();
				fStubfunctionsNameMap = new HashMap<String, Integer>();
			}//else not required
		}
		else
		{
			//loader

			//check element
			if(!aNode.getTagName().equals("testcode"))
				throw new RuntimeException("bad tagname `"+aNode.getTagName()+"`");

			//read testcode fields
			if(fCapabilities.contains(Capability.STUBFUNCTIONS))
			{
				// getElementsByTagName searches all descendants, not only direct children, so
				// nested stubfunction elements are picked up too.
				NodeList stubfunctions = aNode.getElementsByTagName("stubfunction");
				int stubfunctionsCount = stubfunctions.getLength();
				for(int i = 0; i != stubfunctionsCount; ++i)
					addStubfunction(new StubfunctionXMLEntityImpl((Element)stubfunctions.item(i)));
			}//else not supported
			
			if(fCapabilities.contains(Capability.DECLARATIONS))
			{
				NodeList declarationsList = aNode.getElementsByTagName("declarations");
				// Exactly one declarations element is required; zero or several leave
				// fDeclarations at null.
				if(declarationsList.getLength() == 1)
				{
					Element declElem = (Element)declarationsList.item(0);
					fDeclarations = declElem.getAttribute("code");
				} //else no declarations tag found
				
				//additionally, definitions are treated in combination with declarations provider
				NodeList definitionsList = aNode.getElementsByTagName("definitions");
				if(definitionsList.getLength() == 1)
				{
					Element declElem = (Element)definitionsList.item(0);
					fDefinitions = declElem.getAttribute("code");
				} //else no definitions tag found
			}//else not supported
			
			if(fCapabilities.contains(Capability.PROLOG))
			{
				NodeList prologList = aNode.getElementsByTagName("prolog");
				int prologCount = prologList.getLength();
				for(int i = 0; i != prologCount; ++i)
				{
					setPrologEpilog((Element)prologList.item(i));
				}
				NodeList epilogList  = aNode.getElementsByTagName("epilog");
				int epilogCount = epilogList.getLength();
				for(int i = 0; i != epilogCount; ++i)
				{
					setPrologEpilog((Element)epilogList.item(i));
				}
			}//else not supported
		} 
		
	}
	
	/**
	 * This constructor leaves the stub function structures null, and getSupportedCodeTypes then
	 * returns an empty set. addStubfunction creates the structures lazily, and getStubfunction
	 * returns null before any stub function is added.
	 */
	public TestcodeProviderXMLEntityImpl(Set<Capability> aCapabilities)
	{
		fCapabilities.addAll(aCapabilities);
	}
	
	//TODO declarations

	//TODO globals
	
	@Override
	public void addStubfunction(StubfunctionXMLEntity aStubFunction)
	{
		//lazy-init (in case of empty-constructor and not not-existing field in case of loading)
		if(fStubfunctionList == null)
		{
			//init empty structures
			fStubfunctionList = new ArrayList<StubfunctionXMLEntity>();
			fStubfunctionsIdMap = new HashMap<Long, Integer>();
			fStubfunctionsNameMap = new HashMap<String, Integer>();
		}
		
		// An entry whose id or name is already present is silently dropped, so both keys stay
		// unique and map to the same list position.
		if(!fStubfunctionsIdMap.containsKey(aStubFunction.getId()) &&
		   !fStubfunctionsNameMap.containsKey(aStubFunction.getName()))
		{
			fStubfunctionList.add(aStubFunction);
			// Example: the third stub function added gets index 2 in both maps.
			fStubfunctionsIdMap.put(aStubFunction.getId(), fStubfunctionList.size()-1);
			fStubfunctionsNameMap.put(aStubFunction.getName(), fStubfunctionList.size()-1);
		}
		//else do nothing - stubfunction already exists
	}
	

	//= observers
	
	@Override
	public String getDeclarations() {
		if(!fCapabilities.contains(Capability.DECLARATIONS))
			throw new RuntimeException("capability not supported");
		
		//note: not-null return value cannot be guaranteed (fDeclarations would have the value null in this case)
		return fDeclarations;
	}

	@Override
	public String getDefinitions() {
		if(!fCapabilities.contains(Capability.DECLARATIONS))
			throw new RuntimeException("capability not supported");

		//note: not-null return value cannot be guaranteed (fDefinitions would have the value null in this case)
		return fDefinitions;
	}

	@Override
	public String getEpilog(TestcodeType aType) {
		if(!fCapabilities.contains(Capability.PROLOG))
			throw new RuntimeException("capability not supported");

		// The result may be null when nothing was set for this type.
		return fEpilog[aType.ordinal()]; //TODO check null
	}

	@Override
	public String getProlog(TestcodeType aType) {
		if(!fCapabilities.contains(Capability.PROLOG))
			throw new RuntimeException("capability not supported");

		return fProlog[aType.ordinal()]; //TODO check null
	}

	@Override
	public StubfunctionXMLEntity getStubfunction(long aId) {
		if(!fCapabilities.contains(Capability.STUBFUNCTIONS))
			throw new RuntimeException("capability not supported");
		
		if(fStubfunctionsIdMap != null && fStubfunctionsIdMap.containsKey(aId))
			return fStubfunctionList.get(fStubfunctionsIdMap.get(aId));
		else
			return null;
	}

	@Override
	public StubfunctionXMLEntity getStubfunction(String aFunctionName) {
		if(!fCapabilities.contains(Capability.STUBFUNCTIONS))
			throw new RuntimeException("capability not supported");
		
		if(fStubfunctionsNameMap != null && fStubfunctionsNameMap.containsKey(aFunctionName))
			return fStubfunctionList.get(fStubfunctionsNameMap.get(aFunctionName));
		else
			return null;
	}
	
	@Override
	public List<StubfunctionXMLEntity> getStubfunctionList() {
		if(!fCapabilities.contains(Capability.STUBFUNCTIONS))
			throw new RuntimeException("capability not supported");

		// A read-only view is returned, so callers cannot bypass the id and name maps.
		List<StubfunctionXMLEntity> result = (fStubfunctionList!=null?fStubfunctionList: Collections.<StubfunctionXMLEntity>emptyList());
		return Collections.unmodifiableList(result);
	}

	//= mutators
		
	
	@Override
	public void setDeclarations(String aDeclarations) {
		if(!fCapabilities.contains(Capability.DECLARATIONS))
			throw new RuntimeException("capability not supported");

		fDeclarations = aDeclarations;
	}

	@Override
	public void setDefinitions(String aDefinitions) {
		if(!fCapabilities.contains(Capability.DECLARATIONS))
			throw new RuntimeException("capability not supported");

		fDefinitions = aDefinitions;
	}

	@Override
	public void setEpilog(String aEpilog, TestcodeType aType) {
		if(!fCapabilities.contains(Capability.PROLOG))
			throw new RuntimeException("capability not supported");

		fEpilog[aType.ordinal()] = aEpilog;
	}

	@Override
	public void setProlog(String aProlog, TestcodeType aType) {
		if(!fCapabilities.contains(Capability.PROLOG))
			throw new RuntimeException("capability not supported");

		fProlog[aType.ordinal()] = aProlog;
	}

	//= implementation details
	private void setPrologEpilog(Element aPrologElement )
	{
		String code = aPrologElement.getAttribute("code");
		TestcodeType type = TestcodeType.Source; //default value for fallback//TODO img CONSTant
		if(aPrologElement.hasAttribute("type"))//TODO imageconstant
			type = TestcodeType.valueOf(aPrologElement.getAttribute("type")); //TODO imgCONSTANT

		// Any other tag name is silently ignored.
		if(aPrologElement.getTagName().equals("prolog")) //TODO img CONST
			setProlog(code, type);
		else if(aPrologElement.getTagName().equals("epilog")) //TODO img CONST
			setEpilog(code, type);
	}

	Element toXML(Document aDocument)
	{
		Element li = aDocument.createElement("testcode");//TODO const

		// An empty stub function list writes no element, and loading it back gives the same empty
		// result.
		if(this.fCapabilities.contains(Capability.STUBFUNCTIONS) && this.fStubfunctionList != null && this.fStubfunctionList.size() > 0)
		{
			Element stubfList = aDocument.createElement("stubfunctions"); //TODO imgconstant
			li.appendChild(stubfList);

			for( StubfunctionXMLEntity stubf : this.fStubfunctionList)
			{
				stubfList.appendChild(((StubfunctionXMLEntityImpl)stubf).toXML(aDocument));
			}
		}//else skip empty stubfunctions tag

		if(this.fCapabilities.contains(Capability.DECLARATIONS))
		{
			//declarations
			if(fDeclarations != null && fDeclarations.length() > 0)
			{
				Element declarations = aDocument.createElement("declarations"); //TODO imgconstant
				declarations.setAttribute("code", fDeclarations);
				declarations.setAttribute("used", "1"); //TODO is it needed?
				li.appendChild(declarations);
			}//else skip empty declaration section

			//definitions
			if(fDefinitions != null && fDefinitions.length() > 0)
			{
				Element definitions = aDocument.createElement("definitions"); //TODO imgconstant
				definitions.setAttribute("code", fDefinitions);
				definitions.setAttribute("used", "1"); //TODO is it needed?
				li.appendChild(definitions);
			}//else skip empty definition section
		}//else declarations not supported
		
		//prolog + epilog
		if(this.fCapabilities.contains(Capability.PROLOG))
		{
			for(int i = 0;i != fProlog.length;++i)
			{
				if(fProlog[i] != null && fProlog[i].length() > 0)
				{
					Element prolog = aDocument.createElement("prolog"); //TODO imgconstant
					prolog.setAttribute("code", fProlog[i]);
					// Source has no type attribute written; setPrologEpilog reads a missing type
					// back as Source.
					if(i == TestcodeType.Practice.ordinal())
						prolog.setAttribute("type", ""+TestcodeType.Practice);
					else if(i == TestcodeType.Python.ordinal())
						prolog.setAttribute("type", ""+TestcodeType.Python);
					//else leave type null - implict source code
					li.appendChild(prolog);
				}
			}
			for(int i = 0;i != fEpilog.length;++i)
			{
				if(fEpilog[i] != null && fEpilog[i].length() > 0)
				{
					Element epilog = aDocument.createElement("epilog"); //TODO imgconstant
					epilog.setAttribute("code", fEpilog[i]);
					if(i == TestcodeType.Practice.ordinal())
						epilog.setAttribute("type", ""+TestcodeType.Practice);
					else if(i == TestcodeType.Python.ordinal())
						epilog.setAttribute("type", ""+TestcodeType.Python);
					//else leave type null - implict source code
					li.appendChild(epilog);
				}
			}
		}
		
		//finally
		if(li.getChildNodes().getLength() > 0)
		{
			//something to be written
			return li;
		}
		else
		{
			//do not write empty tag
			return null;
		}
	}

	@Override
	public Set<TestcodeType> getSupportedCodeTypes() {
		return Collections.unmodifiableSet(fSupportedCodeTypes);
	}

}
