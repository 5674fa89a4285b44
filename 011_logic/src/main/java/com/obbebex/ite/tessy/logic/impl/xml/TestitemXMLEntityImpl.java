/*
 * Holds the fields shared by test items: ids, type, text fields and a long state bitmask. The
 * reading constructor fills them from an XML model element, and toXML(Element) writes them back;
 * subclasses call it from their own toXML(Document). Prolog and epilog calls go to a
 * TestcodeProviderXMLEntityImpl delegate that has only the PROLOG capability, while the
 * stub-function, declaration and definition calls throw. Every state change funnels into the
 * abstract setTestitemStateImpl: the two-argument setTestitemState passes direction UP, and
 * filesChanged, interfaceChanged and setExecuted pass NONE.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.StubfunctionXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestcodeProviderXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemContainerXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestobjectXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Bitmask;
import com.obbebex.ite.tessy.logic.impl.util.Helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class TestitemXMLEntityImpl implements TestitemXMLEntity, TestcodeProviderXMLEntity {
	/**
	 * Set by both constructors, so the prolog and epilog methods below call it without a null
	 * check.
	 */
	protected TestcodeProviderXMLEntityImpl fTestcodeDelegate = null;
	
	/* persistent information */
	private TestitemContainerXMLEntity fParent;

	private long fId;
	private long fForeignId;
	private int fType;

	private String fName;
	private String fDescription;
	private String fSpecification;
	private String fComment;
	/**
	 * Read and written whole by getTestitemState and setTestitemState(long), and stored as a hex
	 * string in the "state_mask" attribute.
	 */
	protected long fStateMask;

	/**
	 * Every text field starts as an empty string rather than null, which toXML relies on when it
	 * calls length(); the id is fixed here and has no setter.
	 */
	TestitemXMLEntityImpl(TestitemContainerXMLEntity parent, long id) {
		fParent = parent;
		fId = id;
		fForeignId = 0;
		fType = 0;
		fStateMask = 0;
		fName = "";
		fDescription = "";
		fSpecification = "";
		fComment = "";
		
		Set<TestcodeProviderXMLEntityImpl.Capability> caps = new HashSet<TestcodeProviderXMLEntityImpl.Capability>();
		caps.add(TestcodeProviderXMLEntityImpl.Capability.PROLOG);
		fTestcodeDelegate = new TestcodeProviderXMLEntityImpl(caps);
	}

	/**
	 * The id constructor runs first, so any attribute missing from the element keeps that
	 * constructor's default; a non-numeric id makes Long.parseLong throw NumberFormatException.
	 */
	TestitemXMLEntityImpl(TestitemContainerXMLEntity parent, Element modelElement) {
		this(parent, Long.parseLong(modelElement.getAttribute("id")));

		// parse model fields
		if (modelElement.hasAttribute("type")) {
			fType = Integer.parseInt(modelElement.getAttribute("type"));
		}
		if (modelElement.hasAttribute("foreign_id")) {
			fForeignId = Integer.parseInt(modelElement.getAttribute("foreign_id"));
		}
		// "state" wins when both attributes are present; toXML writes "state_mask", so either name
		// is accepted on read.
		if (modelElement.hasAttribute("state")) {
			fStateMask = Helper.parseHexLong(modelElement.getAttribute("state"));
		} else if (modelElement.hasAttribute("state_mask")) {
			fStateMask = Helper.parseHexLong(modelElement.getAttribute("state_mask"));
		}

		if (modelElement.hasAttribute("name")) {
			// Text attributes pass through Helper.decode here and Helper.encode in toXML, so the
			// two must stay inverse for values to survive a save and reload unchanged.
			fName = Helper.decode(modelElement.getAttribute("name"));
		}

		if (modelElement.hasAttribute("description")) {
			fDescription = Helper.decode(modelElement.getAttribute("description"));
		}
		if (modelElement.hasAttribute("specification")) {
			fSpecification = Helper.decode(modelElement.getAttribute("specification"));
		}
		if (modelElement.hasAttribute("comment")) {
			fComment = Helper.decode(modelElement.getAttribute("comment"));
		}
		
		Set<TestcodeProviderXMLEntityImpl.Capability> caps = new HashSet<TestcodeProviderXMLEntityImpl.Capability>();
		caps.add(TestcodeProviderXMLEntityImpl.Capability.PROLOG);
		// Replaces the delegate the chained constructor just built: read from a nested "testcode"
		// element when there is one, otherwise a fresh empty one, with the same PROLOG-only
		// capability set either way.
		Element testcodeElement = Helper.getElementByTagName(modelElement, "testcode");
		if(testcodeElement != null) {
			fTestcodeDelegate = new TestcodeProviderXMLEntityImpl(testcodeElement, caps);
		} else {
			fTestcodeDelegate = new TestcodeProviderXMLEntityImpl(caps);
		}
		
	}

	abstract Element toXML(Document doc);

	/**
	 * Optional attributes are left out when they hold defaults, which the reading constructor maps
	 * back to the same defaults, while id and state_mask are always written. Example: a type of -1
	 * writes no "type" attribute and so reads back as 0.
	 */
	protected void toXML(Element modelElement) {
		if (fType > 0) {
			modelElement.setAttribute("type", Integer.toString(fType));
		}
		if (fForeignId != 0) {
			modelElement.setAttribute("foreign_id", Long.toString(fForeignId));
		}
		modelElement.setAttribute("id", Long.toString(fId));
		modelElement.setAttribute("state_mask", Helper.toHexString(fStateMask));
		if (fName.length() > 0) {
			modelElement.setAttribute("name", Helper.encode(fName));
		}
		if (fDescription.length() > 0) {
			modelElement.setAttribute("description", Helper.encode(fDescription));
		}
		if (fSpecification.length() > 0) {
			modelElement.setAttribute("specification", Helper.encode(fSpecification));
		}
		if (fComment.length() > 0) {
			modelElement.setAttribute("comment", Helper.encode(fComment));
		}
	}

	public String getComment() {
		return fComment;
	}

	public String getDescription() {
		return fDescription;
	}

	public long getId() {
		return fId;
	}

	public long getForeignId() {
		return fForeignId;
	}

	public void setForeignId(long foreignId) {
		fForeignId = foreignId;
	}

	public String getName() {
		return fName;
	}

	public TestitemContainerXMLEntity getParent() {
		return fParent;
	}

	public String getSpecification() {
		return fSpecification;
	}

	public long getTestitemState() {
		return fStateMask;
	}

	public void setTestitemState(long stateMask) {
		fStateMask = stateMask;
	}

	/**
	 * update state hierarchically
	 * 
	 * @param newState
	 * @param mask
	 */
	public void setTestitemState(long newState, long mask) {
		// How mask and newState combine, and how far the change travels, is left to each
		// subclass's setTestitemStateImpl.
		setTestitemStateImpl(newState, mask, StateUpdateDirection.UP);
	}
	
	protected abstract void setTestitemStateImpl(long newState, long mask, StateUpdateDirection direction);

	protected static enum StateUpdateDirection {
		UP, DOWN, NONE
	} ;

	/**
	 * Walks up through parents that are themselves test items until one is a TestobjectXMLEntity;
	 * returns null if the chain ends at a null parent or at a container of neither kind.
	 */
	public TestobjectXMLEntity getTestobject() {
		if (fParent != null) {
			if (fParent instanceof TestobjectXMLEntity) {
				return (TestobjectXMLEntity) fParent;
			} else if (fParent instanceof TestitemXMLEntity) {
				return ((TestitemXMLEntity) fParent).getTestobject();
			}
		}
		return null;
	}

	public void setComment(String comment) {
		fComment = comment;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	public void setName(String name) {
		fName = name;
	}

	public void setParent(TestitemContainerXMLEntity parent) {
		fParent = parent;
	}

	public void setSpecification(String specification) {
		fSpecification = specification;
	}
	
	/**
	 * Stub functions, declarations and definitions are not kept on a test item; the test object's
	 * delegate has those capabilities.
	 */
	public void addStubfunction(StubfunctionXMLEntity function) {
		throw new RuntimeException("operation not supported"); // not supported		
	}
	
	public String getDeclarations() {
		throw new RuntimeException("operation not supported"); // not supported

	}

	public String getDefinitions() {
		throw new RuntimeException("operation not supported"); // not supported

	}

	public String getEpilog(TestcodeType type) {
		return fTestcodeDelegate.getEpilog(type);
	}

	public String getProlog(TestcodeType type) {
		return fTestcodeDelegate.getProlog(type);
	}

	public StubfunctionXMLEntity getStubfunction(long id) {
		throw new RuntimeException("operation not supported"); // not supported
	}

	public StubfunctionXMLEntity getStubfunction(String id) {
		throw new RuntimeException("operation not supported"); // not supported
	}

	public List<StubfunctionXMLEntity> getStubfunctionList() {
		throw new RuntimeException("operation not supported"); // not supported
	}
	
	public Set<TestcodeType> getSupportedCodeTypes(){
		return fTestcodeDelegate.getSupportedCodeTypes();		
	}

	public void setDeclarations(String declarations) {
		throw new RuntimeException("operation not supported"); // not supported

	}

	public void setDefinitions(String definitions) {
		throw new RuntimeException("operation not supported"); // not supported

	}

	public void setEpilog(String epilog, TestcodeType type) {
		fTestcodeDelegate.setEpilog(epilog, type);
	}

	public void setProlog(String prolog, TestcodeType type) {
		fTestcodeDelegate.setProlog(prolog, type);
	}

	void filesChanged() {
		// Direction NONE, so only this item is passed the change. The value carries
		// TEST_DATA_EXPECTED when any of bits 0xC00 is set and TEST_DATA_INPUT when any of bits
		// 0x300 is set. Example: a state of 0x400 gives value TEST_DATA_EXPECTED alone.
		long mask = 0x20202001L;
		long value = 0;
		Bitmask stateMask = new Bitmask(getTestitemState());
		if (stateMask.isAnySet(0xC00L)) {
			value = TEST_DATA_EXPECTED;
		}
		if (stateMask.isAnySet(0x300L)) {
			value |= TEST_DATA_INPUT;
		}
		setTestitemStateImpl(value, mask, StateUpdateDirection.NONE);
	}

	void interfaceChanged() {
		// Same steps as filesChanged, but the mask also covers bits 0xA00 (0x20202A01 against
		// 0x20202001).
		long mask = 0x20202A01L;
		long value = 0;
		Bitmask stateMask = new Bitmask(getTestitemState());
		if (stateMask.isAnySet(0xC00L)) {
			value = TEST_DATA_EXPECTED;
		}
		if (stateMask.isAnySet(0x300L)) {
			value |= TEST_DATA_INPUT;
		}
		setTestitemStateImpl(value, mask, StateUpdateDirection.NONE);
	}

	void setExecuted(boolean executed) {
		// Setting executed writes only TEST_EXECUTED. Clearing it widens the mask by 0x3000,
		// 0x300000 and 0x30000000 with a zero value, so those bit pairs are passed along with it.
		long mask = TEST_EXECUTED;
		long value = executed ? TEST_EXECUTED : 0;
		if (executed == false) {
			mask |= 0x3000L | 0x300000L | 0x30000000L;
		}
		setTestitemStateImpl(value, mask, StateUpdateDirection.NONE);
	}

	public int getType() {
		return fType;
	}
}
